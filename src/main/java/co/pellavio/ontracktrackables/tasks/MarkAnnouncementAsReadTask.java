/*
 * POSTs the read mark off the main thread behind a progress dialog. The local flag changes only
 * after the server answers 200, so a failed request leaves the announcement unread in the list. A
 * 422 shows the server's error, a 401 ends the session, and a body that is not JSON shows the JSON
 * error dialog.
 */
package co.pellavio.ontracktrackables.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.AnnouncementsActivity;
import co.pellavio.ontracktrackables.entities.Announcement;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks an announcement as read on the server, then marks it locally and refreshes the list and
 * the unread count.
 */
public class MarkAnnouncementAsReadTask extends AsyncTask<String, Void, Pair<Integer, String>> {
    private Context context;
    /**
     * The object the caller passed in; setRead changes it before refreshAnnouncements runs.
     */
    private Announcement announcement;
    private LoadingDialogFragment progressDialog;

    /**
     * The context must be an AnnouncementsActivity, since a successful response casts it.
     */
    public MarkAnnouncementAsReadTask(Context context, Announcement announcement) {
        this.context = context;
        this.announcement = announcement;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = Dialogs.getInstance().showProgressDialog(context);
    }

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        // params carry the request as the caller passes them; the announcement field is not read
        // here, so the caller must name it in params.
        return WebServicesManager.executeTask(context, true, "POST", params);
    }

    /**
     * @param result Result from the request
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Dismissed first, so the spinner is gone whichever branch follows.
        Dialogs.dismissDialog(context, progressDialog);

        if (result != null) {
            try {
                int httpStatus = result.first;
                // Parsed before the status check, so even a 200 with a body that is not JSON
                // leaves the announcement unread and shows the JSON error dialog.
                JSONObject json = new JSONObject(result.second);

                if (httpStatus == 200) {
                    // The same two steps the training branch of AnnouncementsAdapter takes.
                    announcement.setRead(true);
                    ((AnnouncementsActivity) context).refreshAnnouncements();
                } else if (httpStatus == 422) {
                    Dialogs.getInstance().showHTTPError(context, json);
                } else if (httpStatus == 401) {
                    OnTrackManager.getInstance().invalidSession(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_json_error_title),
                        context.getString(R.string.ws_json_error_message), context.getString(R.string.accept), false);
            }
        }
    }
}
