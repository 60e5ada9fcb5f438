/*
 * Lets the user register an extra passenger on the selected route schedule, either by typing a
 * name and person id or by first pulling a passenger's details in through a code search or a
 * trackables list. onClick dispatches on the tag that onCreateDialog gives each button.
 * updateInformation stores the search result, and whether idOrganization and code are still null
 * decides which create branch runs. Outside training mode the record is sent through
 * CreateExtraPassengerTask. In training mode it is appended to the route held by OnTrackManager,
 * and the hosting ExtraPassengersActivity is told to reload its list.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ExtraPassengersActivity;
import co.pellavio.ontracktrackables.entities.ExtraPassenger;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.CreateExtraPassengerTask;
import co.pellavio.ontracktrackables.tasks.GetTrackableTask;
import co.pellavio.ontracktrackables.tasks.SendEventTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CreateExtraPassengerDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Button tags: onClick compares the tapped view's tag string against these three, so every
     * clickable view in the form must carry one of them.
     */
    private static final String SEARCH_PASSENGER = "SEARCH_PASSENGER";
    private static final String CREATE_EXTRA_PASSENGER = "CREATE_EXTRA_PASSENGER";
    private static final String SEARCH_TRACKABLES = "SEARCH_TRACKABLES";

    private EditText etCode;
    private EditText etFullName;
    private EditText etId;
    private EditText etComments;

    /**
     * Set only by updateInformation. While idOrganization and code stay null, onClick treats the
     * entry as manual and requires a typed person id.
     */
    private String fullName;
    private String idOrganization;
    private String code;
    /**
     * Trackable from the last search, possibly null. In training mode it is added to the
     * schedule's trackables when a search-based passenger is created.
     */
    private Trackable trackable;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_fragment_create_extra_passenger, null);

        builder.setView(v);

        etCode = (EditText) v.findViewById(R.id.et_code);
        // The code search sends the typed code to the trackable lookup, while the trackables
        // button hands this fragment to Dialogs.showTrackablesOfOrganizationDialog.
        Button bSearchCode = (Button) v.findViewById(R.id.b_search_code);
        bSearchCode.setTag(SEARCH_PASSENGER);
        bSearchCode.setOnClickListener(this);

        Button bSearchTrackables = (Button) v.findViewById(R.id.b_search_trackables);
        bSearchTrackables.setTag(SEARCH_TRACKABLES);
        bSearchTrackables.setOnClickListener(this);

        etFullName = (EditText) v.findViewById(R.id.et_full_name);
        etId = (EditText) v.findViewById(R.id.et_id);
        etComments = (EditText) v.findViewById(R.id.et_comments);

        Button bAdd = (Button) v.findViewById(R.id.b_add_extra_passenger);
        bAdd.setTag(CREATE_EXTRA_PASSENGER);
        bAdd.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims the activity behind the dialog to 60 percent. This is done in onStart because the
        // dialog window only exists after onCreateDialog has returned.
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = 0.6f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Fills the form from a looked-up passenger: the name goes to etFullName, and the code
     * parameter, not idOrganization, is shown in etId. Storing a non-null idOrganization or code
     * moves creation to the search-based branches, and the stored fullName is later compared with
     * the possibly edited name field.
     */
    public void updateInformation(String fullName, String idOrganization, String code, Trackable trackable) {
        etFullName.setText(fullName);
        etId.setText(code);

        this.fullName = fullName;
        this.idOrganization = idOrganization;
        this.code = code;
        this.trackable = trackable;
    }

    @Override
    public void onClick(View v) {
        // Each of the three buttons got a tag in onCreateDialog, so getTag() is non-null for them.
        String tag = v.getTag().toString();

        if (tag.equals(SEARCH_PASSENGER)) {
            // An empty code stops the lookup and marks the field. Otherwise the request carries
            // the selected organization's id and the typed code.
            if (!(etCode.getText().toString().equals(""))) {

                new GetTrackableTask(getActivity(), CreateExtraPassengerDialogFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/trackable/get-trackable-info", "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(), "code", etCode.getText().toString());
            } else
                etCode.setError(getString(R.string.blank_field));
        } else if (tag.equals(CREATE_EXTRA_PASSENGER)) {
            // A full name is required on every create path. The nested checks then choose between
            // manual entry, an unchanged search result and a search result whose name was edited.
            if (!(etFullName.getText().toString().equals(""))) {
                // Built before the branching so all three online paths share it. It is executed
                // only when training mode is off.
                CreateExtraPassengerTask createExtraPassengerTask = new CreateExtraPassengerTask(getActivity(), CreateExtraPassengerDialogFragment.this, trackable);

                // CREATE MANUAL EXTRA PASSENGER IF FIELD ID OF PASSENGER IS NOT EMPTY
                if (idOrganization == null && code == null) {
                    if (!(etId.getText().toString().equals(""))) {
                        // Online, the server gets the name, comments, route id and the typed
                        // person id. In training mode nothing is sent and the passenger exists
                        // only in the in-memory route.
                        if (!OnTrackManager.getInstance().isTrainingModeEnabled())
                            createExtraPassengerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/extra-passenger/create-extra-passenger", "full_name", etFullName.getText().toString(), "comments", etComments.getText().toString(), "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()), "person_id", etId.getText().toString());
                        else {
                            ExtraPassenger extraPassenger = new ExtraPassenger(0, etFullName.getText().toString(), "0", etComments.getText().toString(), DateTime.now());

                            // Copies the route's current list into a new one, treating null as
                            // empty, then appends and sets it back. For example, a route holding 2
                            // passengers ends up with a new list of 3.
                            ArrayList<ExtraPassenger> extraPassengers = new ArrayList<ExtraPassenger>();
                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers() != null)
                                extraPassengers.addAll(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers());
                            extraPassengers.add(extraPassenger);

                            OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().setExtraPassengers(extraPassengers);

                            // Dismisses first, then asks the host to reload. The cast requires
                            // this dialog to be shown from ExtraPassengersActivity.
                            dismiss();
                            ((ExtraPassengersActivity) getActivity()).getExtraPassengers();
                        }
                    } else {
                        etId.setError(getString(R.string.blank_field));
                    }
                } else if (fullName.equals(etFullName.getText().toString())) {
                    // Name unchanged since the search: the request identifies the person by
                    // id_organization and code instead of a typed person id.
                    if (!OnTrackManager.getInstance().isTrainingModeEnabled())
                        createExtraPassengerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/extra-passenger/create-extra-passenger", "full_name", etFullName.getText().toString(), "comments", etComments.getText().toString(), "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()), "id_organization", idOrganization, "code", code);
                    else {
                        ExtraPassenger extraPassenger = new ExtraPassenger(0, etFullName.getText().toString(), "0", etComments.getText().toString(), DateTime.now());

                        ArrayList<ExtraPassenger> extraPassengers = new ArrayList<ExtraPassenger>();
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers() != null)
                            extraPassengers.addAll(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers());
                        extraPassengers.add(extraPassenger);

                        OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().setExtraPassengers(extraPassengers);

                        dismiss();

                        // Only search-based entries can carry a trackable. When one is present it
                        // joins the schedule's trackables, which the manual branch above never
                        // does.
                        if (trackable != null) {
                            OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().add(trackable);

                            // The EV-TP event is built only for route type 0 when the organization
                            // does not have isShowC19 set. The edited-name branch below applies the
                            // same check.
                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 && !OnTrackManager.getInstance().getSelectedOrganization().isShowC19()) {
                                // The time is taken in UTC before formatting. In emergency mode
                                // the device id comes from DeviceManager, otherwise from the
                                // selected vehicle's tracking device.
                                DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
                                String imei = (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) ? DeviceManager.getInstance().getImei() : OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                                // The event carries the schedule id, the trackable's id as code,
                                // the organization id, the chosen device id and the UTC time.
                                // SendEventTask also receives the trackable object itself.
                                new SendEventTask(getActivity(), "EV-TP", trackable, true).setParams("ws/api/web/v1/w-s-events/new-event", "abbreviation", "EV-TP", "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "code", trackable.getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(), "id_device", imei, "date_generated", Convertions.parseDateFormat(now));
                            }
                        }

                        ((ExtraPassengersActivity) getActivity()).getExtraPassengers();
                    }
                } else if (!(etId.getText().toString().equals(""))) {
                    // Name edited after a search: the request falls back to the typed person id,
                    // as for a manual entry. Training mode still adds the stored trackable and may
                    // build the EV-TP event.
                    if (!OnTrackManager.getInstance().isTrainingModeEnabled())
                        createExtraPassengerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/extra-passenger/create-extra-passenger", "full_name", etFullName.getText().toString(), "comments", etComments.getText().toString(), "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()), "person_id", etId.getText().toString());
                    else {
                        ExtraPassenger extraPassenger = new ExtraPassenger(0, etFullName.getText().toString(), "0", etComments.getText().toString(), DateTime.now());

                        ArrayList<ExtraPassenger> extraPassengers = new ArrayList<ExtraPassenger>();
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers() != null)
                            extraPassengers.addAll(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers());
                        extraPassengers.add(extraPassenger);

                        OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().setExtraPassengers(extraPassengers);

                        dismiss();

                        if (trackable != null) {
                            OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().add(trackable);

                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 && !OnTrackManager.getInstance().getSelectedOrganization().isShowC19()) {
                                DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
                                String imei = (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) ? DeviceManager.getInstance().getImei() : OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                                new SendEventTask(getActivity(), "EV-TP", trackable, true).setParams("ws/api/web/v1/w-s-events/new-event", "abbreviation", "EV-TP", "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "code", trackable.getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(), "id_device", imei, "date_generated", Convertions.parseDateFormat(now));
                            }
                        }

                        ((ExtraPassengersActivity) getActivity()).getExtraPassengers();
                    }
                } else {
                    // Reached when the name was edited after a search and etId is empty.
                    etId.setError(getString(R.string.blank_field));
                }
            } else {
                etFullName.setError(getString(R.string.blank_field));
            }
        } else if (tag.equals(SEARCH_TRACKABLES)) {
            Dialogs.getInstance().showTrackablesOfOrganizationDialog(getActivity(), CreateExtraPassengerDialogFragment.this);
        }
    }
}
