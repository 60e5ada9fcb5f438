/*
 * Drives the app's main and map screens through Robolectric as a driver would, then checks what
 * reached the servers through the records and positions StubServers.state() keeps, or what the
 * screen shows. Each test signs in (or starts the app), selects an organization and a route
 * schedule, fills the vehicle's checklist when one opens, and starts the route, using the private
 * helpers at the bottom. Phone fixes are fed to the shadow LocationManager, and several waits use
 * real sleeps because the app takes fixes by the phone's clock. The server records are shared by
 * all tests, so each test notes a list's size first and reads only what was added after it.
 */
package co.pellavio.ontracktrackables.jobs;

import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.answerUntil;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.clickRow;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.dialog;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.idle;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.newEvents;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.option;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.pick;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.activities.TemplateActivity;
import co.pellavio.ontracktrackables.entities.Item;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.TCPConnectionManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.stubs.StubServers;
import co.pellavio.ontracktrackables.util.Convertions;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import playservices.ShadowGoogleMap;

/**
 * Tracking with the phone, emergency mode, demo playback, the offline overlay, the route map with
 * its street reports, missing stops and Waze, from the main screen against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTrackingJobsTest {

    /**
     * Device identifiers compared with the imei, original_imei and id_device fields the servers
     * record: route 11's vehicle reports as TRACKER_ABC, route 14's positions arrive under
     * TRACKER_XYZ, and PHONE is the id the phone's own events carry.
     */
    private static final String TRACKER_ABC = "359710045123451", TRACKER_XYZ = "359710045123469", PHONE = "352099001761481";

    /** Each test is a fresh start of the app on a phone with its GPS on: signed out, battery reported, no tracker connection left. */
    @Before
    public void freshPhone() {
        // Clearing the stored token means each test has to go through the log-in screen again
        // instead of resuming a session.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
        // Drops any socket an earlier test left open, so tracker packets from this test start on a
        // new connection.
        TCPConnectionManager.getInstance().closeSocket();
        // High-accuracy location mode stands for a GPS that is on;
        // aTrackerWithItsGpsOffKeepsReportingItsStatus switches it off again for itself.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @Test
    public void phoneTrackingShowsTheSpeedSendsPositionsAndRaisesFencedAreaEvents() throws JSONException {
        // Organization 2 uses the phone as its vehicles' tracker.
        MainActivity main = startedRoute14();
        // The fenced_areas list only grows across tests, so its size now is the index of the first
        // record this test adds.
        int fenced = StubServers.state().records("fenced_areas").size();

        // 10 m/s, 700 m from the depot its passengers' caretaker fences in: shown, sent, and the area left once.
        fixUntilStored(TRACKER_XYZ, 4.6500, -74.1000, 10);
        // The fix's speed is in m/s and the screen shows km/h: 10 m/s × 3.6 = 36, which is the
        // argument formatted into the string.
        assertEquals(main.getString(R.string.main_activity_speed, "36"), ((TextView) main.findViewById(R.id.tv_speed)).getText().toString());
        // Back in (nothing), out (left again).
        step(4.6561, -74.1031, 5);
        step(4.6500, -74.1000, 5);
        // Waiting for at least two new records and then idling a second before asserting exactly
        // two checks that the move back inside the area produced no third record.
        AppRun.waitUntil(() -> StubServers.state().records("fenced_areas").size() >= fenced + 2);
        idle(1000);
        List<JSONObject> areas = StubServers.state().records("fenced_areas");
        assertEquals(fenced + 2, areas.size());
        // The first new record must name area 62 and the second must have fence_in "0", the value
        // the test expects when the area is left.
        assertEquals("62", areas.get(fenced).getString("id_area"));
        assertEquals("0", areas.get(fenced + 1).getString("fence_in"));
    }

    @Test
    public void emergencyModeRegistersThePhoneAsTheVehiclesTrackerUntilTheEnd() throws JSONException {
        // Route 11 belongs to organization 1, whose vehicle reports as TRACKER_ABC, unlike route
        // 14 in startedRoute14.
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        RouteJobsTest.closeRoute11OnBackend();
        clickRow(main.findViewById(R.id.lv_objects), row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        fix(4.6960, -74.0400, 0); // the phone knows where it is
        AppRun.click(main, R.id.tv_am);
        open(main, "11");

        // The options-menu entry at index 7 is the one that brings up newVehicleDialogFragment;
        // answerUntil keeps answering whatever dialogs come up until that fragment exists.
        option(main, 7);
        answerUntil(main, () -> main.getSupportFragmentManager().findFragmentByTag("newVehicleDialogFragment") != null);
        Dialog plate = dialog(main, "newVehicleDialogFragment").getDialog();
        ((TextView) plate.findViewById(R.id.et_plate)).setText("TMP321");
        plate.findViewById(R.id.tv_accept).performClick();
        // The novelty list is counted only after the plate is accepted, so the record read at
        // index novelties is the one made while starting the route.
        int novelties = StubServers.state().records("device_novelties").size();
        int from = start(main, "11");
        JSONObject novelty = StubServers.state().records("device_novelties").get(novelties);
        assertEquals("TMP321", novelty.getString("vehicle_plate"));
        assertEquals(TRACKER_ABC, novelty.getString("original_imei"));
        // The start event carries the phone's id rather than the vehicle's tracker, which shows
        // the phone stood in as the tracker from the start.
        assertEquals(PHONE, newEvents(from, "EV-RS").get(0).getString("id_device"));

        // Finishing gives the vehicle its tracker back.
        AppRun.click(main, R.id.iv_start_finish_route);
        answerUntil(main, () -> !newEvents(from, "EV-RF").isEmpty());
        assertEquals(PHONE, newEvents(from, "EV-RF").get(0).getString("id_device"));
        // The novelty object was read before the finish, so this assertion relies on the record
        // StubServers keeps being the one whose open flag the finish changes.
        assertFalse(novelty.getBoolean("open"));
    }

    @Test
    public void startingARouteWithDemoPointsPlaysThemToTheTrackerServer() {
        // Counted before signing in, so any position the demo playback sends during this test
        // raises the count.
        int before = StubServers.state().positions(TRACKER_ABC).size();
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        RouteJobsTest.closeRoute11OnBackend();
        clickRow(main.findViewById(R.id.lv_objects), row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_am);
        open(main, "11");
        start(main, "11");

        AppRun.waitUntil(() -> StubServers.state().positions(TRACKER_ABC).size() > before);
        // Only positions whose date string lacks " 05:50:" are looked at; if none is left, get()
        // throws and the test fails.
        JSONObject played = StubServers.state().positions(TRACKER_ABC).stream().filter(p -> !p.optString("date").contains(" 05:50:")).findFirst().get();
        // Latitudes are rounded to four decimals before the comparison, for example 4.70049 × 1e4
        // = 47004.9, which rounds to 47005 and gives 4.7005.
        assertTrue(List.of(4.7005, 4.6930, 4.6870).contains(Math.round(played.optDouble("latitude") * 1e4) / 1e4));
        // Ends once the speed view shows a km/h value, which means the played points also reached
        // the screen.
        AppRun.waitUntil(() -> ((TextView) main.findViewById(R.id.tv_speed)).getText().toString().endsWith("km/h"));
    }

    @Test
    public void losingTheConnectionCoversTheScreenUntilItIsBack() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Kept so the same network can be put back once the overlay has been seen.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the app must cover the screen with the no_internet text, which
        // hasText looks for anywhere under the decor view.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppRun.waitUntil(() -> hasText(main.getWindow().getDecorView(), main.getString(R.string.no_internet)));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppRun.waitUntil(() -> !hasText(main.getWindow().getDecorView(), main.getString(R.string.no_internet)));
    }

    @Test
    public void theMapShowsTheRouteTheMovingVehicleAndTheStopBeingReached() {
        MainActivity main = startedRoute14();
        fixUntilStored(TRACKER_XYZ, 4.6500, -74.1000, 8); // today's track
        MapActivity map = openMap(main);
        ShadowGoogleMap drawn = ShadowGoogleMap.of(map.findViewById(R.id.mv_map));
        // Counted before the vehicle moves, so the vehicle's marker, added after the stops, is the
        // one at index stops.
        int stops = drawn.markers.size(); // stop 75, then any stop requested today
        assertEquals(4.6560, drawn.markers.get(0).getPosition().latitude, 1e-9);
        assertFalse(drawn.polylines.isEmpty());

        // 45 m from the stop (two passengers waiting): the vehicle moves, no banner yet; 20 m: the banner.
        View banner = map.findViewById(R.id.ll_stop_proximity);
        // Only latitude changes between the two steps: 0.0004 and 0.00018 degrees from the stop's
        // 4.6560, roughly 44 m and 20 m north to south at about 111 km per degree.
        step(4.6564, -74.1030, 8);
        AppRun.waitUntil(() -> drawn.markers.size() == stops + 1);
        Marker vehicle = drawn.markers.get(stops);
        assertEquals(View.GONE, banner.getVisibility());
        step(4.65618, -74.1030, 2);
        AppRun.waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // The marker object taken after the first step is checked again, so the vehicle marker is
        // moved in place rather than added a second time.
        assertEquals(4.65618, vehicle.getPosition().latitude, 1e-9);
        assertEquals(map.getString(R.string.map_activity_stop, 1), ((TextView) map.findViewById(R.id.tv_stop)).getText().toString());

        // Another route's map shows that route's stops, not these.
        map.finish();
        // The map is finished and main is backed out twice before organization 1's row is clicked
        // again to open a different route.
        main.onBackPressed();
        main.onBackPressed();
        RouteJobsTest.closeRoute11OnBackend();
        clickRow(main.findViewById(R.id.lv_objects), row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_am);
        open(main, "11");
        start(main, "11");
        ShadowGoogleMap second = ShadowGoogleMap.of(openMap(main).findViewById(R.id.mv_map));
        // The new map's first marker is at route 11's first stop, not at 4.6560, the first stop of
        // route 14.
        assertEquals(4.6870, second.markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void aPredefinedRouteIsDrawnFromDirectionsAndLeavingAStopMarksItsRemainingPassengers() throws JSONException {
        // Organization 3's van (the phone is its tracker) has reported nothing today: the line comes from directions
        // through the origin and both stops.
        MainActivity main = AppRun.logIn("stops.driver@example.com", "stops123"); // its one organization opens by itself
        AppRun.click(main, R.id.tv_pm);
        open(main, "15");
        int from = start(main, "15");
        MapActivity map = openMap(main);
        ShadowGoogleMap drawn = ShadowGoogleMap.of(map.findViewById(R.id.mv_map));
        AppRun.waitUntil(() -> !drawn.polylines.isEmpty());
        List<com.google.android.gms.maps.model.LatLng> line = drawn.polylines.get(0).getPoints();
        // Three points: the origin and the two stops, with the origin's latitude first and the
        // last stop's longitude last.
        assertEquals(3, line.size());
        assertEquals(4.6240, line.get(0).latitude, 1e-9);
        assertEquals(-74.0660, line.get(2).longitude, 1e-9);

        // At stop 1 its passenger is still waiting: the driver sees the list, then drives on without marking him.
        step(4.6301, -74.0700, 0);
        AppRun.waitUntil(() -> map.findViewById(R.id.ll_stop_proximity).getVisibility() == View.VISIBLE);
        assertEquals(map.getString(R.string.map_activity_stop, 1), ((TextView) map.findViewById(R.id.tv_stop)).getText().toString());
        AppRun.click(map, R.id.b_see_list);
        // Seeing the list brings main forward; it is resumed by hand, as in open(), before the
        // next fix is fed.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        step(4.6306, -74.0700, 8);
        // After the vehicle drives past the stop, main starts a new MapActivity, which is taken
        // here and used to answer whatever dialog it shows.
        MapActivity again = AppRun.next(main, MapActivity.class);
        answerUntil(again, () -> OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().stream()
                .anyMatch(t -> t.getId().equals("PK-3101") && t.getStatus() == 2)); // marked here once the backend took it
        assertEquals("PK-3101", newEvents(from, "EV-TD").get(0).getString("code"));
        // One EV-TD event alone: the passenger left behind is reported once, not again for each
        // later fix.
        assertEquals(1, newEvents(from, "EV-TD").size());
    }

    @Test
    public void aStreetReportSentAppearsOnTheMap() {
        MapActivity map = openMap(startedRoute14());
        ShadowGoogleMap drawn = ShadowGoogleMap.of(map.findViewById(R.id.mv_map));
        // Taken before the report is sent so that the report this test creates is the record at
        // index before.
        int before = StubServers.state().records("street_reports").size();

        AppRun.click(map, R.id.iv_create_street_report);
        // The predicate accepts any entry, so the first matching report type that pick comes to is
        // sent.
        pick(dialog(map, "streetReportsDialogFragment"), R.id.gv_street_reports, o -> true);
        answerUntil(map, () -> StubServers.state().records("street_reports").size() == before + 1);

        JSONObject sent = StubServers.state().records("street_reports").get(before);
        AppRun.click(map, R.id.iv_street_reports);
        String pothole = map.getString(R.string.street_report_pothole);
        // Positions are compared with == against the doubles the server recorded, so the marker
        // must carry exactly the coordinates that were sent, titled with the pothole string.
        AppRun.waitUntil(() -> drawn.markers.stream().anyMatch(m -> pothole.equals(m.getTitle())
                && m.getPosition().latitude == sent.optDouble("latitude") && m.getPosition().longitude == sent.optDouble("longitude")));
    }

    @Test
    public void aMissingStopIsRequestedForTheChosenPassengersBeforeTheChosenStop() throws JSONException {
        MapActivity map = openMap(startedRoute14());
        fix(4.6540, -74.1050, 0);
        int before = StubServers.state().records("stop_requests").size();

        AppRun.click(map, R.id.iv_missing_stop);
        answerUntil(map, () -> map.getSupportFragmentManager().findFragmentByTag("selectTrackablesForMissingStopDialogFragment") != null);
        DialogFragment passengers = dialog(map, "selectTrackablesForMissingStopDialogFragment");
        // Selecting passengers leads to the stop step: b_next on the first dialog opens
        // selectStopForMissingStopDialogFragment.
        pick(passengers, R.id.lv_trackables, o -> ((Trackable) o).getId().equals("AN-3001"));
        passengers.getDialog().findViewById(R.id.b_next).performClick();
        DialogFragment stops = dialog(map, "selectStopForMissingStopDialogFragment");
        pick(stops, R.id.lv_stops, o -> ((Stop) o).getId() == 75);
        stops.getDialog().findViewById(R.id.b_next).performClick();
        answerUntil(map, () -> StubServers.state().records("stop_requests").size() == before + 1);

        JSONObject request = StubServers.state().records("stop_requests").get(before);
        // Codes are sent as a JSON array of the chosen passengers, here one.
        assertEquals("[\"AN-3001\"]", request.getJSONArray("codes").toString());
        assertEquals("75", request.getString("fk_next_bus_stop"));
        assertEquals(4.6540, request.getDouble("latitude"), 1e-9);

        // Rebuilt by the system while the stops are shown, the step that lost its passengers closes.
        AppRun.click(map, R.id.iv_missing_stop);
        answerUntil(map, () -> map.getSupportFragmentManager().findFragmentByTag("selectTrackablesForMissingStopDialogFragment") != null);
        passengers = dialog(map, "selectTrackablesForMissingStopDialogFragment");
        pick(passengers, R.id.lv_trackables, o -> ((Trackable) o).getId().equals("AN-3001"));
        passengers.getDialog().findViewById(R.id.b_next).performClick();
        dialog(map, "selectStopForMissingStopDialogFragment");
        // Rebuilding the activity while the stop step is open loses the passengers chosen in the
        // step before, so the rebuilt screen must not have the stop dialog.
        MapActivity rotated = AppRun.rebuilt(map);
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("selectStopForMissingStopDialogFragment"));
    }

    @Test
    public void wazeOpensAtTheVehicleOrTheFirstStopAndOffersTheStoreWithoutIt() throws JSONException {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        RouteJobsTest.closeRoute11OnBackend();
        clickRow(main.findViewById(R.id.lv_objects), row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_am);
        open(main, "11");
        // The first position the server holds for route 11's tracker; before the route starts,
        // Waze is expected to open at its coordinates.
        JSONObject last = StubServers.state().positions(TRACKER_ABC).get(0);
        Application app = RuntimeEnvironment.getApplication();

        // Without Waze the store page opens.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        option(main, 0);
        assertEquals("market://details?id=com.waze", nextView(main).getDataString());

        shadowOf(app).checkActivities(false);
        option(main, 0);
        // The expected link joins the doubles with Java's own formatting, as Double.toString
        // renders them.
        assertEquals("waze://?ll=" + last.getDouble("latitude") + "," + last.getDouble("longitude"), nextView(main).getDataString());
        start(main, "11");
        // Once the route has started, the menu entry at index 11 opens Waze at the first stop, and
        // 4.6870 prints as 4.687.
        option(main, 11);
        assertEquals("waze://?ll=4.687,-74.048", nextView(main).getDataString());
    }

    @Test
    public void aTrackerWithItsGpsOffKeepsReportingItsStatus() throws JSONException {
        AppRun.start();
        String tracker = "359710045123477";
        // Location mode off makes the phone's GPS count as off for this test only; freshPhone
        // turns it back on before the next one.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        int alarms = StubServers.state().records("alarms").size();
        // Logged in and positioned (the frames with a west longitude are read back as sent).
        Location at = location(4.7012, -74.0332, 0);
        // The fix is handed straight to TCPConnectionManager again and again until the server
        // holds a position within 0.0001 degrees of -74.0332, which also shows the connection is
        // up.
        AppRun.waitUntil(() -> {
            TCPConnectionManager.getInstance().onLocationChanged(at, tracker);
            idle(300);
            return StubServers.state().positions(tracker).stream().anyMatch(p -> p.optDouble("longitude") < -74.0331 && p.optDouble("longitude") > -74.0333);
        });
        // With the GPS off the terminal-info byte is 00. A status at 50 %, then one at 5 %: the server sees the battery
        // fall on the same connection.
        pause();
        // pause() between packets leaves time for each to leave before the next is queued, so the
        // two status packets reach the server in order on the same connection.
        TCPConnectionManager.getInstance().sendStatusPacketBytes();
        pause();
        AppRun.battery(5);
        TCPConnectionManager.getInstance().sendStatusPacketBytes();
        AppRun.waitUntil(() -> StubServers.state().records("alarms").size() > alarms);
        JSONObject alarm = StubServers.state().records("alarms").get(alarms);
        assertEquals(tracker, alarm.getString("imei"));
        // The first alarm in the record must have a from_value of 4.
        assertEquals(4, alarm.getJSONArray("alarms").getJSONObject(0).getInt("from_value"));
    }

    // ---- the screens as a user drives them ----

    /** Taps a route schedule of the listed ones and, when its vehicle asks for it, fills its checklist (all ticked). */
    private static void open(MainActivity main, String id) {
        ListView list = main.findViewById(R.id.lv_objects);
        clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals(id));
        // Either the vehicle's checklist opens as a new activity or the list switches to the
        // schedule's passengers; the branch below tells the two cases apart by whether an activity
        // was started.
        AppRun.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null || list.getAdapter().getItem(0) instanceof Trackable);
        if (shadowOf(main).peekNextStartedActivity() != null) {
            TemplateActivity template = AppRun.next(main, TemplateActivity.class);
            ListView items = template.findViewById(R.id.lv_template);
            // Only Item rows are clicked, so every item gets ticked while any other rows in the
            // template are left alone.
            for (int i = 0; i < items.getAdapter().getCount(); i++)
                if (items.getAdapter().getItem(i) instanceof Item) items.performItemClick(null, i, i);
            AppRun.click(template, R.id.b_send_template);
            // The template's result is passed back to main before main is resumed, as it would be
            // when the template closes.
            RouteJobsTest.returnResult(main, template);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(main); // in front again
            answerUntil(main, () -> list.getAdapter().getItem(0) instanceof Trackable);
        }
    }

    /** Presses start (and the attendance list's start, if it asks) and answers yes until the backend has the start; returns the events index before it. */
    private static int start(MainActivity main, String id) {
        // Events are indexed from here, so newEvents(from, …) in callers sees only events made by
        // this start and after it.
        int from = StubServers.state().events().size();
        AppRun.click(main, R.id.iv_start_finish_route);
        // The attendance dialog may open at any point while the start is in progress; each poll
        // presses its start button when it is showing, and the loop ends on an EV-RS event for
        // this schedule.
        answerUntil(main, () -> {
            DialogFragment attendance = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("trackablesAssistanceDialogFragment");
            if (attendance != null && attendance.getDialog() != null && attendance.getDialog().isShowing())
                attendance.getDialog().findViewById(R.id.b_start_route).performClick();
            return newEvents(from, "EV-RS").stream().anyMatch(e -> e.optString("fk_route_schedule").equals(id));
        });
        return from;
    }

    /** The driver's organization 2 (the phone is its trackers) with route schedule 14 open and started. */
    private static MainActivity startedRoute14() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        // Posts a finish for route 14 under TRACKER_XYZ first, so an unfinished run left by
        // another test does not block this start.
        closeOnBackend("14", TRACKER_XYZ);
        clickRow(main.findViewById(R.id.lv_objects), row -> row instanceof Organization && ((Organization) row).getId().equals("2"));
        AppRun.click(main, R.id.tv_pm);
        open(main, "14");
        start(main, "14");
        return main;
    }

    /** The route map from the options menu, with the route's stops drawn. */
    private static MapActivity openMap(MainActivity main) {
        option(main, 4);
        MapActivity map = AppRun.next(main, MapActivity.class);
        MapView view = map.findViewById(R.id.mv_map);
        // ShadowGoogleMap.of may give null until the map is ready, hence the null check before
        // counting markers.
        AppRun.waitUntil(() -> ShadowGoogleMap.of(view) != null && ShadowGoogleMap.of(view).markers.size() >= 1);
        return map;
    }

    /** The backend is shared by the tests: another device closes an earlier run of the route schedule. */
    private static void closeOnBackend(String id, String imei) {
        // A finish event sent straight to the web service with the current UTC time; null and true
        // are passed as the manager's first two arguments.
        WebServicesManager.executeTask(null, true, WebServicesManager.POST, "ws/api/web/v1/w-s-events/new-event", "abbreviation", "EV-RF",
                "fk_route_schedule", id, "id_device", imei, "date_generated", Convertions.parseDateFormat(DateTime.now(DateTimeZone.UTC)));
    }

    /** The next view intent the screen fired (answering a progress or question dialog first). */
    private static Intent nextView(MainActivity main) {
        // peekNextStartedActivity leaves the intent in place while waiting; getNextStartedActivity
        // then removes it, so the next call sees the intent started after it.
        answerUntil(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search: a TextView matches only if its whole text equals the string, and any
        // matching child of a ViewGroup ends the search.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    // ---- the phone ----

    private static Location location(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        // The time stamp is taken from the wall clock, so fixes made 5 s apart by step() are also
        // stamped 5 s apart.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The phone's location provider reports a fix (speed in m/s). */
    private static Location fix(double latitude, double longitude, float speed) {
        Location location = location(latitude, longitude, speed);
        // The fix goes through the shadow LocationManager, and the 100 ms idle lets listeners
        // handle it before the caller goes on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idle(100);
        return location;
    }

    /** A fix 5 s after the last one: the service takes one fix per 5 s of the phone's clock. */
    private static void step(double latitude, double longitude, float speed) {
        try {
            // A real sleep, not an idle, because the service spaces its fixes by the phone's
            // clock.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        fix(latitude, longitude, speed);
    }

    /** Reports the same fix until the tracker server holds it for that device. */
    private static Location fixUntilStored(String imei, double latitude, double longitude, float speed) {
        // A one-element array lets the lambda keep the last fix it made.
        Location[] last = new Location[1];
        AppRun.waitUntil(() -> {
            last[0] = fix(latitude, longitude, speed);
            // Each attempt waits 5 s before checking, and the 1e-5 degree tolerance (about a
            // metre) allows for rounding on the way to the server.
            idle(5000);
            return StubServers.state().positions(imei).stream().anyMatch(p -> Math.abs(p.optDouble("latitude") - latitude) < 1e-5
                    && Math.abs(p.optDouble("longitude") - longitude) < 1e-5);
        });
        return last[0];
    }

    /** Lets the tracker's packets leave in the order they were asked for. */
    private static void pause() {
        try {
            // Half a second of real time between packets, so each leaves before the next is asked
            // for.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
