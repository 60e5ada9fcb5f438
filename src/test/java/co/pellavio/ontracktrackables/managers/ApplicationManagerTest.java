/*
 * Checks three parts of ApplicationManager under Robolectric: how its activityResumed and
 * activityPaused calls decide isOutsideOfApp, which runtime permissions permissionsGranted
 * requires, and that the app's context has the location notification channel.
 */
package co.pellavio.ontracktrackables.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import co.pellavio.ontracktrackables.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    @Test
    public void onlyAReturnFromTheBackgroundIsOutsideOfApp() {
        // ApplicationManager is told of each resume and pause by hand, in the order real
        // activities report them.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ApplicationManager.activityResumed();
        assertFalse(ApplicationManager.isOutsideOfApp());

        // Another screen of the app opens over the first.
        first.pause();
        ApplicationManager.activityPaused();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        ApplicationManager.activityResumed();
        // The first screen stops only after the second has resumed, as when one screen opens over
        // another, so no return is seen.
        first.stop();
        assertFalse(ApplicationManager.isOutsideOfApp());

        // Home, then back to the app.
        second.pause();
        ApplicationManager.activityPaused();
        second.stop();
        // The second screen stops before resuming again, as after Home, so this resume counts as a
        // return.
        second.start().resume();
        ApplicationManager.activityResumed();
        assertTrue(ApplicationManager.isOutsideOfApp());

        // A pause without leaving (e.g. a system dialog) is no new return.
        second.pause();
        ApplicationManager.activityPaused();
        // A resume right after a pause, with no stop between, must not count as coming back.
        second.resume();
        ApplicationManager.activityResumed();
        assertFalse(ApplicationManager.isOutsideOfApp());
    }

    @Test
    public void permissionsNeedPhoneStateFineAndBackgroundLocation() {
        // Nothing is granted yet, so the check fails.
        assertFalse(ApplicationManager.permissionsGranted());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // SDK 35 also needs background location.
        assertFalse(ApplicationManager.permissionsGranted());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(ApplicationManager.permissionsGranted());
    }

    @Test
    public void createsTheChannelOfTheTrackingNotification() {
        Context context = ApplicationManager.getContext();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The channel named by notification_channels_location_channel must exist without the test
        // creating it.
        assertNotNull(notificationManager.getNotificationChannel(context.getString(R.string.notification_channels_location_channel)));
    }
}
