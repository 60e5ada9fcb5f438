/*
 * Asks for the plate of a replacement vehicle and moves the selected route schedule onto it. If
 * the plate is non-empty, the route has started and training mode is off, it sends a device
 * novelty through CreateDeviceNoveltyTask. Every other non-empty case marks the schedule as in
 * emergency mode with the new plate and tells the hosting MainActivity. The host must be a
 * MainActivity.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.CreateDeviceNoveltyTask;

public class NewVehicleDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Tag set on the accept view and checked in onClick.
     */
    private static final String ACCEPT = "ACCEPT";
    /**
     * Read in onClick, so it is held as a field; null until onCreateDialog runs.
     */
    private EditText etPlate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.dialog_fragment_new_vehicle, null);
        builder.setView(v);

        etPlate = (EditText) v.findViewById(R.id.et_plate);

        TextView tvAccept = (TextView) v.findViewById(R.id.tv_accept);
        tvAccept.setTag(ACCEPT);
        tvAccept.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = .6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals(ACCEPT)) {
            String plate = etPlate.getText().toString();

            // Empty plate shows an error on the field, changes no state and keeps the dialog open.
            if (!plate.isEmpty()) {
                if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                    if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                        CreateDeviceNoveltyTask createDeviceNoveltyTask = new CreateDeviceNoveltyTask(getActivity(), false, plate);
                        // Key/value pairs after the path: the selected vehicle's tracking device
                        // IMEI, this device's IMEI, the route schedule id and the plate.
                        createDeviceNoveltyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/device-novelty/create-device-novelty", "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(), "replacement_imei", DeviceManager.getInstance().getImei(), "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "vehicle_plate", plate);
                    } else {
                        // Training mode with a started route updates the schedule locally, turns
                        // on emergency mode in the activity and also starts the tracking service.
                        OnTrackManager.getInstance().getSelectedRouteSchedule().setInEmergencyMode(true);
                        OnTrackManager.getInstance().getSelectedRouteSchedule().setNewVehiclePlate(plate);
                        ((MainActivity) getActivity()).emergencyModeOn();
                        ((MainActivity) getActivity()).startTrackingService();
                    }
                } else {
                    // Route not yet started: emergency mode and plate are recorded, but the
                    // tracking service is not started here.
                    OnTrackManager.getInstance().getSelectedRouteSchedule().setInEmergencyMode(true);
                    OnTrackManager.getInstance().getSelectedRouteSchedule().setNewVehiclePlate(plate);
                    ((MainActivity) getActivity()).emergencyModeOn();
                }

                // Runs for all three non-empty branches, including right after the network task is
                // launched.
                getDialog().dismiss();
            } else {
                etPlate.setError(getString(R.string.main_activity_new_vehicle_plate_empty));
            }
        }
    }
}
