/*
 * Uploads the given files as form data and hands the stored file's URL back to the vaccination
 * screen. onPreExecute shows a loading dialog, doInBackground sends the files with the params off
 * the UI thread, and onPostExecute closes the dialog and branches on the status code. The context
 * must be a HealthVaccinationActivity for a 201 to be delivered.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthVaccinationActivity;
import co.pellavio.ontracktrackables.entities.FileObject;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import global.ontrack.utilsmodule.Operations;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVaccinationFileTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    private LoadingDialogFragment progressDialog;
    private Context context;
    /**
     * The list is kept by reference and read in doInBackground on a worker thread.
     */
    private ArrayList<FileObject> files;

    public UploadVaccinationFileTask(Context context, ArrayList<FileObject> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        // No HTTP method is passed here; executeTaskFormData takes the files list along with the
        // params.
        return WebServicesManager.executeTaskFormData(context, true, files, params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> response) {
        // The dialog closes first on every path; a null response then shows nothing else.
        Dialogs.dismissDialog(context, progressDialog);

        if (response != null) {
            try {
                int statusCode = response.first;
                String responseBody = response.second;

                // Parsing precedes the switch, so a non-JSON body shows the JSON error dialog
                // whatever the status code.
                JSONObject jsonObject = new JSONObject(responseBody);

                switch (statusCode) {
                    case 201:
                        // Operations.getString reads the url field of the 201 body, and
                        // fileUploaded on the activity receives it.
                        String url = Operations.getString(jsonObject, "url");
                        ((HealthVaccinationActivity) context).fileUploaded(url);
                        break;

                    case 400:
                    case 422:
                        Dialogs.getInstance().showHTTPError(context, jsonObject);
                        break;

                    case 401:
                        OnTrackManager.getInstance().invalidSession(context);
                        break;
                }
            } catch (JSONException e) {
                Dialogs.getInstance().showAcceptDialog(context,
                        context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message),
                        context.getString(R.string.accept), false);
            }
        }
    }
}
