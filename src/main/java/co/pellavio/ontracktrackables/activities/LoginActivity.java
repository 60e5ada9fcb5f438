/*
 * Handles sign-in and password-reset requests from one click listener, which tells the two
 * controls apart by their view tags. Both actions read the trimmed e-mail. Logging in also checks
 * the password, packs this device's identifiers and the push token into a JSON string and starts
 * LoginTask. The reset request starts ForgotPasswordTask with the e-mail alone. The push token is
 * requested in onCreate and only read at click time. LoginTask calls loggedIn back, which opens
 * MainActivity and closes this screen.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.ForgotPasswordTask;
import co.pellavio.ontracktrackables.tasks.LoginTask;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;

/**
 * Asks for e-mail and password, logs in with this device's information and opens MainActivity;
 * also requests a password reset for the e-mail typed.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * View tags compared in onClick to choose the action.
     */
    private static final String LOG_IN = "LOG_IN";
    private static final String FORGOT_PASSWORD = "FORGOT_PASSWORD";

    private EditText etEmail;
    private EditText etPassword;
    /**
     * Requested on creation so it may have arrived by the time the user logs in; while it has not,
     * the device is sent without a push token.
     */
    private Task<String> pushTokenTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        View bLogIn = findViewById(R.id.b_log_in);
        bLogIn.setTag(LOG_IN);
        bLogIn.setOnClickListener(this);
        View tvForgotPassword = findViewById(R.id.tv_forgot_password);
        tvForgotPassword.setTag(FORGOT_PASSWORD);
        tvForgotPassword.setOnClickListener(this);

        pushTokenTask = FirebaseMessaging.getInstance().getToken();
    }

    @Override
    public void onClick(View v) {
        // Only the e-mail is trimmed; the password below is sent exactly as typed, spaces
        // included.
        String email = etEmail.getText().toString().trim();

        if (v.getTag().toString().equals(LOG_IN)) {
            String password = etPassword.getText().toString();
            // Each empty field gets its own error and nothing is sent.
            if (email.isEmpty())
                etEmail.setError(getString(R.string.login_activity_required_field));
            if (password.isEmpty())
                etPassword.setError(getString(R.string.login_activity_required_field));
            if (email.isEmpty() || password.isEmpty())
                return;

            // isSuccessful is false both while the token task is still running and after it has
            // failed, so both cases send an empty token.
            String pushToken = pushTokenTask.isSuccessful() ? pushTokenTask.getResult() : "";
            try {
                String deviceInformation = JSONManager.getDeviceInformation(DeviceManager.getInstance().getUUID(), pushToken,
                        DeviceManager.getInstance().getBrand(), DeviceManager.getInstance().getModel(),
                        DeviceManager.getInstance().getOSVersion(), "1.11.20");
                new LoginTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "ws/api/web/v1/w-s-authentication/login",
                        "email", email,
                        "password", password,
                        "device_information", deviceInformation);
            } catch (JSONException e) {
                // If the device JSON cannot be built, the request is not sent and the user gets no
                // message.
                e.printStackTrace();
            }
        } else if (v.getTag().toString().equals(FORGOT_PASSWORD)) {
            // A reset needs only the e-mail; the password field is not checked.
            if (email.isEmpty()) {
                etEmail.setError(getString(R.string.login_activity_required_field));
                return;
            }
            new ForgotPasswordTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/w-s-authentication/forgot-password",
                    "email", email);
        }
    }

    /**
     * Called by LoginTask once the session is stored; does what SplashScreenActivity does for a
     * stored session.
     */
    public void loggedIn() {
        // Crash reports are tagged with the login stored in shared preferences under USER_LOGIN.
        FirebaseCrashlytics.getInstance().setUserId(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN"));
        FirebaseMessaging.getInstance().subscribeToTopic("assistant");
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }
}
