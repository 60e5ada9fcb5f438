package co.pellavio.ontracktrackables.entities;

/**
 * A circular area of a caretaker, radius in metres around its centre. Fence-in areas raise an
 * incident when the vehicle enters them, fence-out areas when it leaves. The fenced flag is
 * latched by the tracking service so each crossing is reported once.
 */
public class Area {

    private String id;
    private String name;
    private boolean fenceIn;
    private int radius;
    private double latitude;
    private double longitude;
    private boolean fenced;

    public Area(String id, String name, boolean fenceIn, int radius, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.fenceIn = fenceIn;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public boolean isFenceIn() {
        return fenceIn;
    }

    public int getRadius() {
        return radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isFenced() {
        return fenced;
    }

    public void setFenced(boolean fenced) {
        this.fenced = fenced;
    }
}
