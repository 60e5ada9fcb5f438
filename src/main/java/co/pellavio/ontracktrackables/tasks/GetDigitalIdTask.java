/*
 * Creates a digital ID code on the server with a POST and passes the returned code string to
 * DigitalIdActivity. A progress dialog covers the request and is dismissed first in onPostExecute.
 * Success is status 201, not 200. 422 shows the server's error and 401 marks the session invalid.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.DigitalIdActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDigitalIdTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    /**
     * Opened in onPreExecute and closed on the UI thread when the result comes back.
     */
    private LoadingDialogFragment progressDialog;

    public GetDigitalIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // The execute arguments go straight to the POST request.
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);

        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                // Only 201 counts as success here. A 200 response falls through with no message,
                // like any status other than 201, 401 and 422.
                if (httpStatus == 201) {
                    // The code string sits under qr_code.code. If either key is missing, a
                    // JSONException sends control to the generic error dialog.
                    String data = json.getJSONObject("qr_code").getString("code");
                    // Send data to the digital id activity in order to generate the code
                    ((DigitalIdActivity) context).setInformation(data);
                } else if (httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if (httpStatus == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                // The stack trace is printed before the generic error dialog appears.
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
