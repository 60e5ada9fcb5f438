package co.pellavio.ontracktrackables.tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the last point of the vehicle's tracking device and opens Waze there. Without Waze the
 * store page of Waze opens instead.
 */
public class OpenWazeTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    /**
     * Used both for the request in the background and for starting activities and dialogs on the
     * main thread.
     */
    private Context context;
    private LoadingDialogFragment progressDialog;

    public OpenWazeTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // params carry the request as the caller passes them; true sends the session credentials.
        return WebServicesManager.executeTask(context, true, "GET", params);
    }

    /**
     * @param result Result from the request
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Dismissed before Waze or the store is started, so no spinner is left behind either app.
        Dialogs.dismissDialog(context, progressDialog);

        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    // A device without points has an empty array, which throws and shows the JSON
                    // error dialog.
                    TrackedPoint trackedPoint = JSONManager.getLastTrackedPoint(json);
                    try {
                        String url = "waze://?ll=" + trackedPoint.getLocation().latitude + "," + trackedPoint.getLocation().longitude;
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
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
