/*
 * Holds a route event incident with the code and name of the trackable it concerns.
 * getFilteringValues picks a localized message from the abbreviation inherited from Incident.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import org.joda.time.DateTime;

public class Event extends Incident {

    private String trackableCode, trackableName;
    public Event(String idIncident, DateTime date, double latitude, double longitude,
                 String notes, String trackableCode, String trackableName) {

        super(idIncident, date, latitude, longitude, notes);
        this.trackableCode = trackableCode;
        this.trackableName = trackableName;
    }

    public String getTrackableCode() {
        return trackableCode;
    }

    public String getTrackableName() {
        return trackableName;
    }

    /**
     * The route start and finish codes give a fixed message. The four trackable codes look up the
     * trackable by trackableCode in OnTrackManager's selected route schedule and insert that
     * trackable's name, not the stored trackableName; they need a route schedule to be selected.
     * Any other abbreviation returns an empty string.
     */
    @Override
    public String getFilteringValues(Context context) {

        String filteringValues = "";
        if(abbreviation.equals("EV-RS"))
            filteringValues = context.getString(R.string.event_route_started);
        else if(abbreviation.equals("EV-RF"))
            filteringValues = context.getString(R.string.event_route_finished);
        else if(abbreviation.equals("EV-TP"))
            filteringValues = context.getString(R.string.event_trackable_picked_up,
                            OnTrackManager.getInstance().getSelectedRouteSchedule().
                                    getTrackableByCode(trackableCode).getName());
        else if(abbreviation.equals("EV-TD"))
            filteringValues = context.getString(R.string.event_trackable_delivered,
                            OnTrackManager.getInstance().getSelectedRouteSchedule().
                                    getTrackableByCode(trackableCode).getName());
        else if(abbreviation.equals("EV-TNP"))
            filteringValues = context.getString(R.string.event_trackable_not_picked_up,
                            OnTrackManager.getInstance().getSelectedRouteSchedule().
                                    getTrackableByCode(trackableCode).getName());
        else if(abbreviation.equals("EV-TND"))
            filteringValues = context.getString(R.string.event_trackable_not_delivered,
                            OnTrackManager.getInstance().getSelectedRouteSchedule().
                                    getTrackableByCode(trackableCode).getName());

        return filteringValues;
    }
}
