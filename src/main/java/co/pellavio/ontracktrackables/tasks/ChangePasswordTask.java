/*
 * Sends a PUT through WebServicesManager in the background behind a progress dialog and reports
 * the outcome to the user on the UI thread. A 200 shows a password-changed confirmation, 400, 422
 * and 418 show the server's error JSON, and 401 ends the session through OnTrackManager.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AsyncTask<String, Void, Pair<Integer,String>> {

    //Dialogs
    private LoadingDialogFragment progressDialog;

    //Context
    private Context context;

    public ChangePasswordTask(Context context) {

        //Context
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WS Call
        return WebServicesManager.executeTask(context, true, "PUT", params);
    }

    /**
     * The progress dialog is closed before the null check, so a null result leaves the screen with
     * no message at all.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //Data
        if(result != null) {

            // Parsing happens before the status check, so a body that is not JSON shows the
            // JSON-error dialog whatever the status. Any status not listed below is ignored.
            try {

                //Status Code
                int statusCode = result.first;

                //JSON
                JSONObject responseJSON = new JSONObject(result.second);

                //Success
                if (statusCode == 200)
                    Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.profile_activity_change_password_success_message), context.getString(R.string.accept), false);

                //Sending failed
                else if (statusCode == 400 || statusCode == 422 || statusCode == 418)
                    Dialogs.getInstance().showHTTPError(context, responseJSON);

                //Invalid Token
                else if (statusCode == 401)
                    OnTrackManager.getInstance().invalidSession(context);

            } catch (JSONException e) {

                //Message
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }


        }
    }
}
