/*
 * POSTs a new extra passenger in the background behind a progress dialog. On a 201 it closes the
 * entry dialog, adds the Trackable to the selected route schedule held by OnTrackManager, and asks
 * ExtraPassengersActivity to reload its list. For a route of type 0 in an organization whose
 * isShowC19 is false, it also builds an EV-TP event for that passenger through SendEventTask.
 * Errors 400, 422 and 418 show the server's JSON, and 401 invalidates the session.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ExtraPassengersActivity;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateExtraPassengerTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    //Dialogs
    private LoadingDialogFragment progressDialog;
    private DialogFragment dialogFragment;

    //Context
    private Context context;

    /**
     * May be null; then the local list and the event are skipped, but the entry dialog is still
     * closed and the list reloaded.
     */
    private Trackable trackable;

    public CreateExtraPassengerTask(Context context, DialogFragment dialogFragment, Trackable trackable) {

        //Context
        this.context = context;

        //Dialogs
        this.dialogFragment = dialogFragment;

        this.trackable = trackable;
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WebService call
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    /**
     * context must be an ExtraPassengersActivity, since the success branch casts it to call
     * getExtraPassengers.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //Data
        if(result != null) {

            // A body that is not JSON sends even a 201 to the JSON-error dialog, so nothing is
            // added and the entry dialog stays open.
            try {

                //Status Code
                int statusCode = result.first;

                //JSON
                JSONObject jsonObject = new JSONObject(result.second);

                //Success
                if (statusCode == 201) {

                    dialogFragment.dismiss();

                    if(trackable != null) {
                        // The passenger is added to the in-memory trackables list right after the
                        // server accepts it.
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().add(trackable);

                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 && !OnTrackManager.getInstance().getSelectedOrganization().isShowC19()) {
                            DateTime dateGenerated = DateTime.now().withZone(DateTimeZone.UTC);

                            String deviceId;
                            // In emergency mode the event carries this phone's IMEI from
                            // DeviceManager; otherwise it carries the IMEI of the tracking device
                            // fitted to the selected vehicle.
                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode())
                                deviceId = DeviceManager.getInstance().getImei();
                            else
                                deviceId = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                            String status = "EV-TP";

                            //Send new event
                            SendEventTask sendEventTask = new SendEventTask(context, status, trackable, true);
                            // The endpoint path comes first, then name and value pairs. The
                            // trackable id is sent as code, and the time as the current UTC
                            // instant formatted by Convertions.
                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event", "abbreviation", status, "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "code", trackable.getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(), "id_device", deviceId, "date_generated", Convertions.parseDateFormat(dateGenerated));
                        }
                    }

                    ((ExtraPassengersActivity)context).getExtraPassengers();

                }

                //Sending failed
                else if (statusCode == 400 || statusCode == 422 || statusCode == 418)
                    Dialogs.getInstance().showHTTPError(context, jsonObject);

                //Invalid Token
                else if (statusCode == 401)
                    OnTrackManager.getInstance().invalidSession(context);

            } catch (JSONException e) {

                //Message
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }

}
