/*
 * POSTs a new issue ticket in the background behind a progress dialog. On a 201 it closes the
 * dialog of the given DialogFragment, has CommonProblemsActivity reload its problems, and confirms
 * the ticket to the user. 400 and 422 show the server's error JSON, and 401 invalidates the
 * session through OnTrackManager.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.CommonProblemsActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateIssueTicketTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    //Context
    private Context context;

    //Dialogs
    private LoadingDialogFragment progressDialog;
    /**
     * Its dialog is closed on success, so it must still have a dialog at that point, since
     * getDialog() is dereferenced directly.
     */
    private DialogFragment dialogFragment;

    public CreateIssueTicketTask(Context context, DialogFragment dialogFragment) {

        //Context
        this.context = context;

        //Dialogs
        this.dialogFragment = dialogFragment;
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WS Call
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    /**
     * context must be a CommonProblemsActivity because the success branch casts it; a null result
     * only closes the progress dialog.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //Data
        if(result != null) {

            // Parsing comes before the status check, so a body that is not JSON shows the
            // JSON-error dialog even on 201, and the entry dialog stays open. Codes other than
            // those below are ignored.
            try {

                //Status Code
                int statusCode = result.first;

                //JSON
                JSONObject responseJSON = new JSONObject(result.second);

                //Success
                if (statusCode == 201) {

                    dialogFragment.getDialog().dismiss();

                    ((CommonProblemsActivity)context).loadCommonProblems();

                    Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.common_problems_activity_ticket_created), context.getString(R.string.accept), false);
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
