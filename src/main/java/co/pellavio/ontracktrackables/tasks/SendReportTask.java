/*
 * Posts a report as an AsyncTask with a progress dialog. On a 201 it shows a confirmation dialog
 * and calls ReportsActivity.clear. A 400 or 422 shows the server's error JSON and a 401
 * invalidates the session. Other codes are ignored once the progress dialog is dismissed.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ReportsActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReportTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    /**
     * Must be a ReportsActivity, because the 201 branch casts it.
     */
    private Context context;
    private LoadingDialogFragment progressDialog;

    public SendReportTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    protected Pair<Integer, String> doInBackground(String... params) {
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    protected void onPostExecute(Pair<Integer, String> result) {
        // Dismissed first, so the progress dialog closes on every path, including a null result.
        Dialogs.dismissDialog(context, progressDialog);

        if(result != null) {
            try {
                JSONObject json;
                int responseCode = result.first;
                // The body is parsed before the code is checked. A 201 with a body that is not
                // JSON shows the JSON error dialog, and clear is never called.
                json = new JSONObject(result.second);

                if (responseCode == 201) {
                    Dialogs.getInstance().showAcceptDialog
                            (context,
                                    context.getString(R.string.ontrack_says),
                                    context.getString(R.string.reports_activity_report_created),
                                    context.getString(R.string.accept), false);

                    ((ReportsActivity) context).clear();
                } else if (responseCode == 400 ||
                        responseCode == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if(responseCode == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
