/*
 * Each test signs in as the monitor, finds route schedule 11 in the main list, selects it, and
 * then sends a notice from outside the app. It then waits for the notice's effect on the selected
 * schedule or on the notification bar. The Socket.IO and Pusher tests resend their notice every
 * two seconds inside AppRun.waitUntil, because the app's connection may not be ready when the
 * first one goes out. The FCM test delivers one message and checks the result straight away. post
 * makes form-encoded HTTPS calls to the address StubServers.start returns, the way a second phone
 * would.
 */
package co.pellavio.ontracktrackables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.stubs.FcmDelivery;
import co.pellavio.ontracktrackables.stubs.StubServers;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Live notices reaching the monitor's open route schedule (11: route 21, vehicle ABC123, shared with the driver):
 * Socket.IO, Pusher and FCM.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeNoticesTest {

    private MainActivity main;

    /** The app's preferences outlive a test in this JVM: each test signs in anew. */
    @Before
    public void openRouteSchedule() {
        // The notification sound: the media player plays whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // logIn goes through AppRun.launch(LoginActivity.class), which fails unless the splash
        // moves on to the login screen, so the stored token is cleared first.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
        main = AppRun.logIn("monitor@example.com", "monitor123");
        ListView list = main.findViewById(R.id.lv_objects);
        // The list fills after a round trip to the backend, so the next line polls position until
        // it stops returning -1.
        AppRun.click(main, R.id.tv_am);
        AppRun.waitUntil(() -> position(list) >= 0);
        // The row view is passed as null; the list's item-click listener receives only the
        // position found and id 0.
        list.performItemClick(null, position(list), 0);
        // Selection counts as done once OnTrackManager holds the schedule, which is where the
        // tests read passengers from.
        AppRun.waitUntil(() -> OnTrackManager.getInstance().getSelectedRouteSchedule() != null);
    }

    @Test
    public void aScanOnTheDriversPhoneMarksThePassengerPickedUp() throws Exception {
        // Fetched once before the event is sent. The repeat condition polls this object's status,
        // so the test expects the notice to change the instance held by the selected schedule.
        Trackable passenger = OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode("ST-1004");
        // Logs the driver in through the backend's login endpoint with an empty JSON
        // device_information. It builds a Basic header from the driver email and the returned
        // token, joined by a colon, encoded as UTF-8 and then as Base64.
        String driver = "Basic " + Base64.getEncoder().encodeToString((AppRun.DRIVER + ":" + new JSONObject(post("w-s-authentication/login", null,
                "email", AppRun.DRIVER, "password", AppRun.DRIVER_PASSWORD, "device_information", "{}")).getString("token")).getBytes(StandardCharsets.UTF_8));
        // The current UTC time in "yyyy-MM-dd HH:mm:ss" form, used as the event's date_generated.
        String now = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // Sent again while the app's socket is still connecting.
        repeatUntil(() -> post("w-s-events/new-event", driver, "abbreviation", "EV-TP", "fk_route_schedule", "11", "code", "ST-1004",
                "id_device", "352099001761481", "date_generated", now), () -> passenger.getStatus() == 1);
    }

    @Test
    public void anAnnouncementToTheMonitorIsShown() {
        // The notification bar's title view; the condition compares its text with the announcement
        // title.
        TextView title = main.findViewById(R.id.tv_notification_title);

        // To the monitor's personal channel (person 102), again while the app is still subscribing.
        repeatUntil(() -> StubServers.state().addAnnouncement("102", "AN-GA", "Road closed", "Take the north exit"),
                () -> title.getText().toString().equals("Road closed"));
    }

    @Test
    public void aHealthFormFilledForAPassengerUpdatesIt() {
        // No wait follows this call, so the assertions expect deliver to have updated passenger
        // ST-1004 of route 21 before it returns.
        FcmDelivery.deliver(Map.of("route_id", "21", "code", "ST-1004", "risk", "2"));

        // Looked up only after delivery, from the schedule selected in setup.
        Trackable passenger = OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode("ST-1004");
        assertTrue(passenger.getHealth().isFilled());
        assertEquals(2, passenger.getHealth().getRisk());
    }

    /**
     * Returns the adapter position of the RouteSchedule with id "11", skipping items of other
     * types, or -1 when there is no adapter or no match. For example, with two headers before it,
     * schedule 11 gives 2.
     */
    private static int position(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof RouteSchedule && ((RouteSchedule) list.getAdapter().getItem(i)).getId().equals("11")) return i;
        return -1;
    }

    /**
     * Like Runnable, but run may throw checked exceptions, such as those from post; repeatUntil
     * wraps them in AssertionError.
     */
    interface Send {
        void run() throws Exception;
    }

    /** Sends every 2 s until the notice has arrived. */
    private static void repeatUntil(Send send, BooleanSupplier arrived) {
        // A one-element array lets the lambda change the next send time; starting at 0 makes the
        // first poll send at once.
        long[] next = {0};
        AppRun.waitUntil(() -> {
            // Each waitUntil pass takes about 120 ms (100 ms of looper time plus a 20 ms sleep). A
            // send sets next to now plus 2000, so roughly every seventeenth pass sends again.
            // Within waitUntil's 30 s limit that is about 15 sends.
            if (System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 2000;
                try {
                    send.run();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // Checked on every pass, including the pass that has just sent.
            return arrived.getAsBoolean();
        });
    }

    /** Another phone's call to the stand-in backend. */
    private static String post(String path, String authorization, String... params) throws Exception {
        // Pairs params as name, value, name, value: ("a","1","b","x y") gives "a=1&b=x+y". An odd
        // count fails on params[i + 1].
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        // The base address from StubServers.start is used as a string prefix. The cast needs an
        // https address.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(StubServers.start() + "ws/api/web/v1/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any 2xx status passes; any other status fails the test before the body is read.
        assertTrue(connection.getResponseCode() / 100 == 2);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
