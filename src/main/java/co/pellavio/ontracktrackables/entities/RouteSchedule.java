/*
 * Holds one scheduled run of a route together with its schedule, vehicle, trackables, incidents,
 * areas and a set of lifecycle flags. A status code drives the started and ended flags. isRunning
 * consults those flags first and otherwise checks the clock against the schedule's daily window,
 * and the constructor marks the run active when isRunning is true at creation. The trackables list
 * stays null until setTrackables is called, so every query that loops over it throws
 * NullPointerException before then. isOutdated combines the explicit outdated flag with the age of
 * lastLoad, which callers refresh through setLastLoad after each load.
 */
package co.pellavio.ontracktrackables.entities;

import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteSchedule {

    /**
     * Only STARTED and FINISHED change the started and ended flags; NOT_STARTED and any other code
     * leave them untouched.
     */
    public final static int NOT_STARTED = 0;
    public final static int STARTED = 1;
    public final static int FINISHED = 2;

    private String id;
    private int status;
    private Route route;
    private Schedule schedule;
    private Vehicle vehicle;
    private ArrayList<Trackable> trackables;
    private ArrayList<TrackedPoint> demoPoints;
    private String format;
    private DateTime templateDate;
    private boolean predefined;
    /**
     * Starts true so the first check treats the data as needing a load. Outside training mode,
     * isOutdated also reads true once the last load is 30 seconds old.
     */
    private boolean outdated = true;
    private boolean inEmergencyMode;
    private String newVehiclePlate;
    private ArrayList<RouteArea> routeAreas;
    private FirstBusStop firstBusStop;
    private String replacementPlate;
    private boolean started;
    private boolean ended;
    private boolean active;
    private ArrayList<Incident> incidents;
    /**
     * Epoch milliseconds of the last load, compared with System.currentTimeMillis in isOutdated.
     * It is 0 until set, which makes the age far above 30000, so outside training mode the run
     * reads as outdated until setLastLoad is called.
     */
    private long lastLoad;

    public RouteSchedule(String id, int status, Route route, Schedule schedule, boolean inEmergencyMode, ArrayList<TrackedPoint> demoPoints, FirstBusStop firstBusStop, String replacementPlate) {
        this.id = id;
        this.status = status;
        this.route = route;
        this.schedule = schedule;
        this.inEmergencyMode = inEmergencyMode;
        this.demoPoints = demoPoints;
        this.firstBusStop = firstBusStop;
        this.replacementPlate = replacementPlate;
        this.routeAreas = new ArrayList<>();

        // New fields start false, so only the flag matching the given status is set here; a
        // NOT_STARTED run starts with both flags false.
        if (status == STARTED) {
            started = true;
        } else if (status == FINISHED) {
            ended = true;
        }

        // Runs after the flags are set: STARTED gives active true and FINISHED leaves it false
        // without reading the schedule. For any other status isRunning reads the schedule and the
        // clock, so schedule must be non-null then.
        if (isRunning()) {
            active = true;
        }

        incidents = new ArrayList<>();
    }

    public String getId() {

        return id;
    }

    public int getStatus() {

        return status;
    }

    public void setStatus(int status) {
        this.status = status;

        // Unlike the constructor, each branch clears the opposite flag. Setting NOT_STARTED leaves
        // both flags as they were, so a run that has already started keeps reporting isRunning
        // true.
        if (status == STARTED) {
            started = true;
            ended = false;
        } else if (status == FINISHED) {
            started = false;
            ended = true;
        }
    }

    public Route getRoute() {
        return route;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public ArrayList<Trackable> getTrackables() {
        return trackables;
    }

    public ArrayList<TrackedPoint> getDemoPoints() {
        return demoPoints;
    }

    public String getFormat() {
        return format;
    }

    public DateTime getTemplateDate() {
        return templateDate;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setTemplateDate(DateTime templateDate) {
        this.templateDate = templateDate;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    public boolean isOutdated() {
        // With training mode on, only the explicit flag counts. Otherwise a load stamped at time t
        // reads as fresh up to t + 29999 ms and as outdated from t + 30000 ms, even when the flag
        // is false.
        return outdated || (!OnTrackManager.getInstance().isTrainingModeEnabled() && System.currentTimeMillis() - lastLoad >= 30000);
    }

    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }

    /**
     * The explicit flags win: started and not ended gives true, and ended gives false. Otherwise
     * the result is true only when the current time is inside the start–end window of an operating
     * day. That window uses the schedule's time of day in the default time zone.
     */
    public boolean isRunning() {
        if (started && !ended)
            return true;
        if (ended)
            return false;

        DateTime currentDate = DateTime.now();
        // An end earlier in the day than the start means the window crosses midnight. Up to that
        // end, the window under way is the one that began yesterday, on yesterday's operating day.
        boolean crossesMidnight = schedule.getEndDate().getMillisOfDay() < schedule.getStartDate().getMillisOfDay();
        DateTime runDate = crossesMidnight && currentDate.getMillisOfDay() <= schedule.getEndDate().getMillisOfDay() ? currentDate.minusDays(1) : currentDate;
        // Joda numbers the days of the week 1 for Monday through 7 for Sunday. Example with a
        // 22:00–02:00 window: at 01:30 on a Tuesday runDate is Monday, so Monday must be an
        // operating day for the run to count.
        if (schedule.operatesGivenDay(runDate.getDayOfWeek())) {
            // Only hour, minute and second are taken from the schedule's dates; runDate supplies
            // the calendar day, and milliseconds are dropped.
            DateTime startDate = new DateTime(runDate.getYear(), runDate.getMonthOfYear(), runDate.getDayOfMonth(), schedule.getStartDate().getHourOfDay(), schedule.getStartDate().getMinuteOfHour(), schedule.getStartDate().getSecondOfMinute(), DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime finishDate = new DateTime(runDate.getYear(), runDate.getMonthOfYear(), runDate.getDayOfMonth(), schedule.getEndDate().getHourOfDay(), schedule.getEndDate().getMinuteOfHour(), schedule.getEndDate().getSecondOfMinute(), DateTimeZone.forID(TimeZone.getDefault().getID()));
            // A window that crosses midnight ends the day after it starts. Example: 22:00 to 02:00
            // runs from 22:00 to 02:00 the next day, month ends included.
            if (crossesMidnight) {
                finishDate = finishDate.plusDays(1);
            }

            // Both bounds are inclusive at millisecond precision. Example with 07:00–08:00: at
            // 08:00:00.000 the run is running, and at 08:00:00.500 it is not. A start equal to the
            // end gives a window of a single instant.
            return currentDate.getMillis() >= startDate.getMillis() && currentDate.getMillis() <= finishDate.getMillis();
        }

        return false;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean hasEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public FirstBusStop getFirstBusStop() {
        return firstBusStop;
    }

    public void setFirstBusStop(FirstBusStop firstBusStop) {
        this.firstBusStop = firstBusStop;
    }

    public String getReplacementPlate() {
        return replacementPlate;
    }

    public void setReplacementPlate(String replacementPlate) {
        this.replacementPlate = replacementPlate;
    }

    /**
     * Checks only today's day of week. Unlike isRunning, it does not shift to the previous day
     * after midnight for a window that crosses midnight.
     */
    public boolean operatesToday() {
        DateTime currentDate = DateTime.now();
        return schedule.operatesGivenDay(currentDate.getDayOfWeek());
    }

    /**
     * Compares the two values as text produced by Convertions.parseDateTimeServerFormat, so the
     * order follows the characters of that text. The schedule's start is formatted as stored, not
     * moved onto today's date as isRunning does.
     */
    public boolean isCurrentTimeBeforeSchedule() {
        DateTime currentTime = DateTime.now();
        String currentTimeStr = Convertions.parseDateTimeServerFormat(currentTime);
        String startTimeStr = Convertions.parseDateTimeServerFormat(schedule.getStartDate());

        return (currentTimeStr.compareTo(startTimeStr) < 0);
    }

    /**
     * Uses the same text comparison as isCurrentTimeBeforeSchedule, also against the start time;
     * when both strings are equal, both methods return false.
     */
    public boolean isCurrentTimeAfterSchedule() {
        DateTime currentTime = DateTime.now();
        String currentTimeStr = Convertions.parseDateTimeServerFormat(currentTime);
        String startTimeStr = Convertions.parseDateTimeServerFormat(schedule.getStartDate());

        return (currentTimeStr.compareTo(startTimeStr) > 0);
    }

    /**
     * Linear search on id with equals; returns the first match, or null when no trackable has that
     * id.
     */
    public Trackable getTrackableByCode(String id) {

        Trackable trackableResult = null;
        for (Trackable trackable : trackables) {

            if (trackable.getId().equals(id)) {
                trackableResult = trackable;
                break;
            }
        }

        return trackableResult;
    }

    public ArrayList<Incident> getIncidents() {
        return incidents;
    }

    public void setIncidents(ArrayList<Incident> incidents) {
        this.incidents = incidents;
    }

    public boolean isInEmergencyMode() {
        return inEmergencyMode;
    }

    public void setInEmergencyMode(boolean inEmergencyMode) {
        this.inEmergencyMode = inEmergencyMode;
    }

    public String getNewVehiclePlate() {
        return newVehiclePlate;
    }

    public void setNewVehiclePlate(String newVehiclePlate) {
        this.newVehiclePlate = newVehiclePlate;
    }

    public void setTrackables(ArrayList<Trackable> trackables) {
        this.trackables = trackables;
    }

    /**
     * Builds a new list of the trackables that carry a novelty; the trackable objects themselves
     * are shared, not copied.
     */
    public ArrayList<Trackable> getTrackablesWithNovelty() {
        ArrayList<Trackable> trackablesList = new ArrayList<>();
        for (Trackable trackable : trackables) {
            if (trackable.getNovelty() != null) {
                trackablesList.add(trackable);
            }
        }
        return trackablesList;
    }

    /**
     * A trackable qualifies only if it is at the given stop, is still UNDEFINED and passes
     * isAvailable, which reads the route schedule currently selected in OnTrackManager.
     */
    public ArrayList<Trackable> getUndefinedTrackablesAtStop(int stopNumber) {

        ArrayList<Trackable> result = new ArrayList<>();
        for (Trackable trackable : trackables) {

            if (trackable.getStopNumber() == stopNumber && trackable.getStatus() == Trackable.UNDEFINED && trackable.isAvailable()) {
                result.add(trackable);
            }
        }

        return result;
    }

    /**
     * Returns true at the first trackable at the stop with one of the four marked statuses;
     * UNDEFINED and the three vehicle statuses do not count.
     */
    public boolean hasPreviousTrackableMarkedAtStop(int stopNumber) {

        for (Trackable trackable : trackables) {

            if (trackable.getStopNumber() == stopNumber && (trackable.getStatus() == Trackable.PICKED_UP || trackable.getStatus() == Trackable.DELIVERED || trackable.getStatus() == Trackable.NOT_PICKED_UP || trackable.getStatus() == Trackable.NOT_DELIVERED)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A trackable counts as valid when it has no twin route name; the trackables that do have one
     * are those whose caretakers getExcludedCaretakersIds collects.
     */
    public ArrayList<Trackable> getValidTrackables() {

        ArrayList<Trackable> result = new ArrayList<>();
        for (Trackable trackable : trackables) {
            if (trackable.getTwinRouteName() == null) {
                result.add(trackable);
            }
        }

        return result;
    }

    /**
     * Emits JSON array text of objects that hold only an id, one per distinct caretaker of the
     * twin-route trackables, in first-seen order. Example: two such trackables sharing caretaker
     * A, one of them also with B, give A then B, each once. With no twin-route trackables the
     * result is an empty array.
     */
    public String getExcludedCaretakersIds() throws JSONException {

        ArrayList<Caretaker> existingCaretakers = new ArrayList<>();
        JSONArray caretakersArray = new JSONArray();
        for (Trackable trackable : trackables) {
            if (trackable.getTwinRouteName() != null) {
                for (Caretaker caretaker : trackable.getCaretakers()) {
                    if (!hasCaretaker(existingCaretakers, caretaker)) {
                        existingCaretakers.add(caretaker);
                        JSONObject caretakerObject = new JSONObject();
                        caretakerObject.put("id", caretaker.getId());
                        caretakersArray.put(caretakerObject);
                    }
                }
            }
        }

        return caretakersArray.toString();
    }

    /**
     * Caretakers match by id with equals, not by object identity, so two separate objects with the
     * same id count as duplicates.
     */
    private boolean hasCaretaker(ArrayList<Caretaker> caretakers, Caretaker anotherCaretaker) {

        boolean result = false;
        for (Caretaker caretaker : caretakers) {

            if (caretaker.getId().equals(anotherCaretaker.getId())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public ArrayList<RouteArea> getRouteAreas() {
        return routeAreas;
    }

    public void setRouteAreas(ArrayList<RouteArea> routeAreas) {
        this.routeAreas = routeAreas;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public long getLastLoad() {
        return lastLoad;
    }

    public void setLastLoad(long lastLoad) {
        this.lastLoad = lastLoad;
    }

}
