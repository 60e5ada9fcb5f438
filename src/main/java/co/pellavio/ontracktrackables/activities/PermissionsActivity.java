/*
 * Gates entry to the app on runtime permissions: phone state, fine location and, on Android 10 and
 * later, background location each get a button that requests the permission and a label that
 * replaces the button once it is granted. check() works out every row's visibility from the live
 * permission state. It runs after the views are bound in onCreate, again in onResume and after
 * each permission result, so changes made in system settings show up on return. The continue
 * button moves on only once ApplicationManager.permissionsGranted() is true. It opens the main
 * screen when a session token is stored and the login screen otherwise.
 */
package co.pellavio.ontracktrackables.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PermissionsActivity extends AppCompatActivity{
    private Button bRequestPhoneAccess;
    private Button bRequestLocationAccess;
    private Button bRequestBackgroundLocationAccess;
    private Button bContinue;
    private TextView tvRequestPhoneAccess;
    private TextView tvRequestLocationAccess;
    private TextView tvRequestBackgroundLocationAccess;
    private LinearLayout llRequestBackgroundLocationAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Oculta el action bar
        getSupportActionBar().hide();

        // The views must be bound before check() touches them.
        loadActivity();
        check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the grants on return, for example from the app-details settings screen opened
        // after a permanent denial.
        check();
    }

    private void loadActivity() {
        bRequestPhoneAccess = (Button) findViewById(R.id.b_request_phone_access);
        bRequestPhoneAccess.setOnClickListener(view -> requestPermission(Manifest.permission.READ_PHONE_STATE));

        tvRequestPhoneAccess = (TextView) findViewById(R.id.tv_request_phone_access);

        bRequestLocationAccess = (Button) findViewById(R.id.b_request_location_access);
        bRequestLocationAccess.setOnClickListener(view -> requestPermission(Manifest.permission.ACCESS_FINE_LOCATION));

        tvRequestLocationAccess = (TextView) findViewById(R.id.tv_request_location_access);

        llRequestBackgroundLocationAccess = (LinearLayout) findViewById(R.id.ll_request_background_location_access);

        bRequestBackgroundLocationAccess = (Button) findViewById(R.id.b_request_background_location_access);
        bRequestBackgroundLocationAccess.setOnClickListener(view -> requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        tvRequestBackgroundLocationAccess = (TextView) findViewById(R.id.tv_request_background_location_access);

        bContinue = (Button) findViewById(R.id.b_continue);
        bContinue.setOnClickListener(view -> permissionsGranted());
    }

    private void check() {
        bRequestPhoneAccess.setVisibility(isPermissionGranted(Manifest.permission.READ_PHONE_STATE) ? View.GONE : View.VISIBLE);
        tvRequestPhoneAccess.setVisibility(isPermissionGranted(Manifest.permission.READ_PHONE_STATE) ? View.VISIBLE : View.GONE);

        bRequestLocationAccess.setVisibility(isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) ? View.GONE : View.VISIBLE);
        tvRequestLocationAccess.setVisibility(isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) ? View.VISIBLE : View.GONE);

        // Hidden below Android 10, where background location is not a separate permission, and
        // until fine location is granted, since background access builds on it; for example, API
        // 29 with fine location denied gives GONE.
        llRequestBackgroundLocationAccess.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) ? View.VISIBLE : View.GONE);

        // On older versions the children are left alone because their parent row is already GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bRequestBackgroundLocationAccess.setVisibility(isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? View.GONE : View.VISIBLE);
            tvRequestBackgroundLocationAccess.setVisibility(isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? View.VISIBLE : View.GONE);
        }

        // The dimmed button stays clickable; permissionsGranted() repeats the check, so a tap at
        // 0.3 alpha does nothing.
        bContinue.setAlpha(ApplicationManager.permissionsGranted() ? 1.0F : 0.3F);
    }

    private void permissionsGranted() {
        if (ApplicationManager.permissionsGranted()) {
            // The preferences are created before the session token and login are read from them.
            OnTrackManager.getInstance().createSharedPreferences();
            Intent intent;

            // A stored SESSION_TOKEN skips the login screen; the crash reporter is tagged with the
            // stored USER_LOGIN first.
            if (OnTrackManager.getInstance().hasSharedPreference("SESSION_TOKEN")) {
                // Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN"));

                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, LoginActivity.class);
            }

            startActivity(intent);
            // finish() removes this screen from the back stack, so Back does not return to the
            // permission checklist.
            finish();
        }
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String permission) {
        // Asks for one permission per request, always with request code 0; the result handler
        // ignores the code and reads only index 0.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Refreshes first, so a grant immediately swaps the button for its label.
        check();

        // The settings dialog appears only for a denial where shouldShowRequestPermissionRationale
        // is false, which Android reports once the user has chosen not to be asked again; an
        // ordinary denial just leaves the request button visible.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Results are empty when the request was interrupted
            if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){

                // The listener is registered before the dialog is shown; button 0 opens this app's
                // details page in system settings, and onResume re-checks on the way back.
                Dialogs.getInstance().setListener((btn) -> {
                    if (btn == 0){
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }});

                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.permissions_activity_denied_message), getString(R.string.permissions_activity_setup), getString(R.string.cancel), false);
            }
        }
    }
}
