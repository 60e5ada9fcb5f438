package co.pellavio.ontracktrackables.entities;

/**
 * Where a route schedule's first stop is, for navigating to it.
 */
public class FirstBusStop {

    private double latitude;
    private double longitude;

    public FirstBusStop(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
