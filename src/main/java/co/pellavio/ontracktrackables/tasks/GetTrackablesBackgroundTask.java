/*
 * Loads trackable data for a route schedule, stores it through
 * JSONManager.loadUserInformationPart2, and may ask LastRouteTrackableStatusManager to post a
 * check. Unlike the other tasks here, doInBackground passes null instead of the context to
 * executeTask. onPostExecute does not branch on 422 or 401, so only a 200 response has any effect.
 * The progress dialog is closed last, after postCheck and the MainActivity refresh, and it is
 * closed on every path.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackablesBackgroundTask extends AsyncTask<String, Void, Pair<Integer, String> > {

    private Context context;
    private LoadingDialogFragment progressDialog;
    private RouteSchedule routeSchedule;
    /**
     * When true, a successful load always posts a check; when false, a check is posted only if
     * statuses are waiting, and then MainActivity is refreshed.
     */
    private boolean check;


    public GetTrackablesBackgroundTask(Context context, RouteSchedule routeSchedule, boolean check) {
        this.context = context;
        this.routeSchedule = routeSchedule;
        this.check = check;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(this.context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... uri) {
        // The request receives null rather than this.context.
        Pair<Integer, String> result = WebServicesManager.executeTask(null, true, "GET", uri);
        return result;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        if(result != null) {
            try {
                int code = result.first;
                JSONObject jObject = new JSONObject(result.second);
                if (code == HttpURLConnection.HTTP_OK) {
                    // The schedule is filled from the response before postCheck receives it.
                    JSONManager.loadUserInformationPart2(jObject, this.routeSchedule);
                    if(this.check)
                        LastRouteTrackableStatusManager.getInstance().postCheck(this.routeSchedule);
                    else {
                        // A check is posted if either list has entries, so no last statuses but
                        // one pending status still posts a check.
                        if(!LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses().isEmpty() || !LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses().isEmpty()){
                            LastRouteTrackableStatusManager.getInstance().postCheck(this.routeSchedule);
                        }
                        // The instanceof test means other hosts skip the refresh without failing
                        // the cast.
                        if(this.context instanceof MainActivity) {
                            ((MainActivity) this.context).refreshRouteScheduleInfo();
                        }
                    }
                }
            }catch (JSONException ex) {
                ex.printStackTrace();
            } finally {
                Dialogs.dismissDialog(this.context, this.progressDialog);
            }

        }else
            Dialogs.dismissDialog(this.context, this.progressDialog);
    }
}
