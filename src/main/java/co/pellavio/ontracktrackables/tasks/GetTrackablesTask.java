/*
 * Runs a GET for one route schedule's trackables off the main thread, showing a progress dialog
 * from onPreExecute until onPostExecute. The answer is read into the RouteSchedule passed in, and
 * local statuses are laid back over it. Then, depending on showSchedule, the schedule goes to
 * MainActivity or the trackables list opens. A 422 shows the server's error, a 401 ends the
 * session, and a body that is not JSON shows the JSON error dialog; any other status, or a null
 * result, shows nothing.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.TrackablesListActivity;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the trackables of a route schedule, then shows the schedule in MainActivity (showSchedule
 * true, the context must be a MainActivity) or opens the trackables list (false).
 */
public class GetTrackablesTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    /**
     * Used on both threads: executeTask gets it in the background, and the dialogs and navigation
     * use it in onPostExecute.
     */
    private Context context;
    private LoadingDialogFragment progressDialog;
    /**
     * Handed with the answer to loadUserInformationPart2 and postCheck, then given to MainActivity
     * when showSchedule is true.
     */
    private RouteSchedule routeSchedule;
    private boolean showSchedule;

    public GetTrackablesTask(Context context, RouteSchedule routeSchedule, boolean showSchedule) {
        this.context = context;
        this.routeSchedule = routeSchedule;
        this.showSchedule = showSchedule;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // params are the request's parts as the caller passes them to execute; true sends the
        // session credentials, unlike LoginTask's false.
        return WebServicesManager.executeTask(context, true, "GET", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Dismissed before anything else, so every outcome below, a JSON error included, leaves no
        // spinner on screen.
        Dialogs.dismissDialog(context, progressDialog);

        if (result != null) {
            try {
                int httpStatus = result.first;
                // Parsed before the status is checked, so an error body that is not JSON also ends
                // in the JSON error dialog.
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    JSONManager.loadUserInformationPart2(json, routeSchedule);
                    // As GetTrackablesBackgroundTask: statuses not yet confirmed by the server are
                    // laid over the fresh answer.
                    if (!LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses().isEmpty() || !LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses().isEmpty()) {
                        // Runs only while the manager holds last or pending statuses; with both
                        // lists empty the fresh answer stands as it came.
                        LastRouteTrackableStatusManager.getInstance().postCheck(routeSchedule);
                    }
                    if (showSchedule) {
                        ((MainActivity) context).setRouteSchedule(routeSchedule);
                    } else {
                        // TrackablesListActivity shows getSelectedProfileRouteSchedule(), set by
                        // the caller.
                        context.startActivity(new Intent(context, TrackablesListActivity.class));
                    }
                } else if (httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if (httpStatus == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
