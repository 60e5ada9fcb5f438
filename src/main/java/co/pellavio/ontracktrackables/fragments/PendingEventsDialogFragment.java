/*
 * Shows a waiting dialog and, five seconds after the dialog is built, uploads the events still
 * pending for the selected route schedule, then reports the outcome to a listener supplied by the
 * caller. The timer thread calls callWS, which builds a JSON array from the stored pending
 * statuses and passes it to SendPendingEventsTask along with this fragment. The public onSuccess
 * and onFailure close the dialog and forward to the listener, and onSuccess also deletes the
 * pending statuses for that schedule. The listener lives only in a field, so the fragment must be
 * created through newInstance.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.LastRouteTrackableStatus;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.SendPendingEventsTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingEventsDialogFragment extends DialogFragment {

    /**
     * Set only by newInstance and not stored in the arguments bundle; onSuccess and onFailure both
     * dereference it.
     */
    private PendingEventsSentListener listener;

    /**
     * Created in onCreateDialog and cancelled in onDestroy, so the delayed upload is dropped if
     * the fragment is destroyed before it fires.
     */
    private Timer timer;

    public static PendingEventsDialogFragment newInstance (PendingEventsSentListener listener) {
        PendingEventsDialogFragment fragment = new PendingEventsDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (a rotation, a restored process): the listener was not
        // kept, so the dialog closes.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_pending_events, null);
        builder.setView(view);

        // The TimerTask runs on the Timer's own background thread, not the main thread, so callWS
        // and generateJSON run there as well.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callWS();
            }
        }, 5000); // 5 seconds after calling onCreateDialog
        return builder.create();
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    private void callWS () {
        // A null array means building the JSON failed and onFailure has already run, so nothing is
        // sent.
        JSONArray eventsJSON = generateJSON();
        if (eventsJSON != null) {
            // The whole array goes as one serialized string under the "events" parameter.
            new SendPendingEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-events/venting-events", "events", eventsJSON.toString());
        }
    }

    private JSONArray generateJSON () {
        try {
            JSONArray jsonArray = new JSONArray();
            // The selected route schedule's id is held as a string and parsed here; a non-numeric
            // id throws NumberFormatException, which the JSONException handler below does not
            // catch.
            List<LastRouteTrackableStatus> statuses = LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatusesByRouteScheduleId(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()));
            for (LastRouteTrackableStatus status: statuses) {
                JSONObject json = new JSONObject();
                // Reads params as key/value pairs from index 1 on: with five entries, i=1 puts
                // params[1] -> params[2] and i=3 puts params[3] -> params[4], giving one flat JSON
                // object per status.
                for (int i = 1; i < status.getParams().length; i += 2) {
                    json.put(status.getParams()[i], status.getParams()[i + 1]);
                }
                jsonArray.put(json);
            }
            return jsonArray;
        }
        catch (JSONException e) {
            // A JSON error is reported the same way as a failed send: the dialog closes and the
            // listener is told.
            onFailure();
            return null;
        }
    }

    public void onSuccess() {
        Dialogs.getInstance().dismissDialog(getActivity(), PendingEventsDialogFragment.this);
        // Pending statuses are removed only on success, so after a failed send they stay stored.
        LastRouteTrackableStatusManager.getInstance().removePendingRouteTrackableStatusesByRouteScheduleId(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()));
        listener.onSuccess();
    }

    public void onFailure () {
        Dialogs.getInstance().dismissDialog(getActivity(), PendingEventsDialogFragment.this);
        listener.onFailure();
    }

    public interface PendingEventsSentListener {

        void onSuccess();

        void onFailure();
    }
}
