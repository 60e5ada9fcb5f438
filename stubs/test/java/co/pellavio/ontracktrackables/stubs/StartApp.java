/*
 * The start: the host that runs the app on this machine. It starts the stand-in servers, launches the
 * manifest's launcher activity under Robolectric, lets the main looper run so the app moves on by itself,
 * answers the system's permission dialog by granting what is asked, and prints each screen it reaches
 * (activity and visible texts) with a PNG of it under target/screens/. Given -Dlogin and -Dpassword it types
 * them into the login screen and presses its button. Run: see README ("Start the app").
 */
package co.pellavio.ontracktrackables.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.LoginActivity;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.PermissionsActivity;
import co.pellavio.ontracktrackables.activities.SplashScreenActivity;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int screens;

    @Test
    public void start() throws Exception {
        String login = System.getProperty("login");
        String password = System.getProperty("password");
        StubServers.start();
        AppRun.bindTrackingService();
        AppRun.playSounds();
        AppRun.battery(50);
        // With the choreographer paused, no frame is drawn on its own, unlike on a device's
        // display. So show() measures and lays out each screen itself through layOut before it
        // reads texts or draws a PNG.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);

        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        while (screen != null) {
            show(screen);
            Activity current = screen;
            if (screen instanceof PermissionsActivity) {
                for (int id : new int[]{R.id.b_request_phone_access, R.id.b_request_location_access, R.id.b_request_background_location_access}) {
                    View button = screen.findViewById(id);
                    if (!button.isShown()) continue;
                    button.performClick();
                    grantRequested(screen);
                }
                show(screen);
                screen.findViewById(R.id.b_continue).performClick();
            } else if (screen instanceof LoginActivity) {
                if (login == null || password == null) break;
                AppRun.type(screen, R.id.et_email, login);
                AppRun.type(screen, R.id.et_password, password);
                screen.findViewById(R.id.b_log_in).performClick();
            } else if (screen instanceof MainActivity) {
                ListView organizations = screen.findViewById(R.id.lv_objects);
                // The organizations, or the AM/PM routes of a user's only organization, which opens by itself.
                AppRun.waitUntil(() -> organizations.getAdapter() != null && organizations.getCount() > 0 || current.findViewById(R.id.tv_am).isShown());
                show(current);
                break;
            }
            AppRun.waitUntil(() -> startedFrom(current) != null || dialogOf(current) != null);
            Intent intent = startedFrom(current);
            if (intent == null) {
                show(current);
                break;
            }
            consume(current);
            // The next activity is built from the recorded intent, as Android would start it.
            // Unlike Android, which pauses and stops the screen left behind, this loop moves that
            // screen through no further lifecycle step.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        System.out.println("Start finished after " + screens + " screens; PNGs in target/screens/");
    }

    /** The system's permission dialog, answered by granting what was asked. */
    private static void grantRequested(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        // Every permission asked for is granted and reported as granted, with no choice shown. On
        // Android the system dialog lets the user deny any of them, and onRequestPermissionsResult
        // then carries PERMISSION_DENIED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (dialog != null && dialog.getComponent() == null) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // answered
        AppRun.waitUntil(() -> true);
    }

    private static Intent startedFrom(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static void consume(Activity activity) {
        if (shadowOf(activity).getNextStartedActivity() == null)
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static DialogFragment dialogOf(Activity activity) {
        if (!(activity instanceof FragmentActivity)) return null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && !(fragment instanceof LoadingDialogFragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) return (DialogFragment) fragment;
        return null;
    }

    /** Prints the screen (and a dialog over it) with its visible texts, and saves a PNG of each. */
    private void show(Activity activity) throws Exception {
        AppRun.waitUntil(() -> true);
        screens++;
        String name = String.format("%02d-%s", screens, activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        layOut(decor);
        System.out.println("=== Screen " + name + ": " + String.join(" | ", texts(decor, new ArrayList<>())));
        save(decor, name);
        DialogFragment dialog = dialogOf(activity);
        if (dialog != null) {
            View dialogDecor = dialog.getDialog().getWindow().getDecorView();
            layOut(dialogDecor);
            System.out.println("=== Dialog over it: " + String.join(" | ", texts(dialogDecor, new ArrayList<>())));
            save(dialogDecor, name + "-dialog");
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add((view instanceof Button ? "[" : "") + (((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "*".repeat(((TextView) view).getText().length()) : ((TextView) view).getText()) + (view instanceof Button ? "]" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The frame the paused display would run: measure and lay out at a phone's size. */
    private static void layOut(View view) {
        // Every screen gets a fixed width of 480 pixels and at most 800 pixels of height, and the
        // PNG in save has that width. On a device, the window takes the display's size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, Math.max(1, view.getMeasuredHeight()));
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
