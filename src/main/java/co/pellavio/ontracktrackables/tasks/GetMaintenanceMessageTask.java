/*
 * Loads the maintenance message while a progress dialog is shown and, on a 200 response with a
 * non-empty data.message, passes that text to the hosting MaintenanceActivity. The uri arguments
 * given to execute are not used, because executeMaintenanceMessageTask receives only the context.
 * Any other status code, a null result or a JSONException changes nothing on screen except closing
 * the progress dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.activities.MaintenanceActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMaintenanceMessageTask extends AsyncTask<String, Void, Pair<Integer, String> > {
    private Context context;
    private LoadingDialogFragment progressDialog;

    public GetMaintenanceMessageTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the fragment is kept so that onPostExecute
        // can dismiss it.
        progressDialog = Dialogs.getInstance().showProgressDialog(this.context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... uri) {
        Pair<Integer, String> result = WebServicesManager.executeMaintenanceMessageTask(this.context);
        return result;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Dismissed before any branch, so the dialog closes whatever the outcome.
        Dialogs.dismissDialog(this.context, this.progressDialog);
        if(result != null) {
            try {
                int code = result.first;
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    JSONObject data = jObject.getJSONObject("data");
                    String message = data.getString("message");
                    // An empty string is skipped, so showMessage is only called with text to
                    // display.
                    if (message != null && !message.isEmpty())
                        ((MaintenanceActivity)this.context).showMessage(message);
                }
            }catch (JSONException ex) {
            }
        }
    }
}
