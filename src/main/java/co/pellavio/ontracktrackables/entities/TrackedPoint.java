/*
 * A GPS sample holding a map position plus speed, bearing, satellite count and time.
 */
package co.pellavio.ontracktrackables.entities;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;

public class TrackedPoint {

    private LatLng location;
    private int speed;
    private int bearing;
    private int numberOfSatellites;
    private DateTime date;

    /**
     * Position-only form: speed, bearing and satellite count stay 0 and date stays null, so
     * callers reading the date must handle null.
     */
    public TrackedPoint(double lat, double lng) {
        location = new LatLng(lat, lng);
    }

    /**
     * Takes the LatLng as given rather than building one from raw coordinates as the other
     * constructor does.
     */
    public TrackedPoint(LatLng location, int speed, int bearing, int numberOfSatellites, DateTime date) {
        this.location = location;
        this.speed = speed;
        this.bearing = bearing;
        this.numberOfSatellites = numberOfSatellites;
        this.date = date;
    }

    public LatLng getLocation() {
        return location;
    }

    public int getSpeed() {
        return speed;
    }

    public int getBearing() {
        return bearing;
    }

    public int getNumberOfSatellites() {
        return numberOfSatellites;
    }

    public DateTime getDate() {
        return date;
    }
}
