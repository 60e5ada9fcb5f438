/*
 * Fetches the trackables of an organization and shows them in the
 * TrackablesOfOrganizationDialogFragment given at construction. A progress dialog opens before the
 * GET, which runs on a worker thread and returns the status code and body. The dialog closes
 * before the result is examined. On 200 JSONManager builds the list and the fragment's refresh
 * receives it. A 422 response shows the server's error, a 401 response ends the session, and
 * malformed JSON shows a generic error dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.fragments.TrackablesOfOrganizationDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackablesOfOrganizationTask extends AsyncTask<String, Void, Pair<Integer, String> > {

    private Context context;
    private LoadingDialogFragment progressDialog;
    /**
     * Receives the list on a 200 response; the other paths do not touch it.
     */
    private TrackablesOfOrganizationDialogFragment dialogFragment;

    public GetTrackablesOfOrganizationTask(Context context, TrackablesOfOrganizationDialogFragment fragment) {
        this.context = context;
        this.dialogFragment = fragment;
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
        // Closed first, so the fragment refreshes after the progress dialog is gone.
        Dialogs.dismissDialog(this.context, this.progressDialog);
        if(result != null) {
            try {
                int code = result.first;
                // A body that is not a JSON object throws here, whatever the code.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    // If building the list throws, refresh is skipped and the error dialog is
                    // shown instead.
                    ArrayList<Trackable> trackables = JSONManager.getTrackablesOfOrganization(jObject);
                    dialogFragment.refresh(trackables);
                }
                else if(code == 422) {
                    // A 422 response passes the parsed body to showHTTPError unchanged.
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Codes other than 200, 422 and 401 leave the fragment as it was.
                    OnTrackManager.getInstance().invalidSession(this.context);
                }
            }catch (JSONException ex) {
                ex.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }

        }

    }
}
