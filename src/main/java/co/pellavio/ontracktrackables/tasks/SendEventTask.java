/*
 * Sends one event to the web service on its own thread and keeps retrying until the result counts
 * as done. On a first try it first applies the expected outcome to the UI. A caller builds the
 * task and calls setParams, which stores the request arguments, runs fakeSuccess when firstTry is
 * set, and starts the thread. run then loops over doInBackground and onPostExecute. fakeSuccess
 * picks a UI callback from the abbreviation, the trackable's status and the type of context.
 * onPostExecute uses the response code to decide whether to stop, and either removes or updates
 * the status kept by LastRouteTrackableStatusManager.
 */
package co.pellavio.ontracktrackables.tasks;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.activities.ExtraPassengersActivity;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.ScannerActivity;
import co.pellavio.ontracktrackables.entities.Event;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.fragments.TrackablesAssistanceDialogFragment;
import co.pellavio.ontracktrackables.managers.FirebaseFirestoreManager;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Convertions;

import org.joda.time.DateTime;

/**
 * Extends Thread directly, so each instance runs one send loop. All fields are set before start()
 * in setParams, and Thread.start guarantees that the new thread sees those writes.
 */
public class SendEventTask extends Thread {
    private Context context;
    private String abbreviation;
    private Trackable trackable;
    /**
     * Only the five-argument constructor sets this; otherwise it is null. fakeSuccess casts it
     * without a null check for EV-TNV, EV-TIV and EV-TLV, so those events need that constructor.
     */
    private DialogFragment dialogFragment;
    /**
     * Passed unchanged to WebServicesManager.executeTask and to the UI callbacks. onPostExecute
     * reads params[4] as a route schedule id, so at least five entries are expected.
     */
    private String[] params;
    /**
     * Decides in setParams whether fakeSuccess runs before the first request. It is false from
     * then on.
     */
    private boolean firstTry;

    /**
     * For callers with no dialog fragment; dialogFragment stays null.
     */
    public SendEventTask(Context context, String abbreviation, Trackable trackable, boolean isFirstTry) {
        this.context = context;
        this.abbreviation = abbreviation;
        this.trackable = trackable;
        this.firstTry = isFirstTry;
    }

    /**
     * Takes the dialog that fakeSuccess updates alongside MainActivity for the EV-TNV, EV-TIV,
     * EV-TLV and EV-EC callbacks.
     */
    public SendEventTask(Context context,
                         DialogFragment dialogFragment,
                         String abbreviation,
                         Trackable trackable,
                         boolean isFirstTry) {
        this.context = context;
        this.dialogFragment = dialogFragment;
        this.abbreviation = abbreviation;
        this.trackable = trackable;
        this.firstTry = isFirstTry;
    }

    /**
     * This starts the thread, so it may be called only once per instance; a second Thread.start
     * throws IllegalThreadStateException. params go unchanged to the web service and to the UI
     * callbacks. The optimistic UI update of a first try runs here, before the thread starts, so
     * the status it stores exists before the answer (or the server's echo) arrives. Retries do
     * not repeat it.
     */
    public void setParams(String... params) {
        this.params = params;
        if(firstTry) {
            fakeSuccess();
        }
        // Cleared right after the optimistic update, so the flag reads false once that update has
        // run.
        firstTry = false;
        start();
    }

    /**
     * Repeats the send until onPostExecute returns true. An exception from either step is printed
     * and counts as a failure. Nothing else ends the loop, and an interrupt only cuts the current
     * sleep short.
     */
    public void run(){
        boolean success = false;
        int count = 0;
        do {
            try {
                success = onPostExecute(doInBackground());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Wait a little longer after every failed attempt
                if(!success) {
                    // count grows by 8 per failure, so the waits are 5000 × 8 = 40 s, then 80 s,
                    // then 120 s and so on. The wait rises linearly with no upper bound.
                    count += 8;
                    try {
                        sleep(5000 * count);
                    } catch (InterruptedException e) { }
                }
            }
        } while(!success);
    }

    /**
     * Returns null in training mode without contacting the server. onPostExecute checks training
     * mode before it looks at the result, so that null is treated as success, not as a network
     * error.
     */
    protected Pair<Integer, String> doInBackground() {
        // Logs the kind of event: trackable events carry a trackable, route events do not.
        System.out.println("YAY trying " + (trackable == null ? "route" : "trackable"));
        return OnTrackManager.getInstance().isTrainingModeEnabled() ? null :
                WebServicesManager.executeTask(null, true, "POST", params);
    }

    /**
     * context must be an Activity. Called on the UI thread (by setParams), the UI work runs at
     * once, before the request.
     */
    private void fakeSuccess() {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts from the requested abbreviation. The checks below may replace it with
                // EV-EC or EV-TLV, based on the trackable's current status, before a callback is
                // chosen.
                String currentAbbreviation = SendEventTask.this.abbreviation;
                if(SendEventTask.this.trackable != null) {
                    // For EV-TP, EV-TD, EV-TNP, EV-TND and EV-TIV, any non-zero status turns the
                    // event into EV-EC. For example, EV-TD with status 1 becomes EV-EC, while
                    // status 0 keeps EV-TD.
                    if (SendEventTask.this.abbreviation.equals("EV-TP")) {
                        if(SendEventTask.this.trackable.getStatus() != 0) {
                            currentAbbreviation = "EV-EC";
                        }
                    } else if (SendEventTask.this.abbreviation.equals("EV-TD")) {
                        if(SendEventTask.this.trackable.getStatus() != 0) {
                            currentAbbreviation = "EV-EC";
                        }
                    } else if (SendEventTask.this.abbreviation.equals("EV-TNP")) {
                        if(SendEventTask.this.trackable.getStatus() != 0) {
                            currentAbbreviation = "EV-EC";
                        }
                    } else if (SendEventTask.this.abbreviation.equals("EV-TND")) {
                        if (SendEventTask.this.trackable.getStatus() != 0) {
                            currentAbbreviation = "EV-EC";
                        }
                    } else if (SendEventTask.this.abbreviation.equals("EV-TNV")) {
                        // For EV-TNV, status 0 keeps EV-TNV, status 5 or 6 gives EV-EC, and any
                        // other status, such as 2, gives EV-TLV.
                        if(SendEventTask.this.trackable.getStatus() == 0) {
                            if(SendEventTask.this.trackable.getStatus() != 0) {
                                currentAbbreviation = "EV-EC";
                            }
                        } else if(SendEventTask.this.trackable.getStatus() == 5) {
                            currentAbbreviation = "EV-EC";
                        } else if(SendEventTask.this.trackable.getStatus() != 6) {
                            currentAbbreviation = "EV-TLV";
                        } else {
                            currentAbbreviation = "EV-EC";
                        }
                    } else if (SendEventTask.this.abbreviation.equals("EV-TIV")) {
                        if(SendEventTask.this.trackable.getStatus() != 0) {
                            currentAbbreviation = "EV-EC";
                        }
                    }
                }

                // The route events EV-RS and EV-RF reach MainActivity with params only. Trackable
                // events also pass the trackable.
                if(SendEventTask.this.context instanceof MainActivity) {
                    if (currentAbbreviation.equals("EV-RS")) {
                        ((MainActivity)SendEventTask.this.context).routeStarted(params);
                    } else if(currentAbbreviation.equals("EV-RF")) {
                        ((MainActivity)SendEventTask.this.context).routeEnded(params);
                    } else if (currentAbbreviation.equals("EV-TP")) {
                        ((MainActivity)SendEventTask.this.context).trackablePickedUp(SendEventTask.this.trackable, params);
                    } else if (currentAbbreviation.equals("EV-TD")) {
                        ((MainActivity)SendEventTask.this.context).trackableDelivered(SendEventTask.this.trackable, params);
                    } else if (currentAbbreviation.equals("EV-TNP")) {
                        ((MainActivity)SendEventTask.this.context).trackableNotPickedUp(SendEventTask.this.trackable, params);
                    } else if (currentAbbreviation.equals("EV-TND")) {
                        ((MainActivity)SendEventTask.this.context).trackableNotDelivered(SendEventTask.this.trackable, params);
                    } else if (currentAbbreviation.equals("EV-TNV")) {
                        ((TrackablesAssistanceDialogFragment) SendEventTask.this.dialogFragment).trackableNotInVehicle(trackable);
                        ((MainActivity)SendEventTask.this.context).trackableNotInVehicle(trackable, params);
                    } else if (currentAbbreviation.equals("EV-TIV")) {
                        ((TrackablesAssistanceDialogFragment) SendEventTask.this.dialogFragment).trackableInVehicle(trackable);
                        ((MainActivity)SendEventTask.this.context).trackableInVehicle(trackable, params);
                    } else if (currentAbbreviation.equals("EV-TLV")) {
                        ((TrackablesAssistanceDialogFragment) SendEventTask.this.dialogFragment).trackableNotInVehicleMorning(trackable);
                        ((MainActivity)SendEventTask.this.context).trackableNotInVehicleMorning(trackable, params);
                    } else if (currentAbbreviation.equals("EV-EC")) {
                        // EV-EC resets the trackable: status 6 goes back to 1 and any other status
                        // goes to 0. Loading is cleared before the dialog (when present) and
                        // MainActivity are told.
                        if(SendEventTask.this.trackable.getStatus() == 6) {
                            SendEventTask.this.trackable.setStatus(1);
                        } else {
                            SendEventTask.this.trackable.setStatus(0);
                        }
                        SendEventTask.this.trackable.setLoading(false);
                        if(SendEventTask.this.dialogFragment != null) {
                            ((TrackablesAssistanceDialogFragment) SendEventTask.this.dialogFragment).trackableEventCanceled(trackable);
                        }
                        ((MainActivity)SendEventTask.this.context).trackableEventCanceled(trackable, params);
                    }
                } else if(SendEventTask.this.context instanceof ExtraPassengersActivity) {
                    // In ExtraPassengersActivity the abbreviation is ignored: the event is handled
                    // like EV-TP and the trackable always ends at status 1.
                    if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                        // Stop number 1000 never gets a stop hour. Any other stop gets the current
                        // time only when hasPreviousTrackableMarkedAtStop returns false for it.
                        if(trackable.getStopNumber() != 1000 &&
                                !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackable.getStopNumber())) {
                            FirebaseFirestoreManager.getInstance()
                                    .addStopHour(trackable.getStopNumber(),
                                            trackable.getStopLatitude(),
                                            trackable.getStopLongitude(),
                                            Convertions.parseDateFormat(DateTime.now()));
                        }
                        // Stores status 1 for this trackable under the selected route schedule's
                        // id, which must parse as an int. onPostExecute calls
                        // removeRouteTrackableStatus for these params after a 201.
                        LastRouteTrackableStatusManager.getInstance()
                                .saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().
                                        getSelectedRouteSchedule().getId()), trackable.getId(), 1, params);
                    } else {
                        // Training mode sends nothing, so an EV-TP event with zero coordinates
                        // goes straight into the selected schedule's incidents instead.
                        Event fakeEvent = new Event(
                                "EV-TP",
                                DateTime.now(),
                                0.0,
                                0.0,
                                OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TP").getImageURL(),
                                trackable.getId(),
                                trackable.getName());
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(fakeEvent);
                    }
                    trackable.setStatus(1);
                } else if(SendEventTask.this.context instanceof ScannerActivity) {
                    // ScannerActivity acts only on EV-TP (status 1) and EV-TD (status 2). A
                    // non-zero status has already turned those into EV-EC, so only trackables at
                    // status 0 get here, and any other abbreviation does nothing.
                    if (currentAbbreviation.equals("EV-TP")) {
                        trackable.setStatus(1);
                        ((ScannerActivity)SendEventTask.this.context).trackablePickedUp(trackable);
                    } else if (currentAbbreviation.equals("EV-TD")) {
                        trackable.setStatus(2);
                        ((ScannerActivity)SendEventTask.this.context).trackableDelivered(trackable);
                    }
                }
            }
        });
    }

    /**
     * Returns true to stop the retry loop in three cases: training mode, a 201, and a 401 after
     * invalidating the session. Any other code, or a null result, is recorded through
     * updateErrorCodeAndCount and returns false, so run tries again.
     */
    protected boolean onPostExecute(Pair<Integer, String> result) {
        if(OnTrackManager.getInstance().isTrainingModeEnabled()) {
            return true;
        } else if(result != null) {
            int responseCode = result.first;
            if(responseCode == 201) {
                if(trackable != null) {
                    // params[4] is looked up as a route schedule id. The stored status is removed
                    // only while that schedule is still known.
                    if (OnTrackManager.getInstance().getRouteScheduleById(params[4]) != null) {
                        LastRouteTrackableStatusManager.getInstance().removeRouteTrackableStatus(params);
                    }
                } else if (OnTrackManager.getInstance().getRouteScheduleById(params[4]) != null) {
                    LastRouteTrackableStatusManager.getInstance().removeRouteTrackableStatus(params);
                }
                return true;
            } else if(responseCode == 401) {
                OnTrackManager.getInstance().invalidSession(context);
                return true;
            } else {
                // The code is stored as text, so 500 becomes "500". A null result is stored as
                // "Network exception".
                LastRouteTrackableStatusManager.getInstance().updateErrorCodeAndCount(params,
                        String.valueOf(responseCode));
                return false;
            }
        } else {
            LastRouteTrackableStatusManager.getInstance().updateErrorCodeAndCount(params, "Network exception");
            return false;
        }
    }
}
