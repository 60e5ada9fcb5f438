/*
 * POSTs a stop request in the background behind a progress dialog. On a 201 it tells the
 * SelectStopForMissingStopDialogFragment that launched it that the request went out and shows a
 * confirmation. 400 and 422 show the server's error JSON, 401 invalidates the session, and any
 * other code only closes the progress dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.fragments.SelectStopForMissingStopDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateStopRequestTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    //Dialogs
    private LoadingDialogFragment progressDialog;

    //Context
    private Context context;
    /**
     * Must be a SelectStopForMissingStopDialogFragment, because the success branch casts it to
     * call requestSent and any other type throws there.
     */
    private DialogFragment dialogFragment;

    public CreateStopRequestTask(Context context, DialogFragment dialogFragment) {

        //Context
        this.context = context;

        this.dialogFragment = dialogFragment;
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    /**
     * Runs off the UI thread; params go unchanged to executeTask with the POST method.
     */
    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WS Call
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    /**
     * The progress dialog is closed first, so a null result ends silently with nothing else on
     * screen.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //Data
        if(result != null) {

            // A body that is not JSON goes to the JSON-error dialog even on 201, so requestSent is
            // then never called.
            try {

                //Status Code
                int statusCode = result.first;

                //JSON
                JSONObject responseJSON = new JSONObject(result.second);

                //Success
                if (statusCode == 201) {

                    ((SelectStopForMissingStopDialogFragment)dialogFragment).requestSent();

                    Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.map_activity_request_sent), context.getString(R.string.accept), false);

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
