/*
 * Looks up a trackable by a scanned code and reports the outcome to the hosting ScannerActivity. A
 * progress dialog covers the GET, which runs on a worker thread and returns the status code and
 * body. On 200 the parsed trackable goes to trackableFound, and 418 calls trackableCodeNotFound.
 * 422 and 401 are handled as in the other tasks. This task also reacts to a null result, by
 * calling internalError, so the scanner always gets an answer except for unhandled codes.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ScannerActivity;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackableFromQRTask extends AsyncTask<String, Void, Pair<Integer, String> > {

    private Context context;
    /**
     * Set in onPreExecute and dismissed in onPostExecute before any branch.
     */
    private LoadingDialogFragment progressDialog;

    public GetTrackableFromQRTask(Context context) {
        this.context = context;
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
        Dialogs.dismissDialog(this.context, this.progressDialog);
        // A null pair skips parsing and reaches the else at the end, which calls internalError on
        // the activity.
        if(result != null) {
            try {
                int code = result.first;
                // Even a 418 response must carry a JSON object body; otherwise the catch block
                // runs and trackableCodeNotFound is never called.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    // getTrackable throws JSONException on bad data, which leads to the error
                    // dialog rather than trackableFound.
                    Trackable t = JSONManager.getTrackable(jObject);
                    ((ScannerActivity)this.context).trackableFound(t);
                }
                else if(code == 422) {
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                   // A 418 response is tested only after 200, 422 and 401.
                   OnTrackManager.getInstance().invalidSession(this.context);
                }
                else if(code == 418) {
                    ((ScannerActivity)this.context).trackableCodeNotFound();
                }
            }catch (JSONException ex) {
                ex.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }

        }
        else
            ((ScannerActivity)this.context).internalError();
    }
}
