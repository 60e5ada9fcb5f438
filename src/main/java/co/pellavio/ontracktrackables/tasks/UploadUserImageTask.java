/*
 * Uploads the user's profile image with a POST and, on a 201, refreshes the profile screen and
 * confirms the upload. A loading dialog is shown in onPreExecute and closed at the start of
 * onPostExecute, and then the status code picks the reaction. The context doubles as the screen to
 * refresh, so it must be a ProfileActivity.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ProfileActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUserImageTask extends AsyncTask<String, Void, Pair<Integer, String>> {

    private LoadingDialogFragment progressDialog;
    private Context context;

    public UploadUserImageTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> response) {
        // Closing the dialog first means it goes away even when the response is null, a case that
        // shows no message.
        Dialogs.dismissDialog(context, progressDialog);

        if (response != null) {
            try {
                int statusCode = response.first;
                String responseBody = response.second;

                // The body is parsed before the switch, so invalid JSON shows the JSON error
                // dialog even for a 201 or 401.
                JSONObject jsonObject = new JSONObject(responseBody);

                switch (statusCode) {
                    // The JSON is passed to JSONManager.getUserImagePath before
                    // ProfileActivity.updateImage runs, and the confirmation dialog comes last;
                    // any context that isn't a ProfileActivity makes the cast throw.
                    case 201:
                        JSONManager.getUserImagePath(jsonObject);
                        ((ProfileActivity) context).updateImage();
                        Dialogs.getInstance().showAcceptDialog(context,
                                context.getString(R.string.ontrack_says),
                                context.getString(R.string.profile_activity_photo_uploaded_message),
                                context.getString(R.string.accept), false);

                        break;

                    // Only 422 shows the server's error body here; a 400 or any other unlisted
                    // code just leaves the loading dialog closed.
                    case 422:
                        Dialogs.getInstance().showHTTPError(context, jsonObject);
                        break;

                    case 401:
                        // A 401 hands the expired or rejected session to OnTrackManager.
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
