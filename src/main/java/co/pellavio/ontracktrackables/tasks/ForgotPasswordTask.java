/*
 * Asks the web service, with a GET built from the execute arguments, to reset a password and tells
 * the user whether it worked. A progress dialog is shown on the UI thread in onPreExecute, the
 * request runs on a background thread through WebServicesManager, and onPostExecute, back on the
 * UI thread, dismisses the dialog before it looks at the status code. Only statuses 200, 401 and
 * 422 lead to a dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    /**
     * Set in onPreExecute and dismissed in onPostExecute, so each instance handles one run.
     */
    private LoadingDialogFragment progressDialog;

    public ForgotPasswordTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // The execute arguments are forwarded untouched; unlike the other tasks shown, this one
        // passes false as the second argument.
        return WebServicesManager.executeTask(context, false, "GET", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);

        // A null result shows nothing, and the progress dialog is already gone by this point.
        if (result != null) {
            try {
                int httpStatus = result.first;
                JSONObject json = new JSONObject(result.second);
                // Any status other than 200, 401 and 422 ends without feedback.
                if (httpStatus == 200) {
                    // JSONManager's check on the body picks which of the two string resources is
                    // shown.
                    String message = JSONManager.passwordWasReseted(json) ?
                            context.getString(R.string.login_activity_password_reseted) :
                            context.getString(R.string.login_activity_password_not_reseted);

                    Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says),
                            message, context.getString(R.string.accept), false);
                } else if (httpStatus == 401 || httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                }
            } catch (JSONException e) {
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
