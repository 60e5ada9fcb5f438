/*
 * POSTs a request in the background behind a progress dialog and, on a 201, moves MainActivity
 * into tracking in one of two ways chosen at construction. With startRoute set, it starts the
 * tracking service and builds a SendEventTask for an EV-RS event on the selected route schedule.
 * Otherwise it puts the selected route schedule into emergency mode with the given plate, switches
 * MainActivity to emergency mode and starts tracking. Errors 400, 422 and 418 show the server's
 * JSON, and 401 invalidates the session.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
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

public class CreateDeviceNoveltyTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    //Context
    private Context context;

    //Dialogs
    private LoadingDialogFragment progressDialog;

    /**
     * Picks the success branch in onPostExecute; plate is read only when this is false.
     */
    private boolean startRoute;
    private String plate;

    public CreateDeviceNoveltyTask(Context context, boolean startRoute, String vehiclePlate) {

        //Context
        this.context = context;

        this.startRoute = startRoute;

        plate = vehiclePlate;
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WS Call
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    /**
     * The context is cast to MainActivity on success, so the task must be built with that activity
     * or the cast throws; a null result only closes the progress dialog.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //Data
        if(result != null) {

            // A body that is not JSON goes to the JSON-error dialog even on 201, so neither branch
            // runs and tracking is not started.
            try {

                //Status Code
                int statusCode = result.first;

                //JSON
                JSONObject responseJSON = new JSONObject(result.second);

                //Success
                if (statusCode == 201) {

                    if (startRoute) {
                        ((MainActivity)context).startTrackingService();

                        //Date Generated
                        DateTime dateGenerated = DateTime.now().withZone(DateTimeZone.UTC);

                        String status = "EV-RS";

                        //Send new event
                        SendEventTask startEmergencyMoreEventTask = new SendEventTask(context, status,null, true);
                        // setParams takes the endpoint path followed by alternating field names
                        // and values. The generation time is the current UTC instant formatted by
                        // Convertions, and the device id is this phone's IMEI from DeviceManager.
                        startEmergencyMoreEventTask.setParams("ws/api/web/v1/w-s-events/new-event", "abbreviation", status, "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "id_device", DeviceManager.getInstance().getImei(), "date_generated", Convertions.parseDateFormat(dateGenerated), "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());

                    }else {
                        // The emergency flag and new plate are written to the route schedule held
                        // by OnTrackManager, so they are kept after this task ends.
                        OnTrackManager.getInstance().getSelectedRouteSchedule().setInEmergencyMode(true);
                        OnTrackManager.getInstance().getSelectedRouteSchedule().setNewVehiclePlate(plate);
                        ((MainActivity) context).emergencyModeOn();
                        ((MainActivity) context).startTrackingService();


                    }

                }
                //Sending failed
                else if (statusCode == 400 || statusCode == 422 || statusCode == 418)
                    Dialogs.getInstance().showHTTPError(context, responseJSON);

                //Invalid Token
                else if (statusCode == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }

            } catch (JSONException e) {

                //Message
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }


        }
    }
}
