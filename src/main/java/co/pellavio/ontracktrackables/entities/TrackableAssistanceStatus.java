/*
 * Immutable record that links a trackable code to a route schedule id and a date.
 */
package co.pellavio.ontracktrackables.entities;

import java.io.Serializable;

import org.joda.time.DateTime;

public class TrackableAssistanceStatus implements Serializable {

    /**
     * Java serialization compares this number with the stored one. Changing it makes previously
     * serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 200L;

    private int routeScheduleId;
    private String trackableCode;
    private DateTime date;

    public TrackableAssistanceStatus(int routeScheduleId, String trackableCode, DateTime date) {
        this.routeScheduleId = routeScheduleId;
        this.trackableCode = trackableCode;
        this.date = date;
    }

    public int getRouteScheduleId() {
        return routeScheduleId;
    }

    public String getTrackableCode() {
        return trackableCode;
    }

    public DateTime getDate() {
        return date;
    }

}
