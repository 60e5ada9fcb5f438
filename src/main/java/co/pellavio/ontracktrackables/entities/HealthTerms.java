/*
 * Immutable terms record whose id, text and version are all strings, set once by the constructor
 * and only read afterwards, with no checks.
 */
package co.pellavio.ontracktrackables.entities;

public class HealthTerms {

    private String id;
    private String text;
    private String version;

    public HealthTerms(String id, String text, String version) {
        this.id = id;
        this.text = text;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getVersion() {
        return version;
    }

}
