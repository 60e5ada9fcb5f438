/*
 * Turns an ordered list of stops into origin, waypoints and destination query strings and requests
 * a route polyline for them one chunk at a time. The decoded points collect in OnTrackManager's
 * shared map point list. Each run encodes up to 23 stops in doInBackground and trims the stops it
 * used. On success, onPostExecute starts a fresh task with the stops that remain or, when none
 * remain, dismisses the dialog and tells MapActivity the points are ready. One progress dialog is
 * passed from run to run, so it stays up across all the chunks.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtains the directions to create a route with the given stops. The stops are requested in
 * chunks of at most 23, each chunk starting at the last stop of the previous one
 */

public class GetDirectionsTask extends AsyncTask<Void, Void, Pair<Integer, String>> {
    private Context context;
    private LoadingDialogFragment progressDialog;
    /**
     * Holds the remaining stops. This is the caller's list until a trimmed copy replaces it, and
     * when every stop fits in one chunk the caller's own list is cleared.
     */
    private ArrayList<Stop> stops;

    /**
     * Pass null for progressDialog on the first run so that onPreExecute shows one; chained runs
     * pass the dialog that is already showing.
     */
    public GetDirectionsTask(Context context, ArrayList<Stop> stops, LoadingDialogFragment progressDialog) {
        this.context = context;
        this.stops = stops;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            progressDialog = Dialogs.getInstance().showProgressDialog(context);
        }
    }

    @Override
    protected Pair<Integer, String> doInBackground(Void... arg0) {
        try {
            String stopsURL = "";
            String parameterSeparator = "&";
            String waypointSeparator = "|";
            // Declared outside the loop because its final value, min(size, 23), records how many
            // stops this chunk used.
            int x = 0;

            // Index 0 becomes origin, index 22 or the last stop becomes destination, and the stops
            // between are waypoints. So one chunk holds one origin, at most 21 waypoints and one
            // destination.
            for (x = 0; x < stops.size() && x != 23; x++) {
                Stop obj = stops.get(x);
                if (x == 0) {
                    stopsURL += "origin=" + URLEncoder.encode(obj.getLocation().latitude + "," + obj.getLocation().longitude, "UTF-8") + parameterSeparator;
                } else if (x == 22 || x == stops.size() - 1) {
                    stopsURL += "destination=" + URLEncoder.encode(obj.getLocation().latitude + "," + obj.getLocation().longitude, "UTF-8");
                } else {
                    // Waypoints are joined by an encoded "|" (%7C). The last waypoint, at index 21
                    // or one before the last stop, ends with "&" so that the destination parameter
                    // follows. With four stops A to D this gives
                    // origin=A&waypoints=B%7CC&destination=D.
                    stopsURL += (!stopsURL.contains("waypoints") ? "waypoints=" : "") +
                            URLEncoder.encode(obj.getLocation().latitude + "," + obj.getLocation().longitude, "UTF-8") +
                            (x == 21 || x == stops.size() - 2 ? parameterSeparator : URLEncoder.encode(waypointSeparator, "UTF-8"));
                }
            }

            // Update the stops
            if (stops.size() <= x) {
                // Loaded all the stops
                stops.clear();
            } else {
                // The remaining list starts at x - 1, the stop just used as destination, so the
                // next chunk's origin continues this chunk's path. With 30 stops, indices 22 to 29
                // remain; the second run uses all 8 and clears the list.
                ArrayList<Stop> stopsRemaining = new ArrayList<Stop>();
                for (int y = x - 1; y < stops.size(); y++) {
                    stopsRemaining.add(stops.get(y));
                }
                stops = stopsRemaining;
            }

            // Request the directions
            return WebServicesManager.executeDirectionsTask(context, stopsURL);
        } catch (IOException e) {
            // An encoding failure, or any IOException from the request, ends the chain with a null
            // result. onPostExecute answers a null result by only dismissing the dialog.
            return null;
        }
    }

    /**
     * @param result Result of the request
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    // Show the directions on the route
                    String encodedString = json.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                    // Only the first route's overview polyline is used, and a missing key raises
                    // JSONException. PolyUtil.decode turns the encoded polyline into LatLng
                    // points.
                    List<LatLng> list = PolyUtil.decode(encodedString);
                    ArrayList<TrackedPoint> points = new ArrayList<TrackedPoint>();
                    for (LatLng obj : list) {
                        points.add(new TrackedPoint(obj.latitude, obj.longitude));
                    }

                    // The first chunk stores a new list, and later chunks append to whatever list
                    // is already stored, in the order the chunks were requested.
                    if (OnTrackManager.getInstance().getMapTrackedPoints() == null) {
                        OnTrackManager.getInstance().setMapTrackedPoints(points);
                    } else {
                        OnTrackManager.getInstance().getMapTrackedPoints().addAll(points);
                    }

                    // The chain ends only when doInBackground has cleared or emptied the stops.
                    if (stops.isEmpty()) {
                        Dialogs.dismissDialog(context, progressDialog);
                        ((MapActivity) context).setTrackedPointsAfterLoadingDirections();
                    } else {
                        // Keep loading the directions
                        GetDirectionsTask task = new GetDirectionsTask(context, stops, progressDialog);
                        // Each chained run is started explicitly on the thread pool executor with
                        // the trimmed stops and the same dialog.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // A non-200 status, bad JSON or a null result all stop the chain. The dialog
                    // closes, but MapActivity is not notified and points from earlier chunks stay
                    // in the shared list.
                    Dialogs.dismissDialog(context, progressDialog);
                }
            } catch (JSONException e) {
                Dialogs.dismissDialog(context, progressDialog);
            }
        } else {
            Dialogs.dismissDialog(context, progressDialog);
        }
    }
}
