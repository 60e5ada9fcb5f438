/*
 * Fetches street reports and has the hosting MapActivity paint them. A progress dialog covers the
 * request and is closed before the result is examined. On 200 the parsed object goes through
 * JSONManager.getStreetReports straight into paintStreetReports, with nothing stored in this
 * class. A 422 response shows the server's error, a 401 response ends the session, and malformed
 * JSON shows a generic error dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStreetReportsTask extends AsyncTask<String, Void, Pair<Integer, String> > {
    private Context context;
    /**
     * Kept from onPreExecute so the same fragment can be dismissed after the request.
     */
    private LoadingDialogFragment progressDialog;

    public GetStreetReportsTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(this.context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... uri) {
        // Returns the status code and body; a null pair is ignored apart from closing the dialog.
        Pair<Integer, String> result = WebServicesManager.executeTask(this.context, true, "GET", uri);
        return result;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(this.context, this.progressDialog);
        if(result != null) {
            try {
                int code = result.first;
                // Parsing precedes the status check, so a non-JSON body on any code throws here.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    ((MapActivity)this.context).paintStreetReports(JSONManager.getStreetReports(jObject));
                }
                else if(code == 422) {
                    // The parsed body is passed unchanged to showHTTPError.
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                   // 401 invalidates the session through the shared OnTrackManager instance.
                   OnTrackManager.getInstance().invalidSession(this.context);
                }
            }catch (JSONException ex) {
                // Any JSONException, including one raised inside getStreetReports, ends up here.
                ex.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }

        }
    }
}
