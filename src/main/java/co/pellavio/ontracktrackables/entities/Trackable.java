/*
 * Represents one tracked person on a route run: identity, caretakers, the stop where they board or
 * leave, a status code, and optional novelty, health and spot data. The status constants are plain
 * ints set by callers, and RouteSchedule filters trackables by stop number, status and
 * isAvailable. isAvailable reads the novelty's type code and compares route ids with the route
 * schedule selected in OnTrackManager. A Handler and Runnable pair can be attached while
 * preparing, and turning preparing off cancels the pending runnable.
 */
package co.pellavio.ontracktrackables.entities;

import android.os.Handler;

import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Trackable implements HealthFormTarget {

    /**
     * RouteSchedule treats PICKED_UP, DELIVERED, NOT_PICKED_UP and NOT_DELIVERED as marked at a
     * stop, and UNDEFINED as not yet marked. No check limits status to these values.
     */
    public final static int UNDEFINED = 0;
    public final static int PICKED_UP = 1;
    public final static int DELIVERED = 2;
    public final static int NOT_PICKED_UP = 3;
    public final static int NOT_DELIVERED = 4;
    public final static int NOT_IN_VEHICLE = 5;
    public final static int NOT_IN_VEHICLE_MORNING = 6;
    public final static int IN_VEHICLE = 7;

    private String id;
    private String name;
    private String imageURL;
    private ArrayList<Caretaker> caretakers;
    private int status;
    private DateTime lastEventDate;
    private boolean loading;
    private Novelty novelty;
    private boolean preparing;
    private int stopNumber;
    private double stopLatitude;
    private double stopLongitude;
    private boolean atStop;
    private String twinRouteName;
    private ArrayList<SecondaryCaretaker> secondaryCaretakers;
    private boolean needsPermission;
    private boolean selectedForMissingStop;
    private Spot spot;
    private String course;
    private int track;
    private Health health;
    private HealthForm healthForm;
    private int idPerson;
    private int type;
    /**
     * Starts true in every constructor through this initializer; only setCanBoard changes it.
     */
    private boolean canBoard = true;

    /**
     * Set only through setHandler and setRunnable, and dropped together by setPreparing(false).
     */
    private Handler handler;
    private Runnable runnable;
    private boolean positive;
    private boolean manual;
    private boolean hasGateCompleteLastStatus;

    /**
     * Leaves caretakers and secondaryCaretakers null, so getAllCaretakers throws
     * NullPointerException on an instance built this way. Status stays 0, which is UNDEFINED.
     */
    public Trackable(String id, String name, String imageURL) {
        this.id = id;
        this.name = name;
        this.imageURL = imageURL;
    }

    /**
     * Same as the three-argument form plus health; setting status to UNDEFINED matches the field's
     * default of 0.
     */
    public Trackable(String id, String name, String imageURL, Health health) {
        this.id = id;
        this.name = name;
        this.imageURL = imageURL;
        this.status = UNDEFINED;
        this.health = health;
    }

    /**
     * healthForm, loading, preparing, atStop and selectedForMissingStop are not set here and keep
     * their defaults until their setters run.
     */
    public Trackable(String id, String name, String imageURL, ArrayList<Caretaker> caretakers, int status, DateTime lastEventDate, Novelty novelty, int stopNumber, double stopLatitude, double stopLongitude, String twinRouteName, ArrayList<SecondaryCaretaker> secondaryCaretakers, boolean needsPermission, Spot spot, String course, int track, Health health, int idPerson, int type, boolean manual, boolean hasGateCompleteLastStatus) {
        this.id = id;
        this.name = name;
        this.imageURL = imageURL;
        this.caretakers = caretakers;
        this.status = status;
        this.lastEventDate = lastEventDate;
        this.novelty = novelty;
        this.stopNumber = stopNumber;
        this.stopLatitude = stopLatitude;
        this.stopLongitude = stopLongitude;
        this.twinRouteName = twinRouteName;
        this.secondaryCaretakers = secondaryCaretakers;
        this.needsPermission = needsPermission;
        this.spot = spot;
        this.course = course;
        this.track = track;
        this.health = health;
        this.idPerson = idPerson;
        this.type = type;
        this.manual = manual;
        this.hasGateCompleteLastStatus = hasGateCompleteLastStatus;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public ArrayList<Caretaker> getCaretakers() {
        return caretakers;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public DateTime getLastEventDate() {
        return lastEventDate;
    }

    public Novelty getNovelty() {
        return novelty;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;

        // Cancels only when preparing turns off and a handler is attached. removeCallbacks drops
        // any pending post of the runnable, and nulling both references makes a later
        // setPreparing(false) do nothing.
        if (!preparing && handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    public boolean isPositive() {
        return positive;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public double getStopLatitude() {
        return stopLatitude;
    }

    public double getStopLongitude() {
        return stopLongitude;
    }

    public boolean isAtStop() {
        return atStop;
    }

    public void setAtStop(boolean atStop) {
        this.atStop = atStop;
    }

    public String getTwinRouteName() {
        return twinRouteName;
    }

    public ArrayList<SecondaryCaretaker> getSecondaryCaretakers() {
        return secondaryCaretakers;
    }

    public boolean needsPermission() {
        return needsPermission;
    }

    @Override
    public Health getHealth() {
        return health;
    }

    public int getType() {
        return type;
    }

    public int getIdPerson() {
        return idPerson;
    }

    public boolean hasGateCompleteLastStatus() {
        return hasGateCompleteLastStatus;
    }

    public boolean isAvailable() {
        if (novelty != null) {
            // A novelty must have a category with a non-null type, because each check calls equals
            // on it. For NT-AN the trackable is unavailable when the novelty's selected route
            // differs from the route of the selected schedule, which must itself be non-null.
            if (novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && novelty.getSelectedRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) {
                return false;
            }
            // These three types make the trackable unavailable regardless of route.
            if (novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-AB") || novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-BLK") || novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-PG")) {
                return false;
            }
            // For NT-RC, NT-RCA and NT-RCE the destination route decides. Example: a destination
            // on route 12 while the selected schedule runs route 7 gives false; on route 12 this
            // check passes.
            if (novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && novelty.getSelectedDestinationRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) {
                return false;
            }
            if ((novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && novelty.getSelectedDestinationRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) {
                return false;
            }
        }

        // Reached with no novelty, or with a type that matches none of the checks above.
        return true;
    }

    /**
     * Primary caretakers come first, then secondary ones, in one Object list because the two types
     * differ. Both lists must be non-null, since ArrayList.addAll throws NullPointerException on
     * null.
     */
    public ArrayList<Object> getAllCaretakers() {
        ArrayList<Object> allCaretakers = new ArrayList<>();
        allCaretakers.addAll(caretakers);
        allCaretakers.addAll(secondaryCaretakers);

        return allCaretakers;
    }

    public boolean isSelectedForMissingStop() {
        return selectedForMissingStop;
    }

    public void setSelectedForMissingStop(boolean selectedForMissingStop) {
        this.selectedForMissingStop = selectedForMissingStop;
    }

    public Spot getSpot() {
        return spot;
    }

    public String getCourse() {
        return course;
    }

    public int getTrack() {
        return track;
    }

    @Override
    public HealthForm getHealthForm() {
        return healthForm;
    }

    public void setHealthForm(HealthForm healthForm) {
        this.healthForm = healthForm;
    }

    public boolean canBoard() {
        return canBoard;
    }

    public void setCanBoard(boolean canBoard) {
        this.canBoard = canBoard;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }
}
