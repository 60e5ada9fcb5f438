/*
 * End-to-end checks of how a user gets into and out of the app, driven through AppRun against the
 * StubServers backend. They cover the splash and permission screens, login success and failure,
 * password reset, logout and login again, and the maintenance and store-version answers.
 * Assertions read what the screens show, through dialogMessage, field errors and started
 * activities, and what the backend recorded. Tests that change backend or manager state put it
 * back in a finally block, so later tests in the same JVM see the defaults again.
 */
package co.pellavio.ontracktrackables.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.LoginActivity;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.MaintenanceActivity;
import co.pellavio.ontracktrackables.activities.PermissionsActivity;
import co.pellavio.ontracktrackables.activities.SplashScreenActivity;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.fragments.GeneralInformationDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Start, permissions, log in, forgot password, profile load, version check, maintenance, log out. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    /** The app's preferences outlive a test in this JVM: each test starts signed out, as a new user. */
    @Before
    public void signedOut() {
        // Without this, a token left by an earlier test could make the splash skip the login
        // screen that several tests expect.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
    }

    @Test
    public void firstStartAsksForThePermissionsThenOpensLogin() {
        // Only the servers are started. AppRun.launch would also grant every permission, but here
        // the splash must go to PermissionsActivity instead.
        StubServers.start();
        PermissionsActivity permissions = AppRun.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), PermissionsActivity.class);

        // Continue does nothing until everything is granted.
        AppRun.click(permissions, R.id.b_continue);
        // Nothing is started while no permission is granted.
        assertNull(shadowOf(permissions).peekNextStartedActivity());

        // Phone, fine location and background location are each requested through their own
        // button; answer checks each request and grants it.
        answer(permissions, R.id.b_request_phone_access, Manifest.permission.READ_PHONE_STATE);
        answer(permissions, R.id.b_request_location_access, Manifest.permission.ACCESS_FINE_LOCATION);
        answer(permissions, R.id.b_request_background_location_access, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // After all three grants, Continue must lead to LoginActivity; next fails after 30 s
        // otherwise.
        AppRun.click(permissions, R.id.b_continue);
        AppRun.next(permissions, LoginActivity.class);
    }

    @Test
    public void logInListsTheUsersOrganizations() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // The adapter fills after the backend answers, so the test waits for exactly two
        // organizations.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Northfield School", ((Organization) list.getAdapter().getItem(0)).getName());

        List<JSONObject> logins = StubServers.state().records("logins");
        // Reads the newest login record. device_information is checked as raw JSON text for the
        // app_version entry.
        assertTrue(logins.get(logins.size() - 1).optString("device_information").contains("\"app_version\":\"1.11.20\""));
    }

    @Test
    public void anEmptyPasswordIsRefusedWithoutARequest() {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        AppRun.type(login, R.id.et_email, AppRun.DRIVER);
        // Only the email is typed, so the password field is empty when Log in is pressed.
        AppRun.click(login, R.id.b_log_in);

        // The field error is set during the click itself, with no wait.
        assertNotNull(((EditText) login.findViewById(R.id.et_password)).getError());
        // A request would have come back with the backend's required-field error.
        AppRun.waitUntil(() -> true);
        // The single looper pass gives any request time to start. A loading dialog or error dialog
        // found here would mean a request was made.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loadingDialogFragment"));
        assertNull(dialogMessage(login));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsError() {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        AppRun.type(login, R.id.et_email, AppRun.DRIVER);
        AppRun.type(login, R.id.et_password, "wrong");
        AppRun.click(login, R.id.b_log_in);

        // The dialog appears only after the backend answers, so the test waits before comparing it
        // with error_invalid_credentials.
        AppRun.waitUntil(() -> dialogMessage(login) != null);
        assertEquals(login.getString(R.string.error_invalid_credentials), dialogMessage(login));
        // A failed login must leave no session token stored.
        assertSignedOut();
    }

    @Test
    public void forgotPasswordReachesTheBackendAndShowsItsAnswer() {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        AppRun.type(login, R.id.et_email, AppRun.DRIVER);
        // Only the email is typed; the reset request carries it.
        AppRun.click(login, R.id.tv_forgot_password);

        AppRun.waitUntil(() -> dialogMessage(login) != null);
        assertEquals(login.getString(R.string.login_activity_password_reseted), dialogMessage(login));
        // The newest password_resets record must hold the email that was typed.
        List<JSONObject> resets = StubServers.state().records("password_resets");
        assertEquals(AppRun.DRIVER, resets.get(resets.size() - 1).optString("email"));
    }

    @Test
    public void logOutReturnsToLoginClearsTheTokenAndLogInWorksAgain() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        AppRun.click(main, R.id.ll_log_out);

        LoginActivity login = AppRun.next(main, LoginActivity.class);
        // Logging out must also finish the main screen, not just start the login screen.
        AppRun.waitUntil(main::isFinishing);
        assertSignedOut();

        // The same LoginActivity instance must log in again after logout.
        AppRun.type(login, R.id.et_email, AppRun.DRIVER);
        AppRun.type(login, R.id.et_password, AppRun.DRIVER_PASSWORD);
        AppRun.click(login, R.id.b_log_in);
        AppRun.next(login, MainActivity.class);
    }

    @Test
    public void aMaintenanceAnswerOpensTheMaintenanceScreenWithItsMessage() {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        // Switched on after launch, so the splash still reaches the login screen and only the
        // login request gets the maintenance answer.
        StubServers.state().setMaintenance(true, "Back at noon");
        try {
            AppRun.type(login, R.id.et_email, AppRun.DRIVER);
            AppRun.type(login, R.id.et_password, AppRun.DRIVER_PASSWORD);
            AppRun.click(login, R.id.b_log_in);

            MaintenanceActivity maintenance = AppRun.next(login, MaintenanceActivity.class);
            TextView message = maintenance.findViewById(R.id.tv_message);
            AppRun.waitUntil(() -> message.getText().toString().equals("Back at noon"));
        } finally {
            // Put back even when the test fails, because the backend state outlives this test.
            StubServers.state().setMaintenance(false, null);
        }
    }

    @Test
    public void aNewerStoreVersionShowsTheUpdateDialog() {
        // Set before logIn, so the version check made while signing in sees a newer store version.
        StubServers.state().setStoreVersion("1.12.0");
        try {
            MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
            AppRun.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("updateVersionDialogFragment") != null);
            // While the update dialog shows, organizations are not listed: the list has no
            // adapter.
            assertNull(((ListView) main.findViewById(R.id.lv_objects)).getAdapter());

            DialogFragment update = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("updateVersionDialogFragment");
            // Pressing update must start an ACTION_VIEW intent for the market address of the app's
            // package.
            update.getDialog().findViewById(R.id.tv_update).performClick();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=co.pellavio.ontracktrackables", store.getDataString());
        } finally {
            StubServers.state().setStoreVersion(null);
            // The version cached in OnTrackManager also outlives the test and is cleared along
            // with the backend setting.
            OnTrackManager.getInstance().setCurrentStoreAppVersion(null);
        }
    }

    /** Presses a request button; the host's permission dialog grants what was asked. */
    private static void answer(PermissionsActivity activity, int button, String permission) {
        // The button's click records a permission request on the activity's shadow; the lines
        // below play the system dialog's part.
        AppRun.click(activity, button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant is recorded on the application first, so permission checks made while handling
        // the result already see it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The result is delivered by hand with the recorded request code; Robolectric shows no
        // permission dialog to answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static void assertSignedOut() {
        // hasSharedPreference must be false: a logout or failed login leaves no token key at all.
        assertFalse(OnTrackManager.getInstance().hasSharedPreference("SESSION_TOKEN"));
    }

    /** The message of the general information dialog shown on the screen, or null. */
    static String dialogMessage(FragmentActivity activity) {
        // Returns null when no fragment has the tag; otherwise it reads the MESSAGE argument the
        // dialog was created with.
        GeneralInformationDialogFragment dialog = (GeneralInformationDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("generalInformationDialogFragment");
        return dialog == null ? null : dialog.getArguments().getString(GeneralInformationDialogFragment.MESSAGE);
    }
}
