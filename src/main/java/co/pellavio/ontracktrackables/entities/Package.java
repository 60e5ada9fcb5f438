/*
 * Models a package as a Trackable that adds height, width, length and weight, all read-only after
 * construction.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Package extends Trackable {

    private double height;
    private double width;
    private double length;
    private double weight;

    public Package(String id, String name, double height, double width, double length, double weight,
                   String code, ArrayList<Caretaker> caretakers, int type, DateTime lastUpdate, Novelty novelty,
                   int icon, double latitude, double longitude, String description, ArrayList<SecondaryCaretaker> secondaryCaretakers,
                   boolean online, Spot spot, String licensePlate, int batteryLevel, Health health, boolean online_track) {

        // The icon argument goes into the superclass slot where Person passes currentState. The
        // slots where Person passes velocity, satellites and online_font get fixed 0, 0 and false,
        // so a Package never carries those values.
        super(id, name, code, caretakers, type, lastUpdate, novelty, icon, latitude, longitude, description,
                secondaryCaretakers, online, spot, licensePlate, batteryLevel, health, 0, 0, false, online_track);

        this.height = height;
        this.width = width;
        this.length = length;
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    public double getLength() {
        return length;
    }

    public double getWeight() {
        return weight;
    }
}
