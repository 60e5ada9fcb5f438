/*
 * Checks, under Robolectric, that the app's resources hold together with AppTheme applied. It
 * covers a formatted string, the action-bar theme attribute, inflation of every activity layout,
 * the notification bar's starting visibility, and the drawables and strings the app looks up by
 * built names at run time. All checks sit in one test, and the first missing resource stops it.
 */
package co.pellavio.ontracktrackables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Every entry here is inflated in the loop below; a new activity layout is covered only once
     * it is added here.
     */
    private static final int[] ACTIVITY_LAYOUTS = {
            R.layout.activity_announcements, R.layout.activity_common_problems, R.layout.activity_digital_id,
            R.layout.activity_extra_passengers, R.layout.activity_health_biosafety_rules, R.layout.activity_health_form,
            R.layout.activity_health_historic_risk_list, R.layout.activity_health_instructions,
            R.layout.activity_health_options, R.layout.activity_health_report, R.layout.activity_health_result,
            R.layout.activity_health_vaccination, R.layout.activity_main, R.layout.activity_map,
            R.layout.activity_permissions, R.layout.activity_profile, R.layout.activity_reports,
            R.layout.activity_retries, R.layout.activity_scanner, R.layout.activity_splash_screen,
            R.layout.activity_template, R.layout.activity_trackables_list, R.layout.activity_training,
            R.layout.activity_video};

    @Test
    public void resourcesResolveAndActivityLayoutsInflateWithTheAppTheme() {
        // Wrapping the application in AppTheme gives the inflater the theme attributes an activity
        // using that theme would have.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        // The string takes an integer argument: 7 must format as "Stop 7".
        assertEquals("Stop 7", context.getString(R.string.map_activity_stop, 7));
        // Every activity calls getSupportActionBar(), so the theme must give one.
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. A nonzero data then
        // means the boolean is true.
        assertTrue(context.getTheme().resolveAttribute(R.attr.windowActionBar, value, true));
        assertNotEquals(0, value.data);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layout : ACTIVITY_LAYOUTS) {
            // The entry name becomes the failure message, so a failing layout is named; inflating
            // with a null root attaches nothing.
            assertNotNull(res.getResourceEntryName(layout), inflater.inflate(layout, null));
        }
        // MainActivity.showNotification only acts while the bar is GONE.
        assertEquals(View.GONE, inflater.inflate(R.layout.activity_main, null).findViewById(R.id.rl_notification_bar).getVisibility());

        // Names looked up at run time: OnTrackManager stop markers, PusherManager alarm titles and the
        // error codes the backend sends to Dialogs.showHTTPError.
        for (int i = 0; i <= 50; i++) {
            // getIdentifier returns 0 for an unknown name, and decodeResource then yields null.
            // That fails the check for that name; the loop covers marker_0 through marker_50, 51
            // drawables.
            int id = res.getIdentifier("marker_" + i, "drawable", context.getPackageName());
            assertNotNull("marker_" + i, BitmapFactory.decodeResource(res, id));
        }
        for (String name : new String[]{"algs", "algps", "algsm", "alv", "alch", "alacc", "ala", "ales"}) {
            // Builds names such as notification_algs_name; a result of 0 means the string does not
            // exist.
            assertNotEquals(name, 0, res.getIdentifier("notification_" + name + "_name", "string", context.getPackageName()));
        }
        for (String name : new String[]{"invalid_credentials", "unknown_email", "required_field", "not_found", "wrong_password"}) {
            // Builds names such as error_not_found, matching the codes the comment above says the
            // backend sends.
            assertNotEquals(name, 0, res.getIdentifier("error_" + name, "string", context.getPackageName()));
        }
    }
}
