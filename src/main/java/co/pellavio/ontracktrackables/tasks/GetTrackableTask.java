/*
 * Fetches one trackable and lets JSONManager deliver it to the DialogFragment given at
 * construction. A progress dialog covers the GET, which runs on a worker thread and returns the
 * status code and body. On 200 this task only passes the fragment and the parsed object to
 * JSONManager.getTrackable. A 422 response shows the server's error, a 401 response ends the
 * session, and malformed JSON shows a generic error dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackableTask extends AsyncTask<String, Void, Pair<Integer, String> > {
    private Context context;
    private LoadingDialogFragment progressDialog;
    /**
     * Not used by this task itself; it is only forwarded to JSONManager.getTrackable on a 200
     * response.
     */
    private DialogFragment dialogFragment;

    public GetTrackableTask(Context context, DialogFragment dialogFragment) {
        this.context = context;
        this.dialogFragment = dialogFragment;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(this.context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... uri) {
        Pair<Integer, String> result = WebServicesManager.executeTask(this.context, true, "GET", uri);
        return result;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Closed first, so the fragment is updated after the progress dialog is gone.
        Dialogs.dismissDialog(this.context, this.progressDialog);
        if(result != null) {
            try {
                int code = result.first;
                // A body that is not a JSON object throws here, whatever the code.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    // Nothing is returned; any change the fragment sees comes from
                    // JSONManager.getTrackable.
                    JSONManager.getTrackable(dialogFragment, jObject);
                }
                else if(code == 422) {
                    // The parsed body goes to showHTTPError unchanged.
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                   // Codes other than 200, 422 and 401 do nothing.
                   OnTrackManager.getInstance().invalidSession(this.context);
                }
            }catch (JSONException ex) {
                ex.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }

        }
    }
}
