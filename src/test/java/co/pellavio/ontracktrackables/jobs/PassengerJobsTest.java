/*
 * Robolectric tests that drive the passenger rows, dialogs and QR scanner of route 11 (open or
 * started) and of the delivery routes 12 and 14, then check what the stub backend received. Most
 * tests first note how many events the stub holds and pass that count to newEvents, then poll with
 * AppRun.waitUntil until the expected events appear after it. Rows are rebuilt from the adapter on
 * each lookup instead of read from laid-out children, and every click is followed by a short idle
 * so posted work can run. A scan is simulated by rendering a QR code into a bitmap and handing it
 * to the scanner view as a camera frame.
 */
package co.pellavio.ontracktrackables.jobs;

import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.answerUntil;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.dialog;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.position;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.clickRow;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.idle;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.newEvents;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.util.Dialogs;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.ScannerActivity;
import co.pellavio.ontracktrackables.activities.TemplateActivity;
import co.pellavio.ontracktrackables.entities.Caretaker;
import co.pellavio.ontracktrackables.entities.MenuOption;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.stubs.StubServers;
import co.pellavio.ontracktrackables.util.InputFilterMinMax;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The passenger jobs of an open route: marks, arrival notice, caretakers, search, attendance and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class PassengerJobsTest {

    @Before
    public void loggedOut() {
        // Clearing the stored token means no session carries over from another test, so each route
        // helper logs in again.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
        // Robolectric has no media files: every sound the app opens lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The scanner creates a text-to-speech engine, and the shadow only treats the app's
        // default language as usable once it is registered here.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @Test
    public void notPickedUpHasACancelWindowAndRecordsTheStopArrival() throws JSONException {
        MainActivity main = RouteJobsTest.startedRoute11();
        // The events already stored are counted so that newEvents only reports events sent after
        // this point.
        int from = StubServers.state().events().size();

        // The first mark only shows a cancel button on the row. Cancelling it, then idling 5 s so
        // any delayed send would have run, must leave the status at 0.
        click(main, "ST-1001", R.id.iv_not_picked_up_not_delivered);
        assertEquals(View.VISIBLE, row(main, "ST-1001").findViewById(R.id.b_cancel).getVisibility());
        click(main, "ST-1001", R.id.b_cancel);
        idle(5000);
        assertEquals(0, trackable("ST-1001").getStatus());

        // Marked again when the vehicle (the route's demo run) is at stop 1.
        AppRun.waitUntil(() -> nearStop1(OnTrackManager.getInstance().getLocation()));
        click(main, "ST-1001", R.id.iv_not_picked_up_not_delivered);
        idle(5000);
        AppRun.waitUntil(() -> !newEvents(from, "EV-TNP").isEmpty());

        assertEquals("ST-1001", newEvents(from, "EV-TNP").get(0).getString("code"));
        assertEquals(3, trackable("ST-1001").getStatus());
        // The date is formatted in UTC as yyyy-MM-dd, and only a contains check is made on the
        // string form of stop 1's dates, so the stored type of that field does not matter.
        String today = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd");
        assertTrue(String.valueOf(stopEstimates("1").get("dates")).contains(today));
    }

    @Test
    public void pickUpAsksTheSecondHealthCheckWithTheTemperature() throws JSONException {
        MainActivity main = RouteJobsTest.startedRoute11();
        // Two baselines are taken: one for events, and one for health_forms records, whose first
        // new entry is read at index forms.
        int from = StubServers.state().events().size(), forms = StubServers.state().records("health_forms").size();

        click(main, "ST-1004", R.id.iv_picked_up_delivered);
        DialogFragment check = dialog(main, "healthSecondCheckFragment");
        EditText temperature = check.getDialog().findViewById(R.id.et_field);
        // Appending one character at a time runs the field's input filter on each prefix ("3",
        // "36", "36.", "36.5"), just as a keyboard would.
        for (char c : "36.5".toCharArray()) temperature.getText().append(c); // typed key by key
        assertEquals("36.5", temperature.getText().toString());
        assertTrue(check.getDialog().findViewById(R.id.secondCheckMenuSave).performClick());
        // isPreparing turns true right after the save, but the pick-up event is only sent after a
        // delay, hence the idle before polling for EV-TP.
        AppRun.waitUntil(() -> trackable("ST-1004").isPreparing());
        idle(5000);
        AppRun.waitUntil(() -> !newEvents(from, "EV-TP").isEmpty());

        JSONObject form = StubServers.state().records("health_forms").get(forms);
        assertEquals("ST-1004", form.getString("code"));
        // A delta of 0 works here because 36.5 is exactly representable as a double.
        assertEquals(36.5, form.getDouble("temperature"), 0);
        assertEquals("ST-1004", newEvents(from, "EV-TP").get(0).getString("code"));
        assertEquals(1, trackable("ST-1004").getStatus());
    }

    @Test
    public void theSecondHealthCheckClosesWhenTheScreenIsRebuilt() {
        MainActivity main = RouteJobsTest.startedRoute11();
        Dialogs.showHealthSecondCheck(main, trackable("ST-1004"), positive -> { });
        dialog(main, "healthSecondCheckFragment");

        // After the activity is rebuilt, the fragment manager must no longer hold the dialog under
        // its tag.
        MainActivity rotated = AppRun.rebuilt(main);
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("healthSecondCheckFragment"));
    }

    @Test
    public void aFeverAtTheSecondCheckRefusesThePassengerWhoIsMarkedNotPickedUp() throws JSONException {
        MainActivity main = RouteJobsTest.startedRoute11();
        int from = StubServers.state().events().size();

        click(main, "ST-1003", R.id.iv_picked_up_delivered);
        DialogFragment check = dialog(main, "healthSecondCheckFragment");
        EditText temperature = check.getDialog().findViewById(R.id.et_field);
        // With 38.6 entered, saving must send a not-picked-up event and no pick-up event, leaving
        // status 3.
        for (char c : "38.6".toCharArray()) temperature.getText().append(c);
        assertTrue(check.getDialog().findViewById(R.id.secondCheckMenuSave).performClick());
        AppRun.waitUntil(() -> !newEvents(from, "EV-TNP").isEmpty());

        assertEquals("ST-1003", newEvents(from, "EV-TNP").get(0).getString("code"));
        assertTrue(newEvents(from, "EV-TP").isEmpty());
        assertEquals(3, trackable("ST-1003").getStatus());
    }

    @Test
    public void longPressTellsThePassengersCaretakersTheBusIsArriving() throws JSONException {
        MainActivity main = RouteJobsTest.startedRoute11();
        int from = StubServers.state().events().size();
        ListView list = main.findViewById(R.id.lv_objects);
        // The adapter index of ST-1002 is used as both position and id, and the row view is built
        // fresh, because the listener is called directly rather than through a touch.
        int position = position(list, t -> ((Trackable) t).getId().equals("ST-1002"));

        list.getOnItemLongClickListener().onItemLongClick(list, row(main, "ST-1002"), position, position);
        // answerUntil answers prompts until the event arrives, and the first entry of its returned
        // list must name the passenger's caretaker.
        List<String> asked = answerUntil(main, () -> !newEvents(from, "EV-RA").isEmpty());

        assertTrue(asked.get(0).contains("Mateo Lopez"));
        assertEquals("ST-1002", newEvents(from, "EV-RA").get(0).getString("code"));
    }

    @Test
    public void caretakersDialogCallsTheChosenOne() {
        // The route is open but not started, so a row tap opens the caretakers dialog instead of
        // marking the passenger.
        MainActivity main = RouteJobsTest.openRoute11();
        ListView list = main.findViewById(R.id.lv_objects);

        clickRow(list, t -> ((Trackable) t).getId().equals("ST-1003"));
        DialogFragment caretakers = dialog(main, "caretakersDialogFragment");
        ListView rows = caretakers.getDialog().findViewById(R.id.lv_caretakers);
        assertEquals(2, rows.getAdapter().getCount()); // Marta, and Rosa without a phone
        // The first Caretaker item is chosen, and tapping it must start an ACTION_CALL intent
        // carrying that caretaker's number as a tel: URI.
        int marta = position(rows, c -> c instanceof Caretaker);
        rows.performItemClick(null, marta, marta);

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3001110003", call.getDataString());
    }

    @Test
    public void searchFiltersThePassengerList() {
        MainActivity main = RouteJobsTest.openRoute11();
        ListView list = main.findViewById(R.id.lv_objects);

        AppRun.type(main, R.id.et_filter, "mateo");

        // The adapter filters asynchronously, so the test waits for exactly one row. The lowercase
        // query still matches the passenger's name.
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("ST-1002", ((Trackable) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void aWholeStopIsDeliveredAndTheFinishCountsItsEfficiency() throws JSONException {
        MainActivity main = startedRoute14();
        int from = StubServers.state().events().size();

        // Tapping the stop number marks the stop. Two EV-TD events and AN-3001 reaching status 2
        // show that the tap covered more than the row that was tapped.
        click(main, "PK-2001", R.id.tv_stop_number);
        answerUntil(main, () -> trackable("PK-2001").isPreparing());
        idle(5000);
        AppRun.waitUntil(() -> newEvents(from, "EV-TD").size() == 2);
        AppRun.waitUntil(() -> trackable("AN-3001").getStatus() == 2);

        AppRun.click(main, R.id.iv_start_finish_route);
        List<String> asked = answerUntil(main, () -> !newEvents(from, "EV-RF").isEmpty());
        // All marked: efficiency 1.0 is above 0.7, so only the usual question.
        assertEquals(List.of(main.getString(R.string.main_activity_end_route_message)), asked.subList(asked.size() - 1, asked.size()));
        assertTrue(!asked.contains(main.getString(R.string.main_activity_trackables_not_marked)));
        // The stub stores efficiency as the string "1.0", not as a number.
        assertEquals("1.0", newEvents(from, "EV-RF").get(0).getString("efficiency"));
    }

    @Test
    public void aScannedQrCodeMarksThePassengerAndSaysItsName() throws Exception {
        MainActivity main = RouteJobsTest.startedRoute11();
        int from = StubServers.state().events().size();
        ScannerActivity scanner = openScanner(main);

        // A first scan of a waiting passenger on the started route sends EV-TP and sets status 1.
        scan(scanner, "QR-ST-1002");
        AppRun.waitUntil(() -> !newEvents(from, "EV-TP").isEmpty());
        assertEquals("ST-1002", newEvents(from, "EV-TP").get(0).getString("code"));
        AppRun.waitUntil(() -> trackable("ST-1002").getStatus() == 1);
        assertEquals("Mateo Lopez", ((TextView) scanner.findViewById(R.id.tv_trackable_name)).getText().toString());
        // The speech engine reports it is ready, and the name is spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("Mateo Lopez"));

        // Scanned again once the preview takes frames: already picked up, nothing more is sent.
        int again = StubServers.state().events().size();
        // Until the preview takes frames again a second frame would be ignored, so the 2.5 s idle
        // comes before rescanning.
        idle(2500);
        scan(scanner, "QR-ST-1002");
        AppRun.waitUntil(() -> message(scanner).equals(scanner.getString(R.string.scanner_activity_already_picked_up)));
        // The event count is unchanged from the value taken just before the rescan.
        assertEquals(again, StubServers.state().events().size());
    }

    @Test
    public void scannerRulesOnAStartedDeliveryRoute() throws Exception {
        // (Before the start a scan only notes the passenger in the vehicle: see the attendance test.)
        ScannerActivity scanner = openScanner(startedRoute14());
        // The baseline is taken after the start, so only scan events are counted.
        int from = StubServers.state().events().size();

        scan(scanner, "QR-PK-2001");
        AppRun.waitUntil(() -> !newEvents(from, "EV-TD").isEmpty());
        assertEquals("PK-2001", newEvents(from, "EV-TD").get(0).getString("code"));

        // A code the organization does not know, nor the route: not found.
        idle(2500);
        scan(scanner, "QR-ST-1001");
        AppRun.waitUntil(() -> message(scanner).equals(scanner.getString(R.string.scanner_activity_not_found_message)));
        // Still exactly one EV-TD event: the unknown code sent nothing.
        assertEquals(1, newEvents(from, "EV-TD").size());
    }

    @Test
    public void attendanceBeforeADeliveryRouteSendsTheAbsentTogether() throws Exception {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // Route 12 is closed on the stub first, so it can be started again from a fresh state.
        RouteJobsTest.closeRouteOnBackend("12");
        clickRow(list, row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_pm);
        clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("12"));
        TemplateActivity template = AppRun.next(main, TemplateActivity.class);
        // Sending the template and returning its result to the main screen is needed before the
        // passenger list appears.
        AppRun.click(template, R.id.b_send_template);
        RouteJobsTest.returnResult(main, template);
        answerUntil(main, () -> list.getAdapter().getItem(0) instanceof Trackable);
        // The baseline is taken once passengers are listed, so the start and absence events are
        // counted from here.
        int from = StubServers.state().events().size();

        AppRun.click(main, R.id.iv_start_finish_route);
        answerUntil(main, () -> main.getSupportFragmentManager().findFragmentByTag("trackablesAssistanceDialogFragment") != null);
        DialogFragment attendance = dialog(main, "trackablesAssistanceDialogFragment");
        // On a delivery route a scanned passenger before the start is only noted as in the vehicle.
        attendance.getDialog().findViewById(R.id.iv_qr).performClick();
        ScannerActivity scanner = AppRun.next(main, ScannerActivity.class);
        scan(scanner, "QR-ST-1004");
        // The scanned passenger reaches status 7 with no event sent at all.
        AppRun.waitUntil(() -> trackable("ST-1004").getStatus() == 7);
        assertEquals(from, StubServers.state().events().size());

        attendance.getDialog().findViewById(R.id.b_start_route).performClick();
        answerUntil(main, () -> !newEvents(from, "EV-RS").isEmpty());
        assertEquals(3, newEvents(from, "EV-TNV").size()); // the other three, by new-events
        assertTrue(OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted());
    }

    @Test
    public void temperatureFilterLetsATwoDigitMinimumBeTyped() {
        // The range is 35 to 42. A null return keeps the typed text, so "3" into an empty field
        // and "6" after "3" are accepted as prefixes of values in range. "5" after "4" gives 45
        // and is dropped by returning "", and a lone "-" is dropped too.
        InputFilterMinMax filter = new InputFilterMinMax(35, 42);
        assertNull(filter.filter("3", 0, 1, new SpannableStringBuilder(""), 0, 0));
        assertNull(filter.filter("6", 0, 1, new SpannableStringBuilder("3"), 1, 1));
        assertEquals("", filter.filter("5", 0, 1, new SpannableStringBuilder("4"), 1, 1)); // 45 is above the range
        assertEquals("", filter.filter("-", 0, 1, new SpannableStringBuilder(""), 0, 0));
    }

    // ---- helpers ----

    /** Logs the driver in and starts organization 2's delivery route schedule 14. */
    private static MainActivity startedRoute14() {
        // The driver is logged in, organization 2 selected, and schedule 14 opened from the PM
        // list.
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // The route is closed on the stub first, so that starting it from the attendance dialog
        // succeeds in every test.
        RouteJobsTest.closeRouteOnBackend("14");
        clickRow(list, row -> row instanceof Organization && ((Organization) row).getId().equals("2"));
        AppRun.click(main, R.id.tv_pm);
        clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("14"));
        // The list holds trackables only once the route has opened, so the start button is pressed
        // after that.
        AppRun.waitUntil(() -> list.getAdapter().getItem(0) instanceof Trackable);
        AppRun.click(main, R.id.iv_start_finish_route);
        // Its route keeps the attendance step; without PE-MP the button just starts it.
        dialog(main, "trackablesAssistanceDialogFragment").getDialog().findViewById(R.id.b_start_route).performClick();
        // Any confirmation prompts are answered until the selected schedule reports that it has
        // started.
        answerUntil(main, () -> OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted());
        return main;
    }

    private static String message(ScannerActivity scanner) {
        // The scanner's status line, which the wait conditions compare with its string resources.
        return ((TextView) scanner.findViewById(R.id.tv_message)).getText().toString();
    }

    private static ScannerActivity openScanner(MainActivity main) {
        // The scanner entry is found in the options grid by its MenuOption type, not by position,
        // and clicking it starts ScannerActivity.
        AppRun.click(main, R.id.iv_options);
        DialogFragment menu = dialog(main, "menuOptionsDialogFragment");
        GridView options = menu.getDialog().findViewById(R.id.gv_menu_options);
        int scanner = position(options, o -> ((MenuOption) o).getType() == 12);
        options.performItemClick(null, scanner, scanner);
        return AppRun.next(main, ScannerActivity.class);
    }

    /** Shows the scanner's camera view a QR code of the given text. */
    private static void scan(ScannerActivity scanner, String text) throws Exception {
        // zxing encodes the text as a 200×200 module matrix, and each set bit is painted black on
        // white, indexed by x then y.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        ((ZXingScannerView) scanner.findViewById(R.id.sv_scanner)).onFrame(frame);
        idle(100);
    }

    private static Trackable trackable(String code) {
        // The lookup goes through the schedule currently selected in OnTrackManager, so it follows
        // whichever route the test opened.
        return OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(code);
    }

    /** The passenger's row as the list draws it. */
    private static View row(MainActivity main, String code) {
        // getView with a null convertView inflates a new row with its listeners attached, so it
        // works without the ListView being laid out.
        ListView list = main.findViewById(R.id.lv_objects);
        int position = RouteJobsTest.position(list, t -> ((Trackable) t).getId().equals(code));
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(MainActivity main, String code, int viewId) {
        // A 100 ms idle follows the click so posted UI work runs before the caller checks
        // anything.
        row(main, code).findViewById(viewId).performClick();
        idle(100);
    }

    private static boolean nearStop1(Location location) {
        // Longitude is added because stop 1 lies at -74.0480. For example, -74.0475 gives 0.0005,
        // which is within the 0.001 bound. A null location before the first fix returns false, so
        // waitUntil keeps polling.
        return location != null && Math.abs(location.getLatitude() - 4.6870) < 0.001 && Math.abs(location.getLongitude() + 74.0480) < 0.001;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stopEstimates(String stop) {
        // The Firestore task's getResult is read at once, so the task must already be complete;
        // the route 11 document maps each stop number to a nested map.
        Map<String, Object> data = FirebaseFirestore.getInstance().collection("route_estimates").document("11").get().getResult().getData();
        return (Map<String, Object>) data.get(stop);
    }
}
