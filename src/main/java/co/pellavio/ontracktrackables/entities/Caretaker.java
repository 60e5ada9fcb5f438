/*
 * Holds a caretaker's identity, contact details, image URL and list of areas. Values are set once
 * in the constructor and only read afterward.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class Caretaker {

    private String id;
    private String firstName;
    private String lastName;
    private String mobilePhone;
    private String address;
    private String imageURL;
    /**
     * The getter hands out this same list object, so callers that change it change the caretaker's
     * areas too.
     */
    private ArrayList<Area> areas;

    public Caretaker(String id, String firstName, String lastName, String mobilePhone,
                     String address, String imageURL, ArrayList<Area> areas) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobilePhone = mobilePhone;
        this.address = address;
        this.imageURL = imageURL;
        this.areas = areas;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getAddress() {
        return address;
    }

    public String getImageURL() {
        return imageURL;
    }

    public ArrayList<Area> getAreas() {
        return areas;
    }
}
