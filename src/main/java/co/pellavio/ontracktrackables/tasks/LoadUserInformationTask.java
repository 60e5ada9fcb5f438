/*
 * Runs a GET for the driver's profile off the main thread behind a progress dialog, then stores it
 * and moves MainActivity on. Only a 200 with a JSON body hides the reload label and records the
 * load time. Every other path, a null result included, shows whatever dialog its status calls for
 * and then ends at showReloadButton, so the driver can try again.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the driver profile (organizations, vehicles, route schedules, store version); the context
 * must be a MainActivity. Any failure leaves the reload label visible.
 */
public class LoadUserInformationTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    private LoadingDialogFragment progressDialog;

    public LoadUserInformationTask(Context context) {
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

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);
        // Cast up front because both the success path and the failure paths need the activity.
        MainActivity mainActivity = (MainActivity) context;

        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    JSONManager.loadUserInformation(json);
                    // BaseActivity.onResume restarts the app when this load is 6 hours old.
                    OnTrackManager.getInstance().setLastDriverInformationLoad(System.currentTimeMillis());
                    mainActivity.hideReloadButton();
                    // Shows the update dialog or goes on to the organizations.
                    mainActivity.checkVersion();
                    // Without this return the success path would fall through and show the reload
                    // label again.
                    return;
                } else if (httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if (httpStatus == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
        // Reached after a 422, a 401, any other status, a JSON error or a null result.
        mainActivity.showReloadButton();
    }
}
