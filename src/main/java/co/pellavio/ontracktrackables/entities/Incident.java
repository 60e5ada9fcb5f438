/*
 * Abstract base for dated, located incidents with an abbreviation and an image URL. Subclasses
 * supply getFilteringValues, and compareTo orders incidents by date, earliest first.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import org.joda.time.DateTime;

public abstract class Incident implements Comparable<Incident> {

    protected String abbreviation;
    protected DateTime date;
    protected double latitude;
    protected double longitude;
    protected String imageURL;

    /**
     * Leaves date null, and compareTo dereferences date on both sides, so a subclass using this
     * constructor must set date before any sort.
     */
    public Incident() {
    }

    public Incident(String abbreviation, DateTime date, double latitude, double longitude, String imageURL) {
        this.abbreviation = abbreviation;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.imageURL = imageURL;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public DateTime getDate() {
        return date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImageURL() {
        return imageURL;
    }

    public abstract String getFilteringValues(Context context);

    @Override
    public int compareTo(Incident incident) {
        if (incident.getDate().toInstant().isBefore(date.toInstant()))
            return 1;
        else if (incident.getDate().toInstant().isAfter(date.toInstant()))
            return -1;
        else
            return 0;
    }
}
