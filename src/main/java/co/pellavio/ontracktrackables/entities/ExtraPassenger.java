/*
 * Holds one extra passenger record: an id, full name, person id, comments and date.
 */
package co.pellavio.ontracktrackables.entities;

import org.joda.time.DateTime;

public class ExtraPassenger {

    private int id;
    private String fullName, comments, idPerson;
    private DateTime date;

    /**
     * The constructor takes idPerson before comments, which is not the order the fields are
     * declared in.
     */
    public ExtraPassenger(int id, String fullName, String idPerson, String comments, DateTime date) {
        this.id = id;
        this.fullName = fullName;
        this.idPerson = idPerson;
        this.comments = comments;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIdPerson() {
        return idPerson;
    }

    public String getComments() {
        return comments;
    }

    public DateTime getDate() {
        return date;
    }
}
