/*
 * Starting screen that resets the session managers and shows up to two saved organization logos.
 * It then checks that Google Play services are usable before going on. When they are, it waits 1.5
 * seconds and opens one of three screens. Without the app's permissions it opens the permissions
 * screen. With them, it opens the main screen when a session token is saved, and the login screen
 * otherwise. The splash then finishes.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.PusherManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SplashScreenActivity extends BaseActivity
{
    private ImageView ivOrgLogo1;
    private ImageView ivOrgLogo2;
    private TextView tvAlliance;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The manager is obtained before super.onCreate, so it exists by the time BaseActivity's
        // onCreate runs.
        OnTrackManager.getInstance();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        // Both managers are reset on every launch, before anything reads their state.
        OnTrackManager.getInstance().reset();
        PusherManager.getInstance().reset();

        getSupportActionBar().hide();
        ivOrgLogo1 = findViewById(R.id.iv_org_logo_1);
        ivOrgLogo2 = findViewById(R.id.iv_org_logo_2);
        tvAlliance = findViewById(R.id.tv_alliance);

        if (OnTrackManager.getInstance().getSharedPreference("ORGANIZATION_LOGOS") != null)
        {
            // Logo URLs are stored joined by "<<"
            String urls = OnTrackManager.getInstance().getSharedPreference("ORGANIZATION_LOGOS");
            // "<<" is not a regex metacharacter, so it splits literally. One URL fills the first
            // logo, two fill both, and three or more show no logo and no alliance text.
            String[] parts = urls.split("<<");

            if (parts.length == 1)
            {
                tvAlliance.setVisibility(View.VISIBLE);
                ivOrgLogo1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(parts[0], ivOrgLogo1);
            }
            else if (parts.length == 2)
            {
                tvAlliance.setVisibility(View.VISIBLE);
                ivOrgLogo1.setVisibility(View.VISIBLE);
                ivOrgLogo2.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(parts[0], ivOrgLogo1);
                ImageLoader.getInstance().displayImage(parts[1], ivOrgLogo2);
            }
        }

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // If Play services are unavailable, errors the user can resolve show a dialog; 2404 is its
        // request code, and onActivityResult checks again. Cancelling it, or an error that cannot
        // be resolved, closes the screen.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (googleApiAvailability.isUserResolvableError(resultCode))
            {
                googleApiAvailability.getErrorDialog(this, resultCode, 2404, dialog -> finish()).show();
            }
            else
            {
                finish();
            }
        }
        else
        {
            // The 1500 ms delay keeps the splash visible before moving on.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Preferences are created before SESSION_TOKEN is read below.
                    OnTrackManager.getInstance().createSharedPreferences();

                    Intent i;
                    if (ApplicationManager.permissionsGranted())
                    {
                        if (OnTrackManager.getInstance().hasSharedPreference("SESSION_TOKEN"))
                        {
                            // A logged-in start tags crash reports with the login and subscribes
                            // to the "assistant" topic before opening the main screen.
                            FirebaseCrashlytics.getInstance().setUserId(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN"));
                            FirebaseMessaging.getInstance().subscribeToTopic("assistant");
                            i = new Intent(SplashScreenActivity.this, MainActivity.class);

                        }
                        else
                        {
                            i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        }
                    }
                    else
                    {
                        i = new Intent(SplashScreenActivity.this, PermissionsActivity.class);
                    }

                    startActivity(i);
                    // Finishing removes the splash, so Back from the next screen does not return
                    // here.
                    finish();
                }
            }, 1500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from resolving Play services: the screen starts again and repeats the check.
        if (requestCode == 2404)
        {
            // recreate runs onCreate again, so the manager reset and the Play services check both
            // repeat.
            recreate();
        }
    }
}
