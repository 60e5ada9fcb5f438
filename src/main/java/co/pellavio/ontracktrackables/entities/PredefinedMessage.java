/*
 * Holds one immutable predefined message with its id and abbreviation.
 * Organization.getPredefinedMessages selects these by exact, case-sensitive equality of the
 * abbreviation.
 */
package co.pellavio.ontracktrackables.entities;

public class PredefinedMessage {

    private int id;
    private String abbreviation;
    private String message;

    public PredefinedMessage(int id, String abbreviation, String message) {

        this.id = id;
        this.abbreviation = abbreviation;
        this.message = message;
    }

    public int getId() {

        return id;
    }

    public String getAbbreviation() {

        return abbreviation;
    }

    public String getMessage() {

        return message;
    }
}
