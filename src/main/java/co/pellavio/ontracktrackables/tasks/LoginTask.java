/*
 * POSTs the login form off the main thread behind a progress dialog. On a 200 the session is
 * stored before LoginActivity.loggedIn is called, so whatever loggedIn starts can already use it.
 * A 401 or 422 shows the server's message, and a body that is not JSON shows the JSON error
 * dialog. A null result or any other status shows nothing and leaves the login screen as it is.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.LoginActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in without credentials in the header, stores the session and hands on to LoginActivity;
 * the context must be a LoginActivity.
 */
public class LoginTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    private LoadingDialogFragment progressDialog;

    public LoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // false: there is no session yet, so none is sent.
        return WebServicesManager.executeTask(context, false, "POST", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        Dialogs.dismissDialog(context, progressDialog);

        if (result != null) {
            try {
                int httpStatus = result.first;
                // Parsed before the status check, so showHTTPError can read the message of a
                // failed login only when its body is JSON.
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    // Writes SESSION_TOKEN and USER_LOGIN, which every later request sends.
                    JSONManager.setSessionToken(json);
                    ((LoginActivity) context).loggedIn();
                } else if (httpStatus == 401 || httpStatus == 422) {
                    // Wrong credentials come back as the server's error.
                    Dialogs.getInstance().showHTTPError(context, json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
