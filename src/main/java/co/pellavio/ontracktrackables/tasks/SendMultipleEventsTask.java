/*
 * Posts several events in one request using the long-timeout web call. Whether dialogFragment is
 * null chooses between two modes. With a dialog, the task shows a progress dialog and, on a 201,
 * calls the assistance dialog's checkMultiEvent and refreshes MainActivity's trackable list.
 * Without one, it skips the progress dialog and, on a 201, calls MapActivity.checkMultiEvent. A
 * 400 or 422 shows the server's error JSON, and a 401 invalidates the session.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.fragments.TrackablesAssistanceDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMultipleEventsTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    private LoadingDialogFragment progressDialog;
    /**
     * When null, context must be a MapActivity. When set, it must be a
     * TrackablesAssistanceDialogFragment and context a MainActivity, because the 201 branch casts
     * both.
     */
    private DialogFragment dialogFragment;
    
    public SendMultipleEventsTask(Context context, DialogFragment dialogFragment) {
        this.context = context;
        this.dialogFragment = dialogFragment;
    }

    protected void onPreExecute() {
        // The progress dialog exists only in dialog mode. onPostExecute dismisses it under the
        // same check, which keeps showing and dismissing paired.
        if(dialogFragment != null) {
            progressDialog = Dialogs.getInstance().showProgressDialog(context);
        }
    }

    protected Pair<Integer, String> doInBackground(String... params) {
        return WebServicesManager.executeTaskWithLongTime(context, true, "POST", params);
    }

    protected void onPostExecute(Pair<Integer, String> result) {
        if(this.dialogFragment != null) {
            Dialogs.dismissDialog(context, progressDialog);
        }

        if(result != null) {
            try {
                int responseCode = result.first;
                // A body that is not JSON goes to the error dialog before any code is checked,
                // even on a 201, so no refresh happens.
                JSONObject json = new JSONObject(result.second);

                if(responseCode == 201) {
                    if(dialogFragment != null) {
                        ((TrackablesAssistanceDialogFragment) dialogFragment).checkMultiEvent();
                        ((MainActivity)this.context).refreshTrackablesList();
                    } else {
                        ((MapActivity)this.context).checkMultiEvent();
                    }
                } else if(responseCode == 400 ||
                        responseCode == 422) {
                    Dialogs.getInstance().showHTTPError(this.context, json);
                } else if(responseCode == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
