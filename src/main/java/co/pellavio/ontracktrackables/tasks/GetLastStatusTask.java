/*
 * Fetches the latest message of the selected vehicle's tracking device with a GET and marks the
 * device active or inactive from how old that message is. A progress dialog covers the request and
 * is dismissed first in onPostExecute. The status is written onto the tracking device of
 * OnTrackManager's selected profile vehicle, which must be set, and MyVehiclesActivity is then
 * refreshed to show it. 422 shows the server's error and 401 invalidates the session.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MyVehiclesActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the last status of the tracking device of the selected vehicle
 */

public class GetLastStatusTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    /**
     * Shown in onPreExecute and dismissed when the result arrives.
     */
    private LoadingDialogFragment progressDialog;

    public GetLastStatusTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        return WebServicesManager.executeTask(context, true, "GET", params);
    }

    /**
     * @param result Result from the request
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);

        // A null result changes no status and shows no message.
        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    // Generate tracking device information
                    DateTime msgDateTime = JSONManager.getLastStatusDate(json);
                    // The limit is 15 * 60 * 1000 = 900000 ms, which is fifteen minutes. A message
                    // 10 minutes old gives 600000 < 900000, so status 1. One 20 minutes old gives
                    // 1200000, so status 2. A message dated in the future gives a negative
                    // difference and also counts as status 1.
                    if (DateTime.now().getMillis() - msgDateTime.getMillis() < 15 * 60 * 1000) {
                        // Active
                        OnTrackManager.getInstance().getSelectedProfileVehicle().getTrackingDevice().setStatus(1);
                    } else {
                        // Inactive
                        OnTrackManager.getInstance().getSelectedProfileVehicle().getTrackingDevice().setStatus(2);
                    }
                    ((MyVehiclesActivity) context).refresh();
                } else if (httpStatus == 422) {
                    // Statuses other than 200, 401 and 422 leave the device status as it was.
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if (httpStatus == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                // Also reached when JSONManager throws JSONException while reading the date.
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
