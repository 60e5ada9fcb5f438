/*
 * POSTs the omission of a health form off the main thread behind a progress dialog, and reports
 * success to observers instead of acting itself. Observers must be added through onOkResult before
 * onPostExecute runs, because notifyObservers is called there just once. onCancelResult keeps no
 * observer, so callers hear of no failure. Success here is 201, not the 200 most of the other
 * tasks check; a 422 shows the server's error and a 401 ends the session.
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
import co.pellavio.ontracktrackables.util.MetaObservable;
import co.pellavio.ontracktrackables.util.ObservableStatus;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts that the pending health form is omitted and tells observers registered through onOkResult
 * when the server answers 201.
 */
public class OmitHealthFormTask extends AsyncTask<String, Void, Pair<Integer, String>> implements ObservableStatus {

    //Objects
    private MetaObservable observableStatus;

    //Dialogs
    private LoadingDialogFragment progressDialog;

    //Context
    private Context context;

    /**
     * The MetaObservable is created here and given this task, so observers can be added before
     * execute is called.
     */
    public OmitHealthFormTask(Context context) {

        //Context
        this.context = context;

        //Objects
        observableStatus = new MetaObservable(this);
    }

    @Override
    protected void onPreExecute() {

        //Dialogs
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {

        //WebService call
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {

        //Dialogs
        Dialogs.dismissDialog(context, progressDialog);

        //No result
        if (result == null)
            return;

        // Parsing comes first, so a 201 whose body is not JSON throws before any observer is told.
        try {

            //Service Status Code
            int statusCode = result.first;

            //JSON
            JSONObject responseJSON = new JSONObject(result.second);

            //Success
            if (statusCode == 201)
                observableStatus.notifyObservers();

            //Omitting failed
            else if (statusCode == 422)
                Dialogs.getInstance().showHTTPError(context, responseJSON);

            //Invalid Token
            else if (statusCode == 401)
                OnTrackManager.getInstance().invalidSession(context);

        } catch (JSONException e) {
            e.printStackTrace();
            Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title), context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
        }
    }

    // ********************************************************************************************
    //
    // ObservableStatus Methods
    //
    // ********************************************************************************************

    @Override
    public void onOkResult(Observer observer) {
        // Every observer added here is notified together on a 201.
        observableStatus.addObserver(observer);
    }

    /**
     * Left empty: a failed omission reaches no observer, and the user sees only whatever dialog
     * onPostExecute shows.
     */
    @Override
    public void onCancelResult(Observer observer) {

    }
}
