/*
 * Runs the app's web tasks against the backend and reads the outcome from the general information
 * dialog that the login screen shows. setUp launches a fresh LoginActivity before each test, and
 * every task is run on the thread pool executor, so its result arrives later. shownMessage waits
 * through AppRun.waitUntil until the dialog tagged generalInformationDialogFragment has been
 * created, then returns its tv_message text. Side effects on the backend are checked through
 * StubServers.state().
 */
package co.pellavio.ontracktrackables.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.util.Pair;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.LoginActivity;
import co.pellavio.ontracktrackables.stubs.StubServers;
import co.pellavio.ontracktrackables.tasks.ForgotPasswordTask;
import co.pellavio.ontracktrackables.tasks.GetAllRoutesTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's tasks against the stand-in backend over HTTPS: a 200, a 422 and a 401 of executeTask, and a JSON POST. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

    /**
     * The screen the tasks report to; a new one is launched before each test.
     */
    private LoginActivity activity;

    @Before
    public void setUp() {
        activity = AppRun.launch(LoginActivity.class);
    }

    @Test
    public void aKnownEmailGetsItsPasswordReset() throws Exception {
        new ForgotPasswordTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/w-s-authentication/forgot-password", "email", AppRun.DRIVER);

        assertEquals(activity.getString(R.string.login_activity_password_reseted), shownMessage());
        boolean recorded = false;
        // True if any password reset on record carries the driver's email; records from earlier
        // tests may be there too.
        for (JSONObject reset : StubServers.state().records("password_resets")) recorded |= reset.getString("email").equals(AppRun.DRIVER);
        assertTrue(recorded);
    }

    @Test
    public void anUnknownEmailShowsTheBackendsError() {
        new ForgotPasswordTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/w-s-authentication/forgot-password", "email", "nobody@example.com");

        // The backend's unknown-email error is shown wrapped in the ws_error_user_friendly_message
        // text.
        assertEquals(activity.getString(R.string.ws_error_user_friendly_message, activity.getString(R.string.error_unknown_email)), shownMessage());
    }

    @Test
    public void aSessionTheBackendDoesNotKnowIsInvalid() {
        OnTrackManager.getInstance().setSharedPreference("USER_LOGIN", AppRun.DRIVER);
        // The user login is known but the token was never issued by the backend, so the request is
        // rejected as an invalid session.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", "token-of-another-run");

        new GetAllRoutesTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/route-schedule/get-organization-route-schedules", "id_organization", "1");

        assertEquals(activity.getString(R.string.ws_invalid_session_message), shownMessage());
    }

    @Test
    public void aJsonPostReachesTheBackend() throws Exception {
        // executeTaskApplicationJSON takes a full URL, so the base from the system property
        // ontrack.url.base is put before the path, unlike executeTask.
        Pair<Integer, String> response = WebServicesManager.executeTaskApplicationJSON(null, false, WebServicesManager.POST,
                System.getProperty("ontrack.url.base") + "ws/api/web/v1/w-s-authentication/login", "email", AppRun.DRIVER, "password", AppRun.DRIVER_PASSWORD);

        assertEquals(200, (int) response.first);
        // The login answer echoes the email, which shows the JSON body was read on the backend.
        assertEquals(AppRun.DRIVER, new JSONObject(response.second).getString("email"));
    }

    private String shownMessage() {
        // dialog() is looked up again on each poll, since the fragment is added only after the
        // task finishes and its Dialog exists only once created.
        AppRun.waitUntil(() -> dialog() != null && dialog().getDialog() != null);
        return ((TextView) dialog().getDialog().findViewById(R.id.tv_message)).getText().toString();
    }

    private DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("generalInformationDialogFragment");
    }
}
