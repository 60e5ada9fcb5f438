package co.pellavio.ontracktrackables.entities;

/**
 * The dependency (office) a novelty belongs to, with its phone number.
 */
public class NoveltyDependency {

    private int id;
    private String name;
    private String phoneNumber;

    public NoveltyDependency(int id, String name, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }
}
