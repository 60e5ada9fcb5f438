/*
 * Extends Incident with a detail text and a trackable code, passing id, timestamp, position and
 * trackable IMEI to the superclass.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import org.joda.time.DateTime;

public class Report extends Incident {

    private String detail;
    private String trackableCode;

    public Report(String id, DateTime timestamp, double latitude, double longitude, String trackableImei,
                  String detail, String trackableCode) {

        super(id, timestamp, latitude, longitude, trackableImei);

        this.detail = detail;
        this.trackableCode = trackableCode;
    }

    public String getDetail() {

        return detail;
    }

    public String getTrackableCode() {

        return trackableCode;
    }

    /**
     * Filtering uses only the detail text. The Context is ignored, and a null detail is returned
     * as null.
     */
    @Override
    public String getFilteringValues(Context context) {

        return detail;
    }
}
