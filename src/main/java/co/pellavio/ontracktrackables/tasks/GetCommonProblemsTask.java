/*
 * Requests the common problems list with a GET, lets JSONManager load it, and asks
 * CommonProblemsActivity to display it. The progress dialog opened in onPreExecute is closed as
 * the first step of onPostExecute. The response status then chooses the outcome: 200 loads the
 * data, 422 shows the server's error, 401 invalidates the session, and any other status, or a null
 * result, does nothing more.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.CommonProblemsActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the information of all the common problems
 */

public class GetCommonProblemsTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    /**
     * Shown before the request and dismissed once the result arrives.
     */
    private LoadingDialogFragment progressDialog;

    public GetCommonProblemsTask(Context context) {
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

        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    // Parsing comes before setCommonProblems so the activity shows the new list.
                    // The context must be a CommonProblemsActivity, or the cast throws
                    // ClassCastException.
                    JSONManager.getCommonProblems(json);
                    ((CommonProblemsActivity)context).setCommonProblems();
                } else if (httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if (httpStatus == 401) {
                    // OnTrackManager decides how an expired or rejected session is handled.
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                // Unlike most sibling tasks, no stack trace is printed before the generic JSON
                // error dialog.
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
