/*
 * Posts a street report to the web service and tells the user how it went. onPreExecute shows a
 * loading dialog on the UI thread, doInBackground sends the request off the UI thread, and
 * onPostExecute closes that dialog before acting on the status code. The dialog field is the state
 * shared by the first and last steps.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String params are handed unchanged to WebServicesManager.executeTask, so their meaning and
 * order are set there.
 */
public class SendStreetReportTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    private LoadingDialogFragment progressDialog;
    private Context context;

    public SendStreetReportTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> response) {
        // Dismissing comes first so the loading dialog closes on every path, including a null
        // response, which shows nothing further.
        Dialogs.dismissDialog(context, progressDialog);

        if (response != null) {
            try {
                int statusCode = response.first;
                String responseBody = response.second;

                // The body is parsed before the switch, so a body that isn't JSON ends in the JSON
                // error dialog even for a 201 or 401.
                JSONObject jsonObject = new JSONObject(responseBody);
                // Only 201, 400, 422 and 401 get a reaction; any other status just closes the
                // loading dialog.
                switch (statusCode) {
                    case 201:
                        Dialogs.getInstance().showAcceptDialog(context,
                                context.getString(R.string.ontrack_says),
                                context.getString(R.string.main_activity_street_report_sent),
                                context.getString(R.string.accept), false);
                        break;

                    case 400:
                    case 422:
                        Dialogs.getInstance().showHTTPError(context, jsonObject);
                        break;

                    // A 401 hands the session problem to OnTrackManager instead of showing the
                    // error body.
                    case 401:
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
