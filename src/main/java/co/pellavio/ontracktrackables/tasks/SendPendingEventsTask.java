/*
 * Posts pending events and reports the outcome to a PendingEventsDialogFragment. It calls
 * onSuccess only for a 201 with a JSON body. It calls onFailure for anything else, including a
 * null result from the web call or a body that fails to parse. Exactly one of the two callbacks
 * runs per execution.
 */
package co.pellavio.ontracktrackables.tasks;

import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.fragments.PendingEventsDialogFragment;
import co.pellavio.ontracktrackables.managers.WebServicesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPendingEventsTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private PendingEventsDialogFragment dialogFragment;

    public SendPendingEventsTask(PendingEventsDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    protected Pair<Integer, String> doInBackground(String... params) {
        return WebServicesManager.executeTask(null, true, "POST", params);
    }

    protected void onPostExecute(Pair<Integer, String> result) {
        if(result != null) {
            try {
                int responseCode = result.first;
                // Parsed only to check that the response body is valid JSON
                new JSONObject(result.second);

                // Any other code, such as 400 or 500, counts as a failure. Unlike the other send
                // tasks, a 401 does not invalidate the session here.
                if(responseCode == 201) {
                    this.dialogFragment.onSuccess();
                } else {
                    this.dialogFragment.onFailure();
                }
            } catch (JSONException e) {
                dialogFragment.onFailure();
            }
        } else {
            dialogFragment.onFailure();
        }
    }
}
