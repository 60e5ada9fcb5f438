/*
 * Fetches the last tracked point from the server and measures how far it is from the device's
 * current location held by OnTrackManager. The GET runs on a worker thread and yields the HTTP
 * status code and the response body. onPostExecute then runs on the UI thread and branches on the
 * code: a distance over 200 meters asks the hosting MainActivity to suggest emergency mode, 422
 * shows the server's error and 401 ends the session.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLastTrackedPointTask extends AsyncTask<String, Void, Pair<Integer, String> > {
    /**
     * Used for the request and for every dialog, and cast to MainActivity when the distance is too
     * large, so it must be that activity.
     */
    private Context context;

    public GetLastTrackedPointTask(Context context) {
        this.context = context;
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... uri) {
        // The result pair holds the status code first and the body second; onPostExecute ignores a
        // null pair.
        Pair<Integer, String> result = WebServicesManager.executeTask(this.context, true, "GET", uri);
        return result;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        if(result != null) {
            try {
                int code = result.first;
                // The body is parsed before the code is checked, so a body on any code that is not
                // a JSON object goes to the catch block below.
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {

                    TrackedPoint lastTrackedPoint = JSONManager.getLastTrackedPoint(jObject);


                    // distanceBetween writes the distance in meters into the first slot; one slot
                    // is enough because no bearings are read.
                    float[] results = new float[1];

                    Location.distanceBetween(lastTrackedPoint.getLocation().latitude, lastTrackedPoint.getLocation().longitude, OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude(), results );

                    Toast.makeText(context, "Distancia "+results[0]+" metros", Toast.LENGTH_LONG).show();

                    // The test is strictly greater, so 250 m triggers the suggestion and exactly
                    // 200 m does not.
                    if(results[0] > 200){
                        ((MainActivity)this.context).suggestEmergencyMode();
                    }

                }
                else if(code == 422) {
                    Dialogs.getInstance().showHTTPError(this.context, jObject);
                }
                else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                   OnTrackManager.getInstance().invalidSession(this.context);
                }
            }catch (JSONException ex) {
                Dialogs.getInstance().showAcceptDialog(this.context, this.context.getString(R.string.ws_json_error_title), this.context.getString(R.string.ws_json_error_message), this.context.getString(R.string.accept), false);
            }
        }
    }
}
