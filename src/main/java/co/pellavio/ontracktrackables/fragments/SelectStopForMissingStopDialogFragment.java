/*
 * Second step of a missing-stop request: given the trackables chosen in the earlier dialog, lets
 * the user mark at most one of the map's stops and then sends a stop request with the current
 * location. onItemClick keeps a single marked stop by toggling flags on the Stop objects. The Next
 * handler sends the route id, the trackable codes and, when a stop is marked, its id through
 * CreateStopRequestTask, which is also given this fragment. requestSent clears every selection
 * flag and closes the dialog; the training-mode branch calls it directly with no request sent, and
 * Cancel clears the same flags.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.StopsAdapter;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.CreateStopRequestTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

import org.json.JSONException;

public class SelectStopForMissingStopDialogFragment extends DialogFragment implements ListView.OnItemClickListener, Button.OnClickListener {

    /**
     * Tags set on the two buttons so that the single onClick can tell them apart.
     */
    private static final String NEXT = "NEXT";
    private static final String CANCEL = "CANCEL";

    /**
     * Passed in by newInstance and not stored in the arguments; their selection flags are cleared
     * on send and on cancel.
     */
    private ArrayList<Trackable> trackables;
    private ListView lvStops;

    /**
     * The one stop currently marked, or null; onItemClick keeps this field and the stop's flag in
     * step.
     */
    private Stop selectedStop;

    public static SelectStopForMissingStopDialogFragment newInstance(ArrayList<Trackable> trackables) {
        SelectStopForMissingStopDialogFragment dialogFragment = new SelectStopForMissingStopDialogFragment();
        dialogFragment.trackables = trackables;

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (a rotation, a restored process): the chosen passengers were not
        // kept, so the dialog closes.
        if (trackables == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_select_stop_for_missing_stop, null);
        builder.setView(view);

        lvStops = view.findViewById(R.id.lv_stops);
        lvStops.setOnItemClickListener(this);
        // Lists the stops that OnTrackManager holds for the map; the adapter shows the selection
        // flags each time the list is redrawn.
        lvStops.setAdapter(new StopsAdapter(getActivity(), OnTrackManager.getInstance().getMapStops()));

        Button bNext = view.findViewById(R.id.b_next);
        bNext.setTag(NEXT);
        bNext.setOnClickListener(this);

        Button bCancel = view.findViewById(R.id.b_cancel);
        bCancel.setTag(CANCEL);
        bCancel.setOnClickListener(this);

        return builder.create();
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Stop stop = (Stop) parent.getItemAtPosition(position);
        // Tapping the marked stop unmarks it, and tapping another stop marks that one and unmarks
        // the previous one. For example, tapping A and then B clears A and makes B selectedStop,
        // and tapping B again leaves no stop selected.
        if (stop.isSelectedForMissingStop()) {
            stop.setSelectedForMissingStop(false);
            selectedStop = null;
        }
        else {
            stop.setSelectedForMissingStop(true);
            if (selectedStop != null) selectedStop.setSelectedForMissingStop(false);
            selectedStop = stop;
        }
        ((StopsAdapter) lvStops.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Clears the stop flag and the flags on every trackable, then closes the dialog; the training
     * branch of onClick calls it directly.
     */
    public void requestSent () {
        if (selectedStop != null) selectedStop.setSelectedForMissingStop(false);
        for (Trackable trackable: trackables) trackable.setSelectedForMissingStop(false);
        getDialog().dismiss();
    }

    @Override
    public void onClick(View v) {
        // Each button carries one of the two tag strings set in onCreateDialog.
        String tag = v.getTag().toString();

        if (tag.equals(NEXT)) {
            // Outside training mode a real request is sent; in training mode nothing is sent and
            // the success path runs at once.
            if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                // The current location must be available; without it nothing is sent and the
                // dialog stays open, so Next can be pressed again.
                Location location = OnTrackManager.getInstance().getLocation();
                if (location == null) return;

                CreateStopRequestTask createStopRequestTask = new CreateStopRequestTask(getActivity(), this);
                try {
                    // When a stop is marked its id goes as fk_next_bus_stop; otherwise the same
                    // request is sent without that field.
                    if (selectedStop != null) {
                        createStopRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/stop-request",
                                "latitude", String.valueOf(location.getLatitude()),
                                "longitude", String.valueOf(location.getLongitude()),
                                "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()),
                                "codes", JSONManager.getTrackableCodes(trackables),
                                "fk_next_bus_stop", String.valueOf(selectedStop.getId()));
                    }
                    else {
                        createStopRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/stop-request",
                                "latitude", String.valueOf(location.getLatitude()),
                                "longitude", String.valueOf(location.getLongitude()),
                                "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()),
                                "codes", JSONManager.getTrackableCodes(trackables));
                    }
                }
                catch (JSONException e) {
                    // Encoding the trackable codes failed, so an error dialog is shown and this
                    // dialog stays open with its selections intact.
                    Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ws_json_error_title),
                            getString(R.string.ws_json_error_message), getString(R.string.accept), false);

                }
            }
            else {
                // Clears the selections and closes this dialog, then reports the request as sent.
                requestSent();
                Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says),
                        getString(R.string.map_activity_request_sent), getString(R.string.accept), false);
            }
        }
        else if (tag.equals(CANCEL)) {
            // Cancel clears the same flags as requestSent, so no stop or trackable stays marked
            // once the dialog closes.
            if (selectedStop != null) selectedStop.setSelectedForMissingStop(false);
            for (Trackable trackable: trackables) trackable.setSelectedForMissingStop(false);
            getDialog().dismiss();
        }
    }
}
