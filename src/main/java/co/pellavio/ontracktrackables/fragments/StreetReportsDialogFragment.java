/*
 * Shows a grid of the user's street-report notification types and files the tapped one as a street
 * report. onCreateDialog fills the grid from the selected organization's user and registers the
 * fragment as its click listener, and onStart darkens the screen behind the dialog. A tap either
 * sends the report to the server through SendStreetReportTask or, in training mode, records it
 * locally on the user. The dialog closes after every tap in either mode. All state is read from
 * the OnTrackManager and DeviceManager singletons.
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
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.StreetReportsAdapter;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.entities.StreetReport;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.SendStreetReportTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.joda.time.DateTime;

/**
 * The fragment acts as the grid's item-click listener, so onItemClick runs for each tapped cell.
 */
public class StreetReportsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_street_reports, null);
        builder.setView(view);
        GridView gridView = view.findViewById(R.id.gv_street_reports);
        // The adapter holds the user's notification street reports, which gives the grid its cells
        // and onItemClick its items.
        StreetReportsAdapter streetReportsAdapter = new StreetReportsAdapter(getActivity(), OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationStreetReports());
        gridView.setAdapter(streetReportsAdapter);
        gridView.setOnItemClickListener(this);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        android.view.Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A 0.60 dim value darkens what lies behind the dialog to 60%, and the flag must be set
        // for the dim to apply.
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The cast requires every adapter item to be a Notification.
        Notification notification = (Notification) parent.getItemAtPosition(position);
        String idDevice;
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            // When the route schedule is in emergency mode, the report carries this phone's IMEI
            // rather than the IMEI of the vehicle's tracking device.
            if (OnTrackManager.getInstance().getSelectedVehicle().routeScheduleInEmergencyMode()) {
                idDevice = DeviceManager.getInstance().getImei();
            } else {
                idDevice = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
            }
            SendStreetReportTask sendStreetReportTask = new SendStreetReportTask(getActivity());
            // After the endpoint path, the arguments alternate between a parameter name and its
            // value, giving six pairs.
            sendStreetReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/street-report/create-street-report-mobile",
                    "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()),
                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                    "id_person", OnTrackManager.getInstance().getSelectedOrganization().getUser().getId(),
                    "role", "driver",
                    "abbreviation", notification.getAbbreviation(),
                    "id_device", idDevice);
        } else {
            // Without a known location, no report is stored, but the success dialog below still
            // appears.
            if(OnTrackManager.getInstance().getLocation() != null) {
                StreetReport streetReport = new StreetReport(notification.getAbbreviation(), DateTime.now(), OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude(), notification.getImageURL(), OnTrackManager.getInstance().getSharedPreference("USER_LOGIN"));
                OnTrackManager.getInstance().getSelectedOrganization().getUser().getStreetReports().add(streetReport);
            }
            Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says), getString(R.string.main_activity_street_report_sent), getString(R.string.accept), false);
        }
        // Both branches end here, so the grid closes whether the report was sent, stored or
        // skipped.
        getDialog().dismiss();
    }
}
