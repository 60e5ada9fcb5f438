/*
 * An Incident that also records who created it; getFilteringValues returns null, so any caller
 * that uses that text must handle null.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import org.joda.time.DateTime;

public class StreetReport extends Incident {

    private String creator;

    public StreetReport(String id, DateTime date, double lat, double lng, String description, String creator) {
        super(id, date, lat, lng, description);
        this.creator = creator;
    }

    @Override
    public String getFilteringValues(Context context) {
        return null;
    }

    public String getCreator() {
        return creator;
    }
}
