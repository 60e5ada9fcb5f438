/*
 * Sends a PUT in the background behind a progress dialog and, on a 200, calls urlDeleted on the
 * HealthVaccinationActivity that started it. 400 and 422 show the server's error JSON and 401
 * invalidates the session; a null result or any other code only closes the progress dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthVaccinationActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteVaccinationFileTask extends AsyncTask<String,Void, Pair<Integer, String>> {

    //Dialogs
    private LoadingDialogFragment progressDialog;

    //Context
    private Context context;

    /**
     * context must be a HealthVaccinationActivity, since the success branch casts it.
     */
    public DeleteVaccinationFileTask(Context context) {

        //Context
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    /**
     * The delete goes out as a PUT, with params passed unchanged to executeTask.
     */
    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WS Call
        return WebServicesManager.executeTask(context, true, "PUT", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //Data
        if(result != null) {

            // Parsing precedes the status check, so a body that is not JSON shows the JSON-error
            // dialog and urlDeleted is not called, even on 200.
            try {

                //Status Code
                int statusCode = result.first;

                //JSON
                JSONObject responseJSON = new JSONObject(result.second);

                //Success
                if (statusCode == 200) {

                    ((HealthVaccinationActivity)context).urlDeleted();
                }

                //Sending failed
                else if (statusCode == 400 || statusCode == 422)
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
