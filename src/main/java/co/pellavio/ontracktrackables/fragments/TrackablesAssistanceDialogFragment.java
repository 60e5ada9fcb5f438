/*
 * Lists the selected route schedule's trackables in a filterable dialog, lets the user mark single
 * trackables by tapping rows, and then starts the route or closes. Every decision reads the route
 * type, organization permissions and flags from the OnTrackManager singleton. Status, preparing
 * and loading are changed directly on the Trackable objects the adapter shows, so a
 * notifyDataSetChanged after each change redraws the rows. A single mark waits 5000 ms through a
 * Handler kept on the trackable before its event is built. The start button sorts trackables into
 * two field lists and, after the user confirms, sends one batched event or, in training mode,
 * applies the statuses locally. While resumed, the fragment is registered with ApplicationManager
 * so event callbacks refresh the list, and the public trackable* methods set a status and clear
 * the loading flag.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.ScannerActivity;
import co.pellavio.ontracktrackables.adapters.TrackablesAssistanceAdapter;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.ShowableNotification;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.entities.TrackableAssistanceStatus;
import co.pellavio.ontracktrackables.listeners.OnTrackListener;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.TrackableAssistanceStatusManager;
import co.pellavio.ontracktrackables.tasks.SendEventTask;
import co.pellavio.ontracktrackables.tasks.SendMultipleEventsTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Timer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;

/**
 * Dialog that lists the selected route schedule's trackables so their assistance can be marked.
 */
public class TrackablesAssistanceDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, OnTrackListener {
    /**
     * Tag that onCreateDialog puts on the start button and onClick checks to recognise it; a click
     * on a view with a different tag does nothing.
     */
    private static final String START_ROUTE = "START_ROUTE";
    private ListView lvTrackables;
    private Timer checkTimer;
    /**
     * Built in onClick from the valid trackables with status 7. The confirm-dialog listener and
     * checkMultiEvent both read it, and checkMultiEvent clears it after use.
     */
    private ArrayList<Trackable> presentTrackables;
    /**
     * Built alongside presentTrackables from valid trackables that have status 5, or status 0
     * while available. Outside training mode its contents go out as one batched EV-TNV request.
     */
    private ArrayList<Trackable> notInVehicleTrackables;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_trackables_assistance, null);
        builder.setView(view);
        EditText etFilter = (EditText) view.findViewById(R.id.et_filter);
        etFilter.addTextChangedListener(this);
        // Statuses are restored before the adapter is created below, so the first rendering
        // already shows trackables stored as status 7.
        loadTrackableStatuses();

        lvTrackables = (ListView) view.findViewById(R.id.lv_trackables);
        // The adapter gets the route schedule's own trackable list, so status and flag changes
        // made on those objects elsewhere in this class appear after notifyDataSetChanged.
        lvTrackables.setAdapter(new TrackablesAssistanceAdapter(getActivity(), OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));
        lvTrackables.setOnItemClickListener(this);

        Button bStartRoute = (Button) view.findViewById(R.id.b_start_route);
        bStartRoute.setTag(START_ROUTE);
        bStartRoute.setOnClickListener(this);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ImageView ivQr = (ImageView) view.findViewById(R.id.iv_qr);
        ivQr.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            getActivity().startActivity(intent);
        });

        // Type 1 routes that have not started, with the PE-MP permission, get the present title
        // and the QR button. Type 0 routes get the morning title, no QR button and a close label.
        // Any other case keeps the layout defaults.
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1
                && OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MP")
                && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
            tvTitle.setText(getString(R.string.main_activity_trackables_assistance_present_title));
            ivQr.setVisibility(View.VISIBLE);
        } else if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
            tvTitle.setText(getString(R.string.main_activity_trackables_morning_assistance_title));
            ivQr.setVisibility(View.GONE);
            bStartRoute.setText(getString(R.string.close));
        }

        // Once the route has started the button only closes, which matches onClick: there a
        // started route only dismisses the dialog.
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
            bStartRoute.setText(getString(R.string.close));
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dim is set in onStart because the dialog and its window exist only after
        // onCreateDialog has returned; 0.6 darkens the screen behind the dialog.
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while resumed and cleared in onPause, so event callbacks
        // reach this dialog only in the foreground. The refresh below shows changes made while it
        // was paused.
        ApplicationManager.setDialogOnTrackListener(this);
        if (lvTrackables != null && lvTrackables.getAdapter() != null) {
            ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ApplicationManager.setDialogOnTrackListener(null);
    }

    @Override
    public void onClick(View v) {
        // Only the start button is wired to this listener, so getTag() is expected to be non-null
        // here.
        if (v.getTag().toString().equals(START_ROUTE)) {
            // The route can be started here only when its type is not 0 and it has not started. A
            // started route, or a type 0 route, falls through to the plain close in the else
            // branch.
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() != 0 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                // loading() blocks both starting and closing while any trackable still has a
                // pending or in-flight mark.
                if (!loading()) {
                    // Without PE-MP no assistance is collected, and the else branch starts the
                    // route at once.
                    if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MP")) {
                        presentTrackables = new ArrayList<>();
                        notInVehicleTrackables = new ArrayList<>();
                        // Example: valid trackables with statuses 7, 7, 0 (available), 5 and 0
                        // (not available) give two present and two not-in-vehicle entries. The
                        // unavailable one goes into neither list.
                        for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getValidTrackables()) {
                            if (trackable.getStatus() == 7) {
                                presentTrackables.add(trackable);
                            } else if ((trackable.getStatus() == 0 && trackable.isAvailable()) || trackable.getStatus() == 5) {
                                notInVehicleTrackables.add(trackable);
                            }
                        }

                        // With no present trackable the user only sees an informational dialog,
                        // and the route is not started.
                        if (!presentTrackables.isEmpty()) {
                            // The listener is set before the dialog is shown. Only buttonIndex 0
                            // (accept) acts; any other button leaves both lists and the route
                            // untouched.
                            Dialogs.getInstance().setListener(buttonIndex -> {
                                if (buttonIndex == 0) {
                                    if (!notInVehicleTrackables.isEmpty()) {
                                        String imei;
                                        // In emergency mode the phone's own IMEI is used instead
                                        // of the vehicle tracking device's IMEI.
                                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                            imei = DeviceManager.getInstance().getImei();
                                        } else {
                                            imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                                        }

                                        try {
                                            // Outside training mode, one batched request carries
                                            // every not-in-vehicle trackable under EV-TNV. In
                                            // training mode nothing is sent, and checkMultiEvent
                                            // applies the statuses and starts the route directly.
                                            if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                                String multiEventsData = JSONManager.getAbbreviationsForTrackables(notInVehicleTrackables, "EV-TNV", imei);
                                                new SendMultipleEventsTask(getActivity(), TrackablesAssistanceDialogFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-events/new-events", "events", multiEventsData);
                                            } else {
                                                checkMultiEvent();
                                                ((MainActivity) getActivity()).refreshTrackablesList();
                                            }
                                        } catch (JSONException e) {
                                            // A JSON failure is only printed, so the dialog stays
                                            // open and the route is not started.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // When every trackable is present, their statuses go back
                                        // from 7 to 0 before startRoute, as checkMultiEvent also
                                        // does for the present list.
                                        for (Trackable trackable : presentTrackables) {
                                            trackable.setStatus(0);
                                        }
                                        ((MainActivity) getActivity()).startRoute();
                                        getDialog().dismiss();
                                    }
                                }
                            });
                            // The message depends on whether any trackable is not in the vehicle.
                            // In that case the plural string gets presentTrackables.size() as both
                            // the quantity and the format argument, e.g. 2 for two present.
                            if (notInVehicleTrackables.isEmpty()) {
                                Dialogs.getInstance().showAcceptCancelDialog(getActivity(), getString(R.string.ontrack_says), getString(R.string.main_activity_multiple_trackables_all_present), getString(R.string.accept),
                                        getString(R.string.cancel), false);
                            } else {
                                Dialogs.getInstance().showAcceptCancelDialog(getActivity(), getString(R.string.ontrack_says), getResources().getQuantityString(R.plurals.main_activity_multiple_trackables_present, presentTrackables.size(), presentTrackables.size()),
                                        getString(R.string.accept), getString(R.string.cancel), false);
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says), getString(R.string.main_activity_multiple_trackables_none_present), getString(R.string.accept), false);
                        }
                    } else {
                        ((MainActivity) getActivity()).startRoute();
                        getDialog().dismiss();
                    }
                }
            } else {
                if (!loading()) {
                    getDialog().dismiss();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // When the organization uses QR marking, row taps do nothing at all.
        if (!OnTrackManager.getInstance().getSelectedOrganization().isQrMarking()) {
            final Trackable trackable = (Trackable) adapterView.getItemAtPosition(i);
            // The timestamp is taken at tap time, so date_generated reflects the tap even though
            // the event is built 5000 ms later.
            DateTime utc = DateTime.now().withZone(DateTimeZone.UTC);

            // Only rows whose not-in-vehicle icon is visible react, so the adapter's rendering
            // decides which trackables can be tapped.
            if (view.findViewById(R.id.iv_not_in_vehicle).getVisibility() == View.VISIBLE) {
                if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1
                        && OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MP")
                        && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                    // Taps on a trackable that is already preparing or loading are ignored, so one
                    // row cannot queue a second event.
                    if (!trackable.isPreparing() && !trackable.isLoading()) {
                        if (OnTrackManager.getInstance().getSelectedOrganization().isShowC19()) {
                            if (trackable.canBoard()) {
                                // The health second check is required only when health data
                                // exists, its second check is not yet filled and temperature is
                                // enabled. A failed check sets canBoard false, so later taps show
                                // the denied message instead.
                                if (trackable.getHealth() != null && !trackable.getHealth().isSecondCheckFilled() && OnTrackManager.getInstance().getSelectedOrganization().isTemperatureEnabled()) {
                                    Dialogs.getInstance().showHealthSecondCheck(getActivity(), trackable, success -> {
                                        if (success) {
                                            trackablePresentAction(trackable, utc);
                                        } else {
                                            trackable.setCanBoard(false);
                                        }
                                    });
                                } else {
                                    trackablePresentAction(trackable, utc);
                                }
                            } else {
                                Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says), getString(R.string.second_check_bottom_msg_denied), getString(R.string.accept), false);
                            }
                        } else {
                            trackablePresentAction(trackable, utc);
                        }
                    }
                } else {
                    // This is the same guard, here for routes that have started, are not type 1,
                    // or lack PE-MP.
                    if (!trackable.isPreparing() && !trackable.isLoading()) {
                        trackable.setPreparing(true);
                        trackable.setPositive(true);
                        ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
                        Handler handler = new Handler();
                        // Delayed so the pending mark can still be cancelled before the event is sent
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // If preparing was cleared during the delay the runnable does
                                // nothing, which is how a pending mark is dropped.
                                if (trackable.isPreparing()) {
                                    trackable.setPreparing(false);

                                    String imei;
                                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                        imei = DeviceManager.getInstance().getImei();
                                    } else {
                                        imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                                    }

                                    // Preparing turns into loading. This keeps loading() true
                                    // until a callback such as trackableNotInVehicle clears it.
                                    trackable.setLoading(true);
                                    ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();

                                    // The task is always created with EV-TNV. The abbreviation
                                    // actually placed in the parameters depends on the route type
                                    // and status below.
                                    SendEventTask sendEventTask = new SendEventTask(getActivity(), TrackablesAssistanceDialogFragment.this, "EV-TNV", trackable, true);
                                    // For type 1, status 0 sends EV-TNV and any other status sends
                                    // EV-EC. For other types, status 6 sends EV-EC and anything
                                    // else sends EV-TLV.
                                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1) {
                                        if (trackable.getStatus() == 0) {
                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-TNV",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "code", trackable.getId(),
                                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                                    "id_device", imei,
                                                    "date_generated", Convertions.parseDateFormat(utc));
                                        } else {
                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-EC",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "code", trackable.getId(),
                                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                                    "id_device", imei,
                                                    "date_generated", Convertions.parseDateFormat(utc));
                                        }
                                    } else {
                                        if (trackable.getStatus() != 6) {
                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-TLV",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "code", trackable.getId(),
                                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                                    "id_device", imei,
                                                    "date_generated", Convertions.parseDateFormat(utc));
                                        } else {
                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-EC",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "code", trackable.getId(),
                                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                                    "id_device", imei,
                                                    "date_generated", Convertions.parseDateFormat(utc));
                                        }
                                    }
                                }
                            }
                        };

                        // The handler and runnable are kept on the trackable so they stay
                        // reachable after this method returns; 5000 ms is the window before the
                        // runnable fires.
                        trackable.setHandler(handler);
                        trackable.setRunnable(runnable);
                        handler.postDelayed(runnable, 5000);
                    }
                }
            }
        }
    }

    @Override
    public void onNewNovelty(Novelty novelty) {

    }

    @Override
    public void onNoveltyUpdated(Novelty novelty) {

    }

    @Override
    public void onNoveltyDeleted(int noveltyId) {

    }

    @Override
    public void newNovelty() {

    }

    @Override
    public void onNewEvent(int routeScheduleId, String trackableCode, int status) {
        // The refresh is posted with runOnUiThread because adapter changes must run on the main
        // thread. The id, code and status arguments are not used; the whole list is redrawn from
        // the shared trackable objects.
        getActivity().runOnUiThread(() -> {
            ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
        });
    }

    /**
     * Sets status 5 and clears loading, which lifts the loading() guard on the start and close
     * actions. The two methods below do the same with statuses 7 and 6.
     */
    public void trackableNotInVehicle(Trackable trackable) {
        trackable.setStatus(5);
        trackable.setLoading(false);
        ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
    }

    public void trackableInVehicle(Trackable trackable) {
        trackable.setStatus(7);
        trackable.setLoading(false);
        ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
    }

    public void trackableNotInVehicleMorning(Trackable trackable) {
        trackable.setStatus(6);
        trackable.setLoading(false);
        ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Only redraws the list; the trackable's status and flags are left as they are.
     */
    public void trackableEventCanceled(Trackable trackable) {
        ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Scans every trackable of the route schedule, not only the rows left by the filter, and
     * returns true at the first one that is preparing or loading. An empty list gives false.
     */
    public boolean loading() {
        for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
            if (trackable.isPreparing() || trackable.isLoading()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The null check makes a call before onClick has built the lists do nothing. Otherwise present
     * trackables go to status 0 and not-in-vehicle ones to 5, both lists are cleared, the route
     * starts and the dialog closes.
     */
    public void checkMultiEvent() {
        if (presentTrackables != null && notInVehicleTrackables != null) {
            for (Trackable trackable : presentTrackables) {
                trackable.setStatus(0);
            }
            for (Trackable trackable : notInVehicleTrackables) {
                trackable.setStatus(5);
            }

            presentTrackables.clear();
            notInVehicleTrackables.clear();

            ((MainActivity) getActivity()).startRoute();
            getDialog().dismiss();
        }
    }

    @Override
    public void showNotificationMessage(ShowableNotification notificationMessage) {

    }

    @Override
    public void updateSpeed(double speed) {

    }

    @Override
    public void locationChanged(LatLng latLng, int bearing) {

    }

    @Override
    public void speak(String message) {

    }

    @Override
    public void startMapActivity() {

    }

    @Override
    public void stopMapActivity() {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Filtering is handed to the adapter's filter with the full current text on each change.
        // Nothing happens until the list, its adapter and the filter exist.
        if (lvTrackables != null && lvTrackables.getAdapter() != null && ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).getFilter() != null) {
            ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).getFilter().filter(charSequence);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Keeps local statuses across a refresh. Each incoming trackable whose id matches one in the
     * current adapter takes that stored status: adapter id A at 7 and incoming A at 0 gives A at
     * 7. Unmatched incoming trackables keep their own status, and the nested loops make one
     * comparison per pair.
     */
    public void updateTrackables(ArrayList<Trackable> updatedTrackables) {
        ArrayList<Trackable> adapterTrackables = ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).getTrackables();

        for (Trackable trackable : updatedTrackables) {
            for (Trackable storedTrackable : adapterTrackables) {
                if (trackable.getId().equals(storedTrackable.getId())) {
                    trackable.setStatus(storedTrackable.getStatus());
                }
            }
        }

        // A new adapter replaces the old one rather than updating it in place.
        lvTrackables.setAdapter(new TrackablesAssistanceAdapter(getActivity(), updatedTrackables));
    }

    /**
     * Marks one trackable present. When the organization's notify setting is 0, the status toggles
     * between 7 and 0, and the store keeps it so loadTrackableStatuses can restore it; a second
     * tap on a status 7 trackable undoes the mark. Otherwise the same 5000 ms delayed path as
     * onItemClick is used, with EV-TIV for status 0 and EV-EC for any other status.
     */
    private void trackablePresentAction(Trackable trackable, DateTime utc) {
        if (OnTrackManager.getInstance().getSelectedOrganization().getNotifyTrackablesInVehicle() == 0) {
            // Presence is only kept locally, no event is sent
            if (trackable.getStatus() == 7) {
                trackable.setStatus(0);
                // The route schedule id is parsed as an int. A non-numeric id throws
                // NumberFormatException here, on save below and in loadTrackableStatuses.
                TrackableAssistanceStatusManager.getInstance().removeTrackableAssistanceStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId());
            } else {
                trackable.setStatus(7);
                TrackableAssistanceStatusManager.getInstance().saveTrackableAssistanceStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId());
            }
            ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
        } else {
            trackable.setPreparing(true);
            trackable.setPositive(true);
            ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (trackable.isPreparing()) {
                        trackable.setPreparing(false);

                        String imei;
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                            imei = DeviceManager.getInstance().getImei();
                        } else {
                            imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                        }

                        trackable.setLoading(true);
                        ((TrackablesAssistanceAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();

                        // As in onItemClick, the task is created with EV-TIV, while the parameters
                        // below pick EV-TIV or EV-EC by the current status.
                        SendEventTask sendEventTask = new SendEventTask(getActivity(), TrackablesAssistanceDialogFragment.this, "EV-TIV", trackable, true);
                        if (trackable.getStatus() == 0) {
                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                    "abbreviation", "EV-TIV",
                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                    "code", trackable.getId(),
                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                    "id_device", imei,
                                    "date_generated", Convertions.parseDateFormat(utc));
                        } else {
                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                    "abbreviation", "EV-EC",
                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                    "code", trackable.getId(),
                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                    "id_device", imei,
                                    "date_generated", Convertions.parseDateFormat(utc));
                        }
                    }
                }
            };

            trackable.setHandler(handler);
            trackable.setRunnable(runnable);
            handler.postDelayed(runnable, 5000);
        }
    }

    /**
     * Restores statuses only for type 1 routes. Every trackable whose code has a stored entry for
     * this route schedule id is set to 7. Entries for other schedules are skipped, and an empty
     * store leaves all statuses unchanged.
     */
    private void loadTrackableStatuses() {
        RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();
        if (routeSchedule.getRoute().getType() == 1) {
            for (Trackable trackable : routeSchedule.getTrackables()) {
                for (TrackableAssistanceStatus status : TrackableAssistanceStatusManager.getInstance().getTrackableAssistanceStatuses()) {
                    if (Integer.parseInt(routeSchedule.getId()) == status.getRouteScheduleId() && trackable.getId().equals(status.getTrackableCode())) {
                        if (trackable.getStatus() != 7) {
                            trackable.setStatus(7);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void healthFormFilled(String trackableCode, int risk) {

    }
}
