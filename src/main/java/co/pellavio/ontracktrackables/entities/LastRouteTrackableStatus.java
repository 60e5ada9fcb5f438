/*
 * Serializable record of the last status reported for one trackable on one route schedule, with
 * parameters, a date, a counter that only increases, an error code and a running flag.
 * getRouteName and getTrackableName find display names by walking every organization's vehicles
 * and route schedules in the shared OnTrackManager. Both fall back to the stored id when nothing
 * matches.
 */
package co.pellavio.ontracktrackables.entities;

import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.io.Serializable;

import org.joda.time.DateTime;

public class LastRouteTrackableStatus implements Serializable {

    /**
     * A fixed id keeps stored instances loadable after compatible class changes; changing it makes
     * earlier serialized objects fail to load.
     */
    private static final long serialVersionUID = 100L;

    private int routeScheduleId;
    private String trackableCode;
    private int status;
    private String[] params;
    private DateTime date;
    private int count;
    private String errorCode;
    /**
     * Transient, so it is not written out and reads false after deserialization, while the other
     * fields are restored.
     */
    private transient boolean running;

    public LastRouteTrackableStatus(int routeScheduleId, String trackableCode, int status, String[] params, DateTime date) {
        this.routeScheduleId = routeScheduleId;
        this.trackableCode = trackableCode;
        this.status = status;
        this.params = params;
        this.date = date;
    }

    public int getRouteScheduleId() {
        return routeScheduleId;
    }

    public void setRouteScheduleId(int routeScheduleId) {
        this.routeScheduleId = routeScheduleId;
    }

    public String getTrackableCode() {
        return trackableCode;
    }

    public void setTrackableCode(String trackableCode) {
        this.trackableCode = trackableCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void increaseCount() {
        count++;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Matches schedules by comparing their string id with the int rendered as text, so 42 matches
     * "42". Schedules with no route are skipped, and with no match the id itself, e.g. "42", is
     * returned.
     */
    public String getRouteName() {
        for (Organization organization : OnTrackManager.getInstance().getOrganizations()) {
            for (Vehicle vehicle : organization.getUser().getVehicles()) {
                for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                    if (routeSchedule.getRoute() != null && routeSchedule.getId().equals(String.valueOf(routeScheduleId)))
                        return routeSchedule.getRoute().getName();
                }
            }
        }
        return String.valueOf(routeScheduleId);
    }

    public String getTrackableName() {
        for (Organization organization : OnTrackManager.getInstance().getOrganizations()) {
            for (Vehicle vehicle : organization.getUser().getVehicles()) {
                for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                    // Schedules with a null trackable list are skipped. The first trackable whose
                    // id equals trackableCode wins; otherwise trackableCode is returned as the
                    // name.
                    if (routeSchedule.getTrackables() != null) {
                        for (Trackable trackable : routeSchedule.getTrackables()) {
                            if (trackable.getId().equals(trackableCode))
                                return trackable.getName();
                        }
                    }
                }
            }
        }
        return trackableCode;
    }

    /**
     * Joins params with commas: {"a","b"} builds "a,b," and the last character is cut to give
     * "a,b". params needs at least one element, since an empty array leaves "" and substring(0,
     * -1) throws.
     */
    public String getPrettyParams() {
        String result = "";
        for (String param : params) {
            result += param + ",";
        }

        return result.substring(0, result.length() - 1);
    }
}
