package co.pellavio.ontracktrackables.entities;

/**
 * A further person allowed to receive a trackable, known by identification and name.
 */
public class SecondaryCaretaker {

    private String identification;
    private String firstName;
    private String lastName;

    public SecondaryCaretaker(String identification, String firstName, String lastName) {
        this.identification = identification;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getIdentification() {
        return identification;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
