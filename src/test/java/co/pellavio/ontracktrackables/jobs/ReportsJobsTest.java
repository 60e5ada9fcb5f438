/*
 * Drives the app's reporting screens end to end under Robolectric. Each test signs in through
 * AppRun, opens a screen from the main activity, works its dialogs, then checks the views and the
 * records held in StubServers' shared state. Helpers imported from RouteJobsTest choose menu
 * options, find dialog fragments by tag and click adapter rows by predicate. The private helpers
 * at the end open a route and read list texts and information-dialog messages. Several checks read
 * a count before acting and compare it after, so they hold whatever totals the seeded data starts
 * with.
 */
package co.pellavio.ontracktrackables.jobs;

import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.answerUntil;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.clickItem;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.dialog;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.option;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.pick;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVideoView;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.AnnouncementsActivity;
import co.pellavio.ontracktrackables.activities.CommonProblemsActivity;
import co.pellavio.ontracktrackables.activities.DigitalIdActivity;
import co.pellavio.ontracktrackables.activities.ExtraPassengersActivity;
import co.pellavio.ontracktrackables.activities.IncidentsActivity;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.ReportsActivity;
import co.pellavio.ontracktrackables.activities.VideoActivity;
import co.pellavio.ontracktrackables.adapters.TrackablesAdapter;
import co.pellavio.ontracktrackables.entities.Announcement;
import co.pellavio.ontracktrackables.entities.CommonProblem;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.stubs.StubServers;

/**
 * Reports, the route's incidents, extra passengers, announcements, help and the digital ID, each
 * reached from the main screen's menus as the monitor (one organization, 1, which the screen picks
 * itself) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /**
     * Credentials of the monitor user, used by openRoute and by most tests; the driver's
     * credentials come from AppRun.
     */
    private static final String MONITOR = "monitor@example.com", MONITOR_PASSWORD = "monitor123";

    /** The app's preferences outlive a test in this JVM: each test starts signed out. */
    @Before
    public void signedOut() {
        // The manager is a singleton shared across the JVM, so clearing SESSION_TOKEN here keeps
        // one test's login from carrying into the next.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
    }

    /**
     * Sends a report from the morning route, first checking the error for a missing selection. It
     * then confirms that the incidents screen lists the report today and shows the seeded
     * incidents for yesterday.
     */
    @Test
    public void aReportSentShowsInTheRoutesIncidents() {
        MainActivity main = openRoute(true);

        // For this organization, menu option 2 raises a chooser dialog instead of opening the
        // reports screen directly.
        option(main, 2);
        // Organization 1 uses the health module: the classic report is the first choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // AppRun.next is given the expected class and returns the activity that the main screen
        // started, typed as that class.
        ReportsActivity reports = AppRun.next(main, ReportsActivity.class);

        // Sending with no report chosen must raise the information dialog with the must-select
        // text, which message() reads back.
        AppRun.click(reports, R.id.iv_send_report);
        assertEquals(reports.getString(R.string.reports_activity_must_select_report), message(reports));

        AppRun.click(reports, R.id.rl_select_report);
        // The predicate selects the notification with abbreviation RE-TR from the grid in the
        // reports dialog fragment.
        pick(dialog(reports, "reportsDialogFragment"), R.id.gv_reports, o -> ((Notification) o).getAbbreviation().equals("RE-TR"));
        AppRun.click(reports, R.id.rl_messages);
        // The always-true predicate takes the first predefined message, and its text fills
        // et_detail, as the next assertion checks.
        pick(dialog(reports, "predefinedMessagesDialogFragment"), R.id.lv_predefined_messages, o -> true);
        TextView detail = reports.findViewById(R.id.et_detail);
        assertEquals("Heavy traffic", detail.getText().toString());
        // Counting the stored reports before sending lets the check below hold however many
        // reports already exist.
        int before = StubServers.state().records("reports").size();
        AppRun.click(reports, R.id.iv_send_report);
        // The detail field empties once the send completes, so waiting on it keeps the assertions
        // from racing the asynchronous call.
        AppRun.waitUntil(() -> detail.getText().length() == 0);
        // After a successful send the select-report row is visible again, meaning the form has
        // returned to its starting state.
        assertEquals(View.VISIBLE, reports.findViewById(R.id.rl_select_report).getVisibility());
        assertEquals(before + 1, StubServers.state().records("reports").size());

        // Option 3 opens the incidents of the same open route.
        option(main, 3);
        IncidentsActivity incidents = AppRun.next(main, IncidentsActivity.class);
        AdapterView<?> list = incidents.findViewById(R.id.lv_incidents);
        // The adapter is set only when the incidents finish loading, so a null adapter means the
        // load is still pending.
        AppRun.waitUntil(() -> list.getAdapter() != null);
        assertTrue(texts(list, R.id.tv_description).contains("Heavy traffic"));

        // Yesterday's: the seeded run of the route and its report.
        AppRun.click(incidents, R.id.tv_date);
        DialogFragment day = dialog(incidents, "selectDateTimeDialogFragment");
        // DatePicker months are zero-based, hence getMonthValue() - 1: March, value 3, is passed
        // as 2.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        ((DatePicker) day.getDialog().findViewById(R.id.dp_date)).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        View accept = day.getDialog().findViewById(R.id.tv_accept);
        accept.performClick();
        // Idling 100 ms lets the first tap's work run before the second tap arrives.
        RouteJobsTest.idle(100);
        accept.performClick(); // a second tap before the dialog closes
        RouteJobsTest.idle(200); // the first tap's date is taken and the dialog closes
        AppRun.waitUntil(() -> texts(list, R.id.tv_description).contains("Heavy traffic on Avenida 7"));
        // Yesterday's date must list exactly five incidents, including the seeded report found
        // above.
        assertEquals(5, list.getAdapter().getCount());
    }

    /**
     * Adds extra passengers to the afternoon route, once by code and once from the organization's
     * list, and checks that both are listed. It then checks that the organization list dialog is
     * not restored after the activity is rebuilt.
     */
    @Test
    public void extraPassengersAddedByCodeAndFromTheOrganizationAreListed() {
        MainActivity main = openRoute(false);

        option(main, 8);
        ExtraPassengersActivity passengers = AppRun.next(main, ExtraPassengersActivity.class);
        AdapterView<?> list = passengers.findViewById(R.id.lv_extra_passengers);
        // The screen either sets an adapter or shows the empty label, so waiting for either one
        // covers an empty starting list, where before is taken as 0.
        AppRun.waitUntil(() -> list.getAdapter() != null || passengers.findViewById(R.id.tv_no_extra_passengers).getVisibility() == View.VISIBLE);
        int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();

        // Looked up by code.
        AppRun.click(passengers, R.id.iv_add_extra_passenger);
        DialogFragment create = dialog(passengers, "createExtraPassengerDialogFragment");
        TextView name = create.getDialog().findViewById(R.id.et_full_name);
        // Adding with an empty name must put the blank_field error on the full-name field.
        create.getDialog().findViewById(R.id.b_add_extra_passenger).performClick();
        assertEquals(passengers.getString(R.string.blank_field), name.getError().toString());
        ((TextView) create.getDialog().findViewById(R.id.et_code)).setText("ST-9999");
        create.getDialog().findViewById(R.id.b_search_code).performClick();
        assertTrue(message(passengers).contains(passengers.getString(R.string.error_not_found)));
        ((TextView) create.getDialog().findViewById(R.id.et_code)).setText("ST-1002");
        create.getDialog().findViewById(R.id.b_search_code).performClick();
        // A known code fills the full name asynchronously, so the test polls for the expected
        // text.
        AppRun.waitUntil(() -> name.getText().toString().equals("Mateo Lopez"));
        create.getDialog().findViewById(R.id.b_add_extra_passenger).performClick();
        // The null check is needed because the adapter may still be missing if the list started
        // empty.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == before + 1);

        // Picked from the organization's passengers.
        AppRun.click(passengers, R.id.iv_add_extra_passenger);
        DialogFragment second = dialog(passengers, "createExtraPassengerDialogFragment");
        second.getDialog().findViewById(R.id.b_search_trackables).performClick();
        pick(dialog(passengers, "trackablesOfOrganizationDialogFragment"), R.id.lv_trackables, o -> ((Trackable) o).getId().equals("ST-1001"));
        second.getDialog().findViewById(R.id.b_add_extra_passenger).performClick();
        AppRun.waitUntil(() -> list.getAdapter().getCount() == before + 2);
        // Each row shows the name followed by the code in parentheses, so both added passengers
        // appear in that form.
        assertTrue(texts(list, R.id.tv_full_name).containsAll(List.of("Mateo Lopez (ST-1002)", "Sofia Martinez (ST-1001)")));

        // Rebuilt by the system while the organization's passengers are listed, that list closes.
        AppRun.click(passengers, R.id.iv_add_extra_passenger);
        dialog(passengers, "createExtraPassengerDialogFragment").getDialog().findViewById(R.id.b_search_trackables).performClick();
        ListView organizations = dialog(passengers, "trackablesOfOrganizationDialogFragment").getDialog().findViewById(R.id.lv_trackables);
        AppRun.waitUntil(() -> organizations.getAdapter() != null);
        // AppRun.rebuilt returns the recreated activity; the organization list fragment must not
        // come back with it.
        ExtraPassengersActivity rotated = AppRun.rebuilt(passengers);
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("trackablesOfOrganizationDialogFragment"));
    }

    /**
     * As the driver, starts pick-up route 16 of organization 2, adds an extra passenger by code,
     * and expects a pick-up event for that code and route.
     */
    @Test
    public void anExtraPassengerOfAPickUpRouteIsPickedUp() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        AdapterView<?> list = main.findViewById(R.id.lv_objects);
        // Opening organization 2 first, then switching to the AM tab, lists its morning routes,
        // among them schedule 16.
        clickItem(list, row -> row instanceof Organization && ((Organization) row).getId().equals("2"));
        AppRun.click(main, R.id.tv_am);
        clickItem(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("16"));
        // A TrackablesAdapter on the list means the route is open and its passengers are shown.
        AppRun.waitUntil(() -> list.getAdapter() instanceof TrackablesAdapter);
        AppRun.click(main, R.id.iv_start_finish_route);                  // a pick-up route takes extra passengers once started
        // answerUntil keeps going until the selected route schedule reports that it has started.
        answerUntil(main, () -> OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted());
        // Events recorded up to this point are skipped below, so only an event sent after the
        // route started can satisfy the match.
        int from = StubServers.state().events().size();

        option(main, 8);
        ExtraPassengersActivity passengers = AppRun.next(main, ExtraPassengersActivity.class);
        AppRun.click(passengers, R.id.iv_add_extra_passenger);
        DialogFragment create = dialog(passengers, "createExtraPassengerDialogFragment");
        ((TextView) create.getDialog().findViewById(R.id.et_code)).setText("PK-2001");
        create.getDialog().findViewById(R.id.b_search_code).performClick();
        AppRun.waitUntil(() -> ((TextView) create.getDialog().findViewById(R.id.et_full_name)).getText().toString().equals("Parcel 2001"));
        create.getDialog().findViewById(R.id.b_add_extra_passenger).performClick();
        // Organization 2 has no health module: the pick-up is sent at once and the stand-in records it.
        AppRun.waitUntil(() -> StubServers.state().events().stream().skip(from)
                .anyMatch(e -> e.optString("abbreviation").equals("EV-TP") && e.optString("code").equals("PK-2001") && e.optString("fk_route_schedule").equals("16")));
        AdapterView<?> extras = passengers.findViewById(R.id.lv_extra_passengers);
        // Waiting for a count of exactly one relies on route 16 having no extra passengers before
        // this test.
        AppRun.waitUntil(() -> extras.getAdapter() != null && extras.getAdapter().getCount() == 1); // the list reloaded with it
    }

    /**
     * Marks one unread announcement as read and checks that the main screen's badge drops by one.
     */
    @Test
    public void anAnnouncementMarkedReadLowersTheBadge() {
        MainActivity main = AppRun.logIn(MONITOR, MONITOR_PASSWORD);
        TextView badge = main.findViewById(R.id.tv_pending_items);
        // The badge becomes visible only with pending items, so the test needs at least one unread
        // announcement.
        AppRun.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        int unread = Integer.parseInt(badge.getText().toString());

        option(main, 9);
        AnnouncementsActivity announcements = AppRun.next(main, AnnouncementsActivity.class);
        AdapterView<?> list = announcements.findViewById(R.id.lv_announcements);
        AppRun.waitUntil(() -> list.getAdapter() != null);
        // position returns the index of the first row whose announcement is unread.
        int row = position(list, o -> !((Announcement) o).isRead());
        ((ListAdapter) list.getAdapter()).getView(row, null, list).findViewById(R.id.b_mark_as_read).performClick();
        // The read flag is polled on the same row index because the update arrives asynchronously.
        AppRun.waitUntil(() -> ((Announcement) list.getAdapter().getItem(row)).isRead());

        // Back on the main screen.
        announcements.finish();
        // Calling onResume directly runs the main screen's resume work, so the badge is read after
        // it has been refreshed.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // A hidden badge counts as zero, so one unread announcement, marked read, gives the
        // expected 1 - 1 = 0 when the badge disappears.
        assertEquals(unread - 1, badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0);
    }

    /**
     * Walks the help screen: sends tickets from a logistical and a technical problem, opens a
     * ticket's detail, and checks both routes into the support chat.
     */
    @Test
    public void helpListsProblemsAndTheTicketsCreatedFromThem() {
        MainActivity main = AppRun.logIn(MONITOR, MONITOR_PASSWORD);

        option(main, 1);
        CommonProblemsActivity help = AppRun.next(main, CommonProblemsActivity.class);
        AdapterView<?> problems = help.findViewById(R.id.lv_common_problems), tickets = help.findViewById(R.id.lv_issue_tickets);
        // The problems and the tickets load separately, so the test waits until both adapters are
        // set.
        AppRun.waitUntil(() -> problems.getAdapter() != null && tickets.getAdapter() != null);
        assertTrue(texts(problems, R.id.tv_title).contains("The GPS device is not reporting"));
        int before = tickets.getAdapter().getCount();

        // A logistical problem: the detail is required, then the ticket is sent and listed.
        clickItem(problems, o -> ((CommonProblem) o).getId() == 1);
        DialogFragment logistical = dialog(help, "logisticalProblemDialogFragment");
        TextView detail = logistical.getDialog().findViewById(R.id.et_detail);
        // Sending with an empty detail must set the empty-detail error on the field.
        logistical.getDialog().findViewById(R.id.tv_send).performClick();
        assertEquals(help.getString(R.string.common_problems_activity_empty_detail), detail.getError().toString());
        detail.setText("The bus broke down");
        logistical.getDialog().findViewById(R.id.tv_send).performClick();
        // The ticket list grows to before + 1 once the logistical ticket is stored and the list
        // reloads.
        AppRun.waitUntil(() -> tickets.getAdapter().getCount() == before + 1);

        // A technical problem: its video plays, and "not solved" sends a ticket.
        clickItem(problems, o -> ((CommonProblem) o).getType() == 1);
        DialogFragment technical = dialog(help, "technicalProblemDialogFragment");
        technical.getDialog().findViewById(R.id.rl_play_pause).performClick();
        VideoActivity video = AppRun.next(help, VideoActivity.class);
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.vv_video));
        // The URI ends with a slash and the raw resource id, so only that suffix is compared.
        assertTrue(player.getVideoURIString().endsWith("/" + R.raw.missing_passenger));
        // Playback starts when the screen opens; tapping play/pause then moves the shadow to
        // PAUSE.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        AppRun.click(video, R.id.rl_play_pause);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        video.finish();
        technical.getDialog().findViewById(R.id.tv_problem_not_solved).performClick();
        // The technical ticket brings the count to before + 2.
        AppRun.waitUntil(() -> tickets.getAdapter().getCount() == before + 2);

        // A ticket's detail.
        clickItem(tickets, o -> ((IssueTicket) o).getDetail().equals("The bus broke down"));
        DialogFragment ticket = dialog(help, "issueTicketDetailDialogFragment");
        assertEquals("The bus broke down", ((TextView) ticket.getDialog().findViewById(R.id.et_detail)).getText().toString());

        // Support chat: without WhatsApp the install prompt, with it the chat.
        AppRun.click(help, R.id.tv_other_problem);
        // Before the chat package is present, tapping shows the information dialog with the
        // install message.
        assertEquals(help.getString(R.string.main_activity_whatsapp_message), message(help));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering a package with that name in the shadow package manager makes the app find it
        // on the next tap.
        shadowOf(help.getPackageManager()).installPackage(whatsApp);
        AppRun.click(help, R.id.tv_other_problem);
        // The next started activity carries a send URL, and only its prefix is checked because the
        // phone number follows it.
        assertTrue(shadowOf(help).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send?phone="));
        // The main screen's chat entry must open the same kind of URL.
        AppRun.click(main, R.id.ll_chat);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send?phone="));
    }

    /**
     * Checks that the digital ID screen shows the latest code stored in digital_ids, and that its
     * QR image decodes to that same code.
     */
    @Test
    public void theDigitalIdShowsTheBackendsCodeAsQr() throws Exception {
        MainActivity main = AppRun.logIn(MONITOR, MONITOR_PASSWORD);

        AppRun.click(main, R.id.ll_digital_id);
        DigitalIdActivity id = AppRun.next(main, DigitalIdActivity.class);
        TextView code = id.findViewById(R.id.tv_code);
        AppRun.waitUntil(() -> code.getText().length() > 0);
        // The most recent digital_ids record is the one issued to this screen, so its code must
        // match the text shown.
        List<JSONObject> issued = StubServers.state().records("digital_ids");
        assertEquals(issued.get(issued.size() - 1).getString("code"), code.getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) id.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row into one array, using the width as the
        // stride, which is the form RGBLuminanceSource takes.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the luminance into black and white for QRCodeReader; decode throws
        // if no code is found, which fails the test.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(code.getText().toString(), new QRCodeReader().decode(image).getText());
    }

    // ---- the screens as a user drives them ----

    /** The monitor's main screen with route schedule 11 (morning, pick-up) or 12 (afternoon, delivery) open, its passengers listed. */
    private static MainActivity openRoute(boolean morning) {
        // Every route opened through this helper belongs to the monitor's single organization.
        MainActivity main = AppRun.logIn(MONITOR, MONITOR_PASSWORD);
        AdapterView<?> list = main.findViewById(R.id.lv_objects);
        // The AM or PM tab must be chosen first, so that the wanted schedule is among the listed
        // rows.
        AppRun.click(main, morning ? R.id.tv_am : R.id.tv_pm);
        clickItem(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals(morning ? "11" : "12"));
        // Returns only once the passenger adapter is in place, so callers can use the route's menu
        // options at once.
        AppRun.waitUntil(() -> list.getAdapter() instanceof TrackablesAdapter);
        return main;
    }

    /** The texts of one view of every row of a list, as its adapter draws them. */
    private static List<String> texts(AdapterView<?> list, int id) {
        // Used to check list contents without scrolling, reading every row through the adapter
        // instead of the views laid out on screen.
        List<String> out = new ArrayList<>();
        // The adapter is read once, so it must be set before this is called; callers wait for that
        // first.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        // Rows come back in adapter order, one string per row; callers test membership with
        // contains and containsAll.
        return out;
    }

    /** The message of the information dialog shown last. */
    private static String message(FragmentActivity activity) {
        // The information dialog is always found by the same tag, so this reads whichever one is
        // currently shown.
        DialogFragment dialog = dialog(activity, "generalInformationDialogFragment");
        TextView text = dialog.getDialog().findViewById(R.id.tv_message);
        // Fails the test outright if the dialog has no message view, instead of throwing a
        // NullPointerException on the next line.
        assertNotNull(text);
        return text.getText().toString();
    }
}
