/*
 * Checklist item identified by a criteria number and its own number, with a name and a required
 * flag fixed at construction. meetsCriteria is the only mutable field and is false until
 * setMeetsCriteria is called.
 */
package co.pellavio.ontracktrackables.entities;

public class Item {

    private int criteriaNumber;
    private int number;
    private String name;
    private boolean required;
    private boolean meetsCriteria;

    public Item(int criteriaNumber, int number, String name, boolean required) {
        this.criteriaNumber = criteriaNumber;
        this.number = number;
        this.name = name;
        this.required = required;
    }

    public int getCriteriaNumber() {
        return criteriaNumber;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isMeetsCriteria() {
        return meetsCriteria;
    }

    public void setMeetsCriteria(boolean meetsCriteria) {
        this.meetsCriteria = meetsCriteria;
    }
}
