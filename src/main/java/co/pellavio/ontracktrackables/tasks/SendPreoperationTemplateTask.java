/*
 * Posts a pre-operation template as an AsyncTask with a progress dialog. On a 201 it applies the
 * server's authorized flag to the selected vehicle, clears the vehicle's template and closes the
 * calling activity with RESULT_OK. A 422 shows the server's error JSON, a 401 invalidates the
 * session, and JSON errors show a generic dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPreoperationTemplateTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    /**
     * Must be an Activity, because the 201 branch casts it to set the result and finish.
     */
    private Context context;
    private LoadingDialogFragment progressDialog;

    public SendPreoperationTemplateTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    protected Pair<Integer, String> doInBackground(String... params) {
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);

        if(result != null) {
            JSONObject json = null;
            try {
                int responseCode = result.first;
                json = new JSONObject(result.second);

                if(responseCode == 201) {
                    // getBoolean throws JSONException when authorized is missing. In that case the
                    // vehicle is left unchanged and the JSON error dialog shows instead. If
                    // authorized is false, cantDrive is set to true.
                    boolean authorized = json.getBoolean("authorized");
                    OnTrackManager.getInstance().getSelectedVehicle().setCantDrive(!authorized);
                    OnTrackManager.getInstance().getSelectedVehicle().setTemplate(null);
                    // The Intent carries no extras, so only RESULT_OK tells the caller the
                    // template was accepted.
                    Intent intent = new Intent();
                    ((Activity) context).setResult(Activity.RESULT_OK, intent);
                    ((Activity) context).finish();
                } else if (responseCode == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if(responseCode == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
