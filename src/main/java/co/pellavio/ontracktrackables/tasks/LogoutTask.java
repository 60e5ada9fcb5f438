/*
 * POSTs the logout with the current session off the main thread behind a progress dialog. Only a
 * 200 or a 401 ends in OnTrackManager.logout. A 422 shows the server's error and keeps the user
 * logged in, and so do a null result, any other status and a body that is not JSON.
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
 * Ends the session on the server, then logs out locally (token removed, screens closed, login
 * screen opened).
 */
public class LogoutTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    private LoadingDialogFragment progressDialog;

    public LogoutTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // true: the session to end goes with the request.
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);

        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                // A 401 means the session is already gone on the server, so the local logout
                // follows as well.
                if (httpStatus == 200 || httpStatus == 401) {
                    // Unlike the other tasks, a 401 here does not call invalidSession, since the
                    // local logout is wanted either way.
                    OnTrackManager.getInstance().logout(context);
                } else if (httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
