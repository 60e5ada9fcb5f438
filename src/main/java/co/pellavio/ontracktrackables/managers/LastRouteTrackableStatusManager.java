/*
 * Keeps two lists of status changes for route schedules and their trackables, persisted together
 * with Java serialization in lastRouteTrackableStatuses.data under the app's files directory.
 * Entries join the first list when recorded and are found and removed by their params array. They
 * move to the second list once updateErrorCodeAndCount has counted five errors, or when a route
 * schedule's pending entries are requested. load restores both lists, drops entries not dated
 * today, and reapplies each remaining status onto the route schedules and trackables held by
 * OnTrackManager, removing entries the model already matches; postCheck repeats that work for a
 * single route schedule. load must run before the other methods, because both lists stay null
 * until then.
 */
package co.pellavio.ontracktrackables.managers;

import android.content.Context;
import android.os.AsyncTask;

import co.pellavio.ontracktrackables.entities.LastRouteTrackableStatus;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.tasks.GetTrackablesBackgroundTask;
import co.pellavio.ontracktrackables.tasks.SendEventTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

public class LastRouteTrackableStatusManager {

    private static LastRouteTrackableStatusManager instance = new LastRouteTrackableStatusManager();
    /**
     * Recorded status changes, each identified by its params array; null until load runs.
     */
    private ArrayList<LastRouteTrackableStatus> lastRouteTrackableStatuses;
    /**
     * Entries taken out of the main list after repeated errors or by
     * getPendingRouteTrackableStatusesByRouteScheduleId; saved and loaded together with the main
     * list.
     */
    private ArrayList<LastRouteTrackableStatus> pendingRouteTrackableStatuses;
    /**
     * Route schedule ids whose trackables have already been requested, so load starts at most one
     * fetch per schedule each time it runs.
     */
    private ArrayList<String> idsLoaded;

    private LastRouteTrackableStatusManager() {
        idsLoaded = new ArrayList<>();
    }

    /**
     * Reads the file, or starts with empty lists if it is absent, then reconciles both lists
     * against OnTrackManager's organizations, which must already be loaded. context is passed only
     * to the trackable fetch tasks; the file location comes from ApplicationManager's context.
     */
    public void load(Context context) {
        // Cleared first so that each load can request trackables again for every schedule.
        idsLoaded.clear();
        File file = new File(ApplicationManager.getContext().getFilesDir(), "lastRouteTrackableStatuses.data");
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                    // Objects are read in the order save writes them: the main list first, then
                    // the pending list.
                    lastRouteTrackableStatuses = (ArrayList<LastRouteTrackableStatus>) objectInputStream.readObject();
                    pendingRouteTrackableStatuses = (ArrayList<LastRouteTrackableStatus>) objectInputStream.readObject();
                    objectInputStream.close();
                } finally {
                    fileInputStream.close();
                }
                boolean hasChanges = false;
                for (Iterator<LastRouteTrackableStatus> iterator = lastRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
                    LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
                    DateTime now = DateTime.now();
                    // Statuses from a previous day are discarded
                    if (!(now.getYear() == lastRouteTrackableStatus.getDate().getYear() && now.getMonthOfYear() == lastRouteTrackableStatus.getDate().getMonthOfYear() && now.getDayOfMonth() == lastRouteTrackableStatus.getDate().getDayOfMonth())) {
                        iterator.remove();
                        hasChanges = true;
                        continue;
                    }
                    for (Organization org : OnTrackManager.getInstance().getOrganizations()) {
                        for (RouteSchedule routeSchedule : org.getUser().getAllRouteSchedules()) {
                            // Route schedule ids are strings on the model but ints on the entry; a
                            // non-numeric id throws and lands in the catch below, which empties
                            // both lists.
                            if (Integer.parseInt(routeSchedule.getId()) == lastRouteTrackableStatus.getRouteScheduleId()) {
                                // A null trackable code marks a route-level status; otherwise the
                                // entry targets one trackable of the schedule.
                                if (lastRouteTrackableStatus.getTrackableCode() == null) {
                                    // While the model differs, the entry is still unconfirmed and
                                    // its status is applied; once the two agree, the entry has
                                    // done its job and is removed.
                                    if (routeSchedule.getStatus() != lastRouteTrackableStatus.getStatus()) {
                                        routeSchedule.setStatus(lastRouteTrackableStatus.getStatus());
                                        // Status 1 means the route is running, so it is started
                                        // and active; any other status marks it ended and
                                        // inactive.
                                        if (routeSchedule.getStatus() == 1) {
                                            routeSchedule.setStarted(true);
                                            routeSchedule.setEnded(false);
                                            routeSchedule.setActive(true);
                                        } else {
                                            routeSchedule.setStarted(false);
                                            routeSchedule.setEnded(true);
                                            routeSchedule.setActive(false);
                                        }
                                        // The running flag is set before the task is built, so
                                        // each entry object gets at most one SendEventTask here
                                        // and in postCheck.
                                        if (!lastRouteTrackableStatus.isRunning()) {
                                            lastRouteTrackableStatus.setRunning(true);
                                            SendEventTask sendEventTask = new SendEventTask(null, null, null, false);
                                            sendEventTask.setParams(lastRouteTrackableStatus.getParams());
                                        }
                                    } else {
                                        iterator.remove();
                                        hasChanges = true;
                                    }
                                } else {
                                    // When the schedule's trackables are not loaded yet, the entry
                                    // is kept and a background fetch for those trackables starts
                                    // instead.
                                    if (routeSchedule.getTrackables() != null) {
                                        for (Trackable trackable : routeSchedule.getTrackables()) {
                                            if (trackable.getId().equals(lastRouteTrackableStatus.getTrackableCode())) {
                                                if (trackable.getStatus() != lastRouteTrackableStatus.getStatus()) {
                                                    trackable.setStatus(lastRouteTrackableStatus.getStatus());
                                                    if (!lastRouteTrackableStatus.isRunning()) {
                                                        lastRouteTrackableStatus.setRunning(true);
                                                        SendEventTask sendEventTask = new SendEventTask(null, null, trackable, false);
                                                        sendEventTask.setParams(lastRouteTrackableStatus.getParams());
                                                    }
                                                } else {
                                                    iterator.remove();
                                                    hasChanges = true;
                                                }
                                            }
                                        }
                                    } else {
                                        // hasId prevents a second fetch for the same schedule when
                                        // several entries point at it during this load.
                                        if (!hasId(routeSchedule.getId())) {
                                            idsLoaded.add(routeSchedule.getId());
                                            GetTrackablesBackgroundTask getTrackablesBackgroundTask = new GetTrackablesBackgroundTask(context, routeSchedule, true);
                                            // Runs on AsyncTask's thread pool executor, so fetches
                                            // for different schedules can run in parallel instead
                                            // of queuing one after another.
                                            getTrackablesBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2", "fk_route_schedule", routeSchedule.getId(), "id_organization", org.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Pending entries go through the same day filter and model update as above, but no
                // SendEventTask is built for them.
                for (Iterator<LastRouteTrackableStatus> iterator = pendingRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
                    LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
                    DateTime now = DateTime.now();
                    if (!(now.getYear() == lastRouteTrackableStatus.getDate().getYear() && now.getMonthOfYear() == lastRouteTrackableStatus.getDate().getMonthOfYear() && now.getDayOfMonth() == lastRouteTrackableStatus.getDate().getDayOfMonth())) {
                        iterator.remove();
                        hasChanges = true;
                        continue;
                    }
                    for (Organization org : OnTrackManager.getInstance().getOrganizations()) {
                        for (RouteSchedule routeSchedule : org.getUser().getAllRouteSchedules()) {
                            if (Integer.parseInt(routeSchedule.getId()) == lastRouteTrackableStatus.getRouteScheduleId()) {
                                if (lastRouteTrackableStatus.getTrackableCode() == null) {
                                    if (routeSchedule.getStatus() != lastRouteTrackableStatus.getStatus()) {
                                        routeSchedule.setStatus(lastRouteTrackableStatus.getStatus());
                                        if (routeSchedule.getStatus() == 1) {
                                            routeSchedule.setStarted(true);
                                            routeSchedule.setEnded(false);
                                            routeSchedule.setActive(true);
                                        } else {
                                            routeSchedule.setStarted(false);
                                            routeSchedule.setEnded(true);
                                            routeSchedule.setActive(false);
                                        }
                                    } else {
                                        iterator.remove();
                                        hasChanges = true;
                                    }
                                } else {
                                    if (routeSchedule.getTrackables() != null) {
                                        for (Trackable trackable : routeSchedule.getTrackables()) {
                                            if (trackable.getId().equals(lastRouteTrackableStatus.getTrackableCode())) {
                                                if (trackable.getStatus() != lastRouteTrackableStatus.getStatus()) {
                                                    trackable.setStatus(lastRouteTrackableStatus.getStatus());
                                                } else {
                                                    iterator.remove();
                                                    hasChanges = true;
                                                }
                                            }
                                        }
                                    } else {
                                        if (!hasId(routeSchedule.getId())) {
                                            idsLoaded.add(routeSchedule.getId());
                                            GetTrackablesBackgroundTask getTrackablesBackgroundTask = new GetTrackablesBackgroundTask(context, routeSchedule, true);
                                            getTrackablesBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2", "fk_route_schedule", routeSchedule.getId(), "id_organization", org.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Writes back only when entries were dropped; status changes applied to the model
                // are not stored here.
                if (hasChanges) {
                    save();
                }
            } catch (Exception e) {
                // Any failure while reading or reconciling, such as a corrupt file or a changed
                // class, replaces both lists with empty ones; the file itself is overwritten only
                // at the next save.
                lastRouteTrackableStatuses = new ArrayList<>();
                pendingRouteTrackableStatuses = new ArrayList<>();
            }
        } else {
            lastRouteTrackableStatuses = new ArrayList<>();
            pendingRouteTrackableStatuses = new ArrayList<>();
        }
    }

    public synchronized static LastRouteTrackableStatusManager getInstance() {
        return instance;
    }

    /**
     * Appends a new entry stamped with the current time and saves at once. Recording the same
     * params twice gives two entries, and lookups by params return the older one.
     */
    public synchronized void saveLastTrackableStatus(int routeScheduleId, String trackableCode, int status, String... params) {
        LastRouteTrackableStatus lastRouteTrackableStatus = new LastRouteTrackableStatus(routeScheduleId, trackableCode, status, params, DateTime.now());
        lastRouteTrackableStatuses.add(lastRouteTrackableStatus);
        save();
    }

    /**
     * Removes only the first entry whose params match, and saves only when one was removed.
     */
    public synchronized void removeRouteTrackableStatus(String... params) {
        for (Iterator<LastRouteTrackableStatus> iterator = lastRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
            LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
            if (checkParams(lastRouteTrackableStatus, params)) {
                iterator.remove();
                save();
                break;
            }
        }
    }

    /**
     * Searches only the main list, so pending entries are never returned; returns null when
     * nothing matches.
     */
    public synchronized LastRouteTrackableStatus getRouteTrackableStatus(String... params) {
        for (LastRouteTrackableStatus lastRouteTrackableStatus : lastRouteTrackableStatuses) {
            if (checkParams(lastRouteTrackableStatus, params)) {
                return lastRouteTrackableStatus;
            }
        }
        return null;
    }

    /**
     * Params match when both arrays have the same length and equal elements in the same order. For
     * example, {"7","3"} matches {"7","3"} but not {"7"} or {"3","7"}. Stored elements must be
     * non-null, because equals is called on them.
     */
    private boolean checkParams(LastRouteTrackableStatus lastRouteTrackableStatus, String[] params) {
        if (lastRouteTrackableStatus.getParams().length == params.length) {
            for (int i = 0; i < lastRouteTrackableStatus.getParams().length; i++) {
                if (!lastRouteTrackableStatus.getParams()[i].equals(params[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts one more error for the entry with these params and records its error code. On the
     * fifth error the entry leaves the main list. It moves to the pending list only if it targets
     * a trackable or sets status 1; a route-level entry with any other status is simply dropped.
     */
    public synchronized void updateErrorCodeAndCount(String[] params, String errorCode) {
        LastRouteTrackableStatus lastRouteTrackableStatus = LastRouteTrackableStatusManager.getInstance().getRouteTrackableStatus(params);
        if (lastRouteTrackableStatus != null) {
            lastRouteTrackableStatus.increaseCount();
            lastRouteTrackableStatus.setErrorCode(errorCode);
            if (lastRouteTrackableStatus.getCount() >= 5) {
                // Removes the same object just fetched, since both lookups return the first match
                // in the same list; these synchronized calls re-enter this instance's lock on the
                // same thread.
                LastRouteTrackableStatusManager.getInstance().removeRouteTrackableStatus(params);
                if (lastRouteTrackableStatus.getTrackableCode() != null || lastRouteTrackableStatus.getStatus() == 1) {
                    pendingRouteTrackableStatuses.add(lastRouteTrackableStatus);
                }
            }
            // Saves whether or not the entry moved, so the updated count and error code are
            // written as well.
            save();
        }
    }

    /**
     * Overwrites the file with both lists, main list first, matching the order load reads them. An
     * IOException is ignored, and memory keeps the new state.
     */
    private synchronized void save() {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(ApplicationManager.getContext().getFilesDir(), "lastRouteTrackableStatuses.data"));
            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(lastRouteTrackableStatuses);
                objectOutputStream.writeObject(pendingRouteTrackableStatuses);
                objectOutputStream.close();
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reconciles the entries for one route schedule, matching each entry's int id as a string
     * against the schedule's id. Unlike load, it walks the schedule's trackables without a null
     * check, so trackables must be set whenever a trackable entry for this schedule exists.
     */
    public void postCheck(RouteSchedule routeSchedule) {
        boolean hasChanges = false;
        for (Iterator<LastRouteTrackableStatus> iterator = lastRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
            LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
            if (String.valueOf(lastRouteTrackableStatus.getRouteScheduleId()).equals(routeSchedule.getId())) {
                if (lastRouteTrackableStatus.getTrackableCode() == null) {
                    if (routeSchedule.getStatus() != lastRouteTrackableStatus.getStatus()) {
                        routeSchedule.setStatus(lastRouteTrackableStatus.getStatus());
                        if (routeSchedule.getStatus() == 1) {
                            routeSchedule.setStarted(true);
                            routeSchedule.setEnded(false);
                            routeSchedule.setActive(true);
                        } else {
                            routeSchedule.setStarted(false);
                            routeSchedule.setEnded(true);
                            routeSchedule.setActive(false);
                        }
                        if (!lastRouteTrackableStatus.isRunning()) {
                            lastRouteTrackableStatus.setRunning(true);
                            SendEventTask sendEventTask = new SendEventTask(null, null, null, false);
                            sendEventTask.setParams(lastRouteTrackableStatus.getParams());
                        }
                    } else {
                        iterator.remove();
                        hasChanges = true;
                    }
                } else {
                    for (Trackable trackable : routeSchedule.getTrackables()) {
                        if (trackable.getId().equals(lastRouteTrackableStatus.getTrackableCode())) {
                            if (trackable.getStatus() != lastRouteTrackableStatus.getStatus()) {
                                trackable.setStatus(lastRouteTrackableStatus.getStatus());
                                if (!lastRouteTrackableStatus.isRunning()) {
                                    lastRouteTrackableStatus.setRunning(true);
                                    SendEventTask sendEventTask = new SendEventTask(null, null, trackable, false);
                                    sendEventTask.setParams(lastRouteTrackableStatus.getParams());
                                }
                            } else {
                                iterator.remove();
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }
        // For pending entries only trackable entries are handled, and route-level pending entries
        // stay untouched.
        for (Iterator<LastRouteTrackableStatus> iterator = pendingRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
            LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
            if (lastRouteTrackableStatus.getTrackableCode() != null) {
                if (String.valueOf(lastRouteTrackableStatus.getRouteScheduleId()).equals(routeSchedule.getId())) {
                    for (Trackable trackable : routeSchedule.getTrackables()) {
                        if (trackable.getId().equals(lastRouteTrackableStatus.getTrackableCode())) {
                            if (trackable.getStatus() != lastRouteTrackableStatus.getStatus()) {
                                trackable.setStatus(lastRouteTrackableStatus.getStatus());
                            } else {
                                iterator.remove();
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }
        if (hasChanges) {
            save();
        }
    }

    /**
     * Linear search over idsLoaded by string equality.
     */
    private boolean hasId(String id) {
        for (String validId : idsLoaded) {
            if (validId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers affect what save
     * writes.
     */
    public synchronized ArrayList<LastRouteTrackableStatus> getLastRouteTrackableStatuses() {
        return lastRouteTrackableStatuses;
    }

    public synchronized ArrayList<LastRouteTrackableStatus> getPendingRouteTrackableStatuses() {
        return pendingRouteTrackableStatuses;
    }

    /**
     * Moves every main-list entry for this schedule into the pending list, then returns a new list
     * of all pending entries for it. The move is not saved here and reaches the file only with the
     * next save.
     */
    public synchronized ArrayList<LastRouteTrackableStatus> getPendingRouteTrackableStatusesByRouteScheduleId(int routeScheduleId) {
        ArrayList<LastRouteTrackableStatus> pendingNotifications = new ArrayList<>();
        for (Iterator<LastRouteTrackableStatus> iterator = lastRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
            LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
            if (lastRouteTrackableStatus.getRouteScheduleId() == routeScheduleId) {
                pendingRouteTrackableStatuses.add(lastRouteTrackableStatus);
                iterator.remove();
            }
        }
        for (LastRouteTrackableStatus lastRouteTrackableStatus : pendingRouteTrackableStatuses) {
            if (lastRouteTrackableStatus.getRouteScheduleId() == routeScheduleId) {
                pendingNotifications.add(lastRouteTrackableStatus);
            }
        }
        return pendingNotifications;
    }

    /**
     * Removes all pending entries for this schedule, and saves even when none matched.
     */
    public synchronized void removePendingRouteTrackableStatusesByRouteScheduleId(int routeScheduleId) {
        for (Iterator<LastRouteTrackableStatus> iterator = pendingRouteTrackableStatuses.iterator(); iterator.hasNext(); ) {
            LastRouteTrackableStatus lastRouteTrackableStatus = iterator.next();
            if (lastRouteTrackableStatus.getRouteScheduleId() == routeScheduleId) {
                iterator.remove();
            }
        }
        save();
    }
}
