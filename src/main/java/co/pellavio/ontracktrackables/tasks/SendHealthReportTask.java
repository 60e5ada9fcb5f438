/*
 * Posts a health report through WebServicesManager as an AsyncTask and shows a progress dialog
 * from onPreExecute until onPostExecute. On a 201 it notifies the observers added through
 * onOkResult and shows a toast. A 400 or 422 shows the server's error JSON, and a 401 invalidates
 * the session. A body that is not JSON shows a generic error dialog, while a null result only
 * dismisses the progress dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;
import co.pellavio.ontracktrackables.util.MetaObservable;
import co.pellavio.ontracktrackables.util.ObservableStatus;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class SendHealthReportTask extends AsyncTask<String, Void, Pair<Integer, String>> implements ObservableStatus {
    /**
     * Holds the observers added through onOkResult. They are notified only after a 201.
     */
    private MetaObservable metaObservable = new MetaObservable(this);
    private Context context;
    private LoadingDialogFragment progressDialog;

    public SendHealthReportTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    protected Pair<Integer, String> doInBackground(String... params) {
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    protected void onPostExecute(Pair<Integer, String> result) {
        // Dismissed before the result is examined, so the progress dialog closes on every path,
        // including a null result.
        Dialogs.dismissDialog(context, progressDialog);

        if(result != null) {
            try {
                int responseCode = result.first;
                // The body is parsed before the code is checked. A 201 with a body that is not
                // JSON therefore ends in the JSON error dialog, and no observer is notified.
                JSONObject json = new JSONObject(result.second);

                // Codes other than 201, 400, 422 and 401, such as 500, are dropped without any
                // message.
                if(responseCode == 201) {
                    metaObservable.notifyObservers();
                    String message = this.context.getResources().getString(R.string.reports_activity_report_created);
                    Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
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

    @Override
    public void onOkResult(Observer observer) {
        metaObservable.addObserver(observer);
    }

    /**
     * Cancel observers are never stored, so only the success path reports back.
     */
    @Override
    public void onCancelResult(Observer observer) {}
}
