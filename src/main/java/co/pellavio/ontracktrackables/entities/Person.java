/*
 * Models a person as a Trackable that adds a mobile phone, address, country, city and
 * neighborhood, all read-only after construction.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Person extends Trackable {

    private String mobilePhone;
    private String address;
    private String country;
    private String city;
    private String neighborhood;

    /**
     * The person-specific arguments sit between name and code in the parameter list but are kept
     * here, not forwarded. Every other argument goes to the Trackable constructor in the order
     * shown, with currentState taking the slot where Package passes its icon.
     */
    public Person(String id, String name, String mobilePhone, String address, String country,
                  String city, String neighborhood, String code, ArrayList<Caretaker> caretakers,
                  int type, DateTime lastUpdate, Novelty novelty, int currentState,
                  double latitude, double longitude, String description,
                  ArrayList<SecondaryCaretaker> secondaryCaretakers, boolean online, Spot spot,
                  String licensePlate, int batteryLevel, Health health, int velocity, int satellites,
                  boolean online_font, boolean online_track) {

        super(id, name, code, caretakers, type, lastUpdate, novelty, currentState, latitude, longitude,
                description, secondaryCaretakers, online, spot, licensePlate, batteryLevel, health,
                velocity, satellites, online_font, online_track);

        // These five fields are stored without checks, so null or empty strings pass through to
        // the getters unchanged.
        this.mobilePhone = mobilePhone;
        this.address = address;
        this.country = country;
        this.city = city;
        this.neighborhood = neighborhood;
    }

    public String getMobilePhone() {

        return mobilePhone;
    }

    public String getAddress() {

        return address;
    }

    public String getCountry() {

        return country;
    }

    public String getCity() {

        return city;
    }

    public String getNeighborhood() {

        return neighborhood;
    }
}
