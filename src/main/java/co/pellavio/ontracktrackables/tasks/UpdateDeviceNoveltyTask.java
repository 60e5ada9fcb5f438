/*
 * Sends a PUT to the web service in the background and, on a 200, ends the current tracking run
 * and builds an event that carries the given efficiency. The loading dialog opened in onPreExecute
 * is closed first in onPostExecute, which then branches on the status code. The success path needs
 * the context to be a MainActivity and a route schedule to be selected in OnTrackManager, since
 * both are used without checks.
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

public class UpdateDeviceNoveltyTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    private LoadingDialogFragment progressDialog;
    private Context context;
    /**
     * Efficiency is used only after a 200, where String.valueOf turns it into the event's
     * efficiency value, e.g. 0.85 becomes "0.85".
     */
    private double efficiency;


    public UpdateDeviceNoveltyTask(Context context, double efficiency) {
        this.context = context;
        this.efficiency = efficiency;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        return WebServicesManager.executeTask(context, true, "PUT", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> response) {
        Dialogs.dismissDialog(context, progressDialog);

        if (response != null) {
            try {
            int statusCode = response.first;
            String responseBody = response.second;

                // Parsing happens before the switch, so a non-JSON body shows the JSON error
                // dialog whatever the status code.
                JSONObject jsonObject = new JSONObject(responseBody);
                switch (statusCode) {
                    // The tracking service is stopped and emergency mode turned off before the
                    // event is built, so both happen even if building the event throws.
                    case 200:
                        ((MainActivity) context).stopTrackingService();
                        ((MainActivity) context).emergencyModeOff();
                        // The timestamp is taken in UTC, and parseDateFormat prints it in that
                        // zone as yyyy-MM-dd HH:mm:ss, e.g. 2:05:09 pm UTC becomes 14:05:09 in the
                        // time part.
                        DateTime dateNow = DateTime.now().withZone(DateTimeZone.UTC);
                        // After the endpoint path the params alternate key and value; EV-RF is
                        // passed both to the constructor and as the abbreviation field.
                        new SendEventTask(context, "EV-RF", null, true)
                                .setParams("ws/api/web/v1/w-s-events/new-event",
                                        "abbreviation", "EV-RF",
                                        "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                        "id_device", DeviceManager.getInstance().getImei(),
                                        "efficiency", String.valueOf(efficiency),
                                        "date_generated", Convertions.parseDateFormat(dateNow),
                                        "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                        break;
                    case 400:
                    case 422:
                        Dialogs.getInstance().showHTTPError(context, jsonObject);
                        break;

                    case 401:
                        // A 401 goes to OnTrackManager's session handling rather than showing the
                        // error body.
                        OnTrackManager.getInstance().invalidSession(context);
                        break;
                }
            } catch (JSONException e) {
                Dialogs.getInstance().showAcceptDialog(context,
                        context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message),
                        context.getString(R.string.accept), false);
            }
        }
    }
}
