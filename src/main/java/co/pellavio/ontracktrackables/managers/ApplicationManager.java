package co.pellavio.ontracktrackables.managers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MaintenanceActivity;
import co.pellavio.ontracktrackables.listeners.OnTrackListener;

import com.google.firebase.FirebaseApp;

/**
 * The app's Application. It holds the application context for the managers, the listeners of the
 * screen and dialog in front, and tells whether the app has just come back from the background.
 */
public class ApplicationManager extends Application {

    private static Context context;
    // Read from worker threads (tracking, push channels, demo).
    private static volatile OnTrackListener onTrackListener;
    private static volatile OnTrackListener dialogOnTrackListener;

    // The fields below are used on the main thread only. An app is in the background once all
    // its activities are stopped, other than for a configuration change.
    private static int startedActivities;
    private static boolean inBackground;
    private static boolean backFromBackground;
    private static boolean outsideOfApp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the managers' singletons read it when they load.
        context = getApplicationContext();
        startedActivities = 0;
        inBackground = false;
        // Reads the google_services values; the app's FirebaseMessaging calls need it.
        FirebaseApp.initializeApp(this);
        // TrackingService posts its foreground notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channels_location_channel),
                    getString(R.string.notification_channels_location_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the start that ends a stay in the background counts, so moving from one
                // screen to another never does.
                backFromBackground = startedActivities == 0 && inBackground;
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                if (startedActivities == 0)
                    inBackground = !activity.isChangingConfigurations();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The screen in front, or null while none is resumed.
     */
    public static OnTrackListener getOnTrackListener() {
        return onTrackListener;
    }

    public static void setOnTrackListener(OnTrackListener listener) {
        onTrackListener = listener;
    }

    /**
     * The dialog in front, or null while none is resumed.
     */
    public static OnTrackListener getDialogOnTrackListener() {
        return dialogOnTrackListener;
    }

    public static void setDialogOnTrackListener(OnTrackListener listener) {
        dialogOnTrackListener = listener;
    }

    public static boolean hasPermission(String manifestPermission) {
        return ContextCompat.checkSelfPermission(context, manifestPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions the permissions screen asks for: phone state and fine location, and from
     * Android 10 on also background location.
     */
    public static boolean permissionsGranted() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE)
                && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    /**
     * Called from onResume of the screens. isOutsideOfApp then tells, until the next pause,
     * whether this resume brings the app back from the background.
     */
    public static void activityResumed() {
        outsideOfApp = backFromBackground;
        backFromBackground = false;
    }

    public static void activityPaused() {
        outsideOfApp = false;
    }

    public static boolean isOutsideOfApp() {
        return outsideOfApp;
    }

    /**
     * The server answered 203: it is under maintenance. Called on the request's worker thread;
     * the maintenance screen replaces the app's screens.
     */
    public static void onMaintenance(Context context) {
        Intent intent = new Intent(context, MaintenanceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
