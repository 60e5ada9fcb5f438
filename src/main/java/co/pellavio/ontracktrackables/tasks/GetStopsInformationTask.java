/*
 * Loads the stops and tracked points for the map and has the hosting MapActivity show them. After
 * a progress dialog opens, the GET runs on a worker thread and returns the status code and body.
 * On a 200 response JSONManager reads the same JSON object twice, once for stops and once for
 * tracked points. Both lists are stored in the OnTrackManager singleton before the activity's
 * setTrackedPoints and setStops are called. The 422, 401 and malformed-JSON cases behave as in the
 * other tasks in this package.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStopsInformationTask extends AsyncTask<String, Void, Pair<Integer, String> > {
    private Context context;
    /**
     * Shown in onPreExecute and closed first thing in onPostExecute.
     */
    private LoadingDialogFragment progressDialog;


    public GetStopsInformationTask(Context context) {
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
        if(result != null) {
            try {
                int code = result.first;
                // A body that is not a JSON object throws here, before the code is examined.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    // Both readers work on the same parsed object; if either throws, neither list
                    // is stored.
                    ArrayList<Stop> stops = JSONManager.getStops(jObject);
                    ArrayList<TrackedPoint> trackedPoints = JSONManager.getTrackedPoints(jObject);
                    // Storing both lists comes before the two activity calls below, which are
                    // passed no data of their own.
                    OnTrackManager.getInstance().setMapStops(stops);
                    OnTrackManager.getInstance().setMapTrackedPoints(trackedPoints);
                    ((MapActivity)this.context).setTrackedPoints();
                    ((MapActivity)this.context).setStops();

                }
                else if(code == 422) {
                    // A 422 response is not one of HttpURLConnection's constants; the parsed body
                    // goes to showHTTPError as it is.
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                   // Other codes match no branch and leave the map unchanged.
                   OnTrackManager.getInstance().invalidSession(this.context);
                }
            }catch (JSONException ex) {
                ex.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }

        }
    }
}
