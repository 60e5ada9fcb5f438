package co.pellavio.ontracktrackables;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import co.pellavio.ontracktrackables.activities.LoginActivity;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.SplashScreenActivity;
import co.pellavio.ontracktrackables.services.TrackingService;
import co.pellavio.ontracktrackables.stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would under Robolectric, against the stand-ins of stubs/. */
public final class AppRun {

    public static final String DRIVER = "driver@example.com";
    public static final String DRIVER_PASSWORD = "driver123";

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private AppRun() {
    }

    /** Starts the stand-in servers (once per JVM) and grants what the system's permission dialog would. */
    public static void start() {
        StubServers.start();
        // Frames run only when a caller lays views out: MainActivity pulses a view endlessly, and frames run inside idle() would never let the looper idle.
        ShadowChoreographer.setPaused(true);
        grantPermissions();
        bindTrackingService();
        playSounds();
        battery(50);
    }

    /** What Android's battery service keeps broadcasting (sticky), which the host lacks: the level, on battery. */
    public static void battery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The phone's audio: the app's raw sounds play (MediaPlayer.create would otherwise give null). */
    public static void playSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** What Android does for the app's bindService: creates the tracking service and hands its binder on. */
    public static TrackingService bindTrackingService() {
        Application app = RuntimeEnvironment.getApplication();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), service.onBind(null));
        return service;
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper (and the clock) until the condition holds, while background tasks reach the stand-ins. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen of the given type the app started (screens started before it are passed over), built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitUntil(() -> {
            Intent started = peek(from);
            while (started != null && (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()))) {
                pop(from);
                started = peek(from);
            }
            return started != null;
        });
        Intent intent = pop(from);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen as the system rebuilds it from the state it saved (a rotation, a restored process). */
    public static <T extends Activity> T rebuilt(T screen) {
        Bundle state = new Bundle();
        CONTROLLERS.get(screen).pause().saveInstanceState(state).stop().destroy();
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state);
        CONTROLLERS.put(controller.get(), controller);
        waitUntil(() -> true);
        return controller.get();
    }

    private static Intent pop(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent peek(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Launches the app from its launcher screen and returns the screen the splash moves on to. */
    public static <T extends Activity> T launch(Class<T> expected) {
        start();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return next(splash, expected);
    }

    /** Logs in through the login screen and returns the main screen it opens. */
    public static MainActivity logIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.b_log_in);
        MainActivity main = next(login, MainActivity.class);
        waitUntil(() -> true);
        return main;
    }
}
