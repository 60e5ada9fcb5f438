/*
 * Holds a numbered criterion with its details, its items and a checked flag.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class Criteria {

    /**
     * The constructor does not set this flag, so it is false until setCheckCriterias is called.
     */
    private boolean checkCriterias;
    private int number;
    private String details;
    private ArrayList<Item> items;

    public Criteria(int number, String details, ArrayList<Item> items) {
        this.number = number;
        this.details = details;
        this.items = items;
    }

    public int getNumber() {
        return number;
    }

    public String getDetails() {
        return details;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public boolean isCheckCriterias() {
        return checkCriterias;
    }

    public void setCheckCriterias(boolean checkCriterias) {
        this.checkCriterias = checkCriterias;
    }

}
