/*
 * POSTs the given params through WebServicesManager in the background with a null context; the
 * response is dropped and nothing reaches the UI.
 */
package co.pellavio.ontracktrackables.tasks;

import android.os.AsyncTask;

import co.pellavio.ontracktrackables.managers.WebServicesManager;

public class CreateRouteFencedAreaIncidentTask extends AsyncTask<String,Void, Void> {

    @Override
    protected Void doInBackground(String... params) {

        //WebService call
        WebServicesManager.executeTask(null, true, "POST", params);

        return null;
    }
}
