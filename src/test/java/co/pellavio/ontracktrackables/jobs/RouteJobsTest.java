/*
 * Drives the main screen end to end under Robolectric. Each test logs the driver in, picks an
 * organization, a tv_am or tv_pm list and a route schedule by clicking list rows, then checks what
 * the screen shows and what the backend recorded in StubServers.state(). The static helpers build
 * on each other: openRoute11 closes route 11 on the backend, passes its checklist with every item
 * ticked and hands TemplateActivity's result back through returnResult, and startedRoute11 adds a
 * start and waits for its EV-RS event. answerUntil presses yes on every
 * GeneralInformationDialogFragment that shows while it waits and collects the messages. Tests note
 * the backend's event count before acting and look only past it with newEvents, since the backend
 * keeps events from earlier tests.
 */
package co.pellavio.ontracktrackables.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.RetriesActivity;
import co.pellavio.ontracktrackables.activities.TemplateActivity;
import co.pellavio.ontracktrackables.activities.TrainingActivity;
import co.pellavio.ontracktrackables.entities.Item;
import co.pellavio.ontracktrackables.entities.LastRouteTrackableStatus;
import co.pellavio.ontracktrackables.entities.MenuOption;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.fragments.GeneralInformationDialogFragment;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.WebServicesManager;
import co.pellavio.ontracktrackables.stubs.StubServers;
import co.pellavio.ontracktrackables.util.Convertions;

import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing a route, its checklist, starting and finishing it, retries and training, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

    /**
     * Clears the stored session token before each test, so no test starts with a session left by
     * an earlier one.
     */
    @Before
    public void loggedOut() {
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
    }

    @Test
    public void pickOrganizationAndRouteShowsItsPassengers() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // clickRow waits until a matching row exists before clicking, so it also covers the
        // organizations loading after login.
        clickRow(list, row -> row instanceof Organization && ((Organization) row).getId().equals("2"));
        AppRun.click(main, R.id.tv_pm);
        clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("14"));

        // The same ListView shows schedules first and trackables after the route loads, so the
        // wait checks the first row's type and not just a non-empty list.
        AppRun.waitUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof Trackable);
        assertEquals("Parcel run", ((TextView) main.findViewById(R.id.tv_route_name)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("PK-2001", ((Trackable) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void checklistIsSentAndItsAnswerShown() throws JSONException {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        clickRow(list, row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_am);
        // "All routes" adds the organization's other schedules (13 runs on another vehicle).
        clickRow(list, row -> row instanceof String);
        // Waits for schedule 13 so the extra schedules from "All routes" are known to have loaded
        // before route 11 is picked.
        AppRun.waitUntil(() -> position(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("13")) >= 0);
        clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("11"));

        // The first checklist this test sends will sit at this index of the records list, which
        // the assertion below reads.
        int checklists = StubServers.state().records("checklists").size();
        TemplateActivity template = AppRun.next(main, TemplateActivity.class);
        AppRun.click(template, R.id.b_send_template); // nothing ticked: the required items fail
        // The checklist screen finishes with a result, and main reacts to the failed checklist
        // only once the result is handed back.
        returnResult(main, template);

        // Every question shown is answered yes until the passenger list appears; the returned
        // messages let the test check that the not-authorized notice was among them.
        List<String> shown = answerUntil(main, () -> list.getAdapter().getItem(0) instanceof Trackable);
        assertTrue(shown.contains(main.getString(R.string.main_activity_pre_operation_not_authorized)));
        // Index checklists is the first record added after the count above, which is this test's
        // checklist.
        assertFalse(StubServers.state().records("checklists").get(checklists).getBoolean("authorized"));
        assertTrue(OnTrackManager.getInstance().getSelectedVehicle().isCantDrive());
    }

    @Test
    public void startRouteReachesTheBackendAndShowsTheRouteStarted() throws JSONException {
        MainActivity main = openRoute11();
        // Events before this index include the start and finish that openRoute11 posted to close
        // the route, so only later ones count.
        int from = StubServers.state().events().size();

        AppRun.click(main, R.id.iv_start_finish_route);
        // answerUntil keeps confirming any question until the backend has received a new EV-RS
        // event.
        answerUntil(main, () -> !newEvents(from, "EV-RS").isEmpty());

        assertEquals("11", newEvents(from, "EV-RS").get(0).getString("fk_route_schedule"));
        assertTrue(OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted());
        assertEquals(View.GONE, main.findViewById(R.id.rl_dim_background).getVisibility());
    }

    @Test
    public void finishRouteWithUnmarkedPassengersAsksThenSendsTheEnd() throws JSONException {
        // The route is started and no passenger is marked, which is what makes the
        // unmarked-passengers question appear.
        MainActivity main = startedRoute11();
        int from = StubServers.state().events().size();

        AppRun.click(main, R.id.iv_start_finish_route);
        // Two kinds of question come up in order: the warning about unmarked passengers, and last
        // the end-route confirmation.
        List<String> asked = answerUntil(main, () -> !newEvents(from, "EV-RF").isEmpty());

        assertTrue(asked.contains(main.getString(R.string.main_activity_trackables_not_marked)));
        assertEquals(main.getString(R.string.main_activity_end_route_message), asked.get(asked.size() - 1));
        // With none of the route's passengers marked, the finish event carries an efficiency of
        // "0.0".
        assertEquals("0.0", newEvents(from, "EV-RF").get(0).getString("efficiency"));
        assertEquals(2, OnTrackManager.getInstance().getSelectedRouteSchedule().getStatus());
    }

    @Test
    public void aFailedEventIsKeptShownInRetriesAndSentWhenFinishing() throws JSONException {
        MainActivity main = openRoute11();
        int from = StubServers.state().events().size();
        // Leaves the route's start kept locally with error code 203 while the backend is back up
        // afterwards.
        startWhileTheBackendIsDown(main);

        // iv_little_logo opens RetriesActivity, which lists the kept events.
        AppRun.click(main, R.id.iv_little_logo);
        RetriesActivity retries = AppRun.next(main, RetriesActivity.class);
        ListView retryList = retries.findViewById(R.id.lv_retries);
        // The predicate compares by reference, so the row is found only if the adapter shows the
        // very object the manager keeps.
        int failed = position(retryList, row -> row == failedStart());
        // The row view is built through the adapter's getView to read the error code text the row
        // displays.
        TextView error = retryList.getAdapter().getView(failed, null, retryList).findViewById(R.id.tv_error_code);
        assertTrue(error.getText().toString().endsWith("203"));

        // Finishing with the backend up makes the kept start go out as well as the end.
        AppRun.click(main, R.id.iv_start_finish_route);
        answerUntil(main, () -> !newEvents(from, "EV-RF").isEmpty());
        // The kept start went out by venting-events, before the end.
        List<JSONObject> sent = StubServers.state().events();
        sent = sent.subList(from, sent.size());
        // The start's index in the received events must be lower than the end's, so the start
        // reached the backend first.
        assertTrue(sent.indexOf(newEvents(from, "EV-RS").get(0)) < sent.indexOf(newEvents(from, "EV-RF").get(0)));
        // After finishing, no status of route schedule 11 may still wait to be sent.
        for (LastRouteTrackableStatus pending : LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses())
            assertTrue(pending.getRouteScheduleId() != 11);
    }

    @Test
    public void thePendingEventsDialogClosesWhenTheScreenIsRebuilt() {
        MainActivity main = openRoute11();
        startWhileTheBackendIsDown(main);
        // With the start still kept as failed, finishing brings up the dialog tagged
        // pendingEventsDialogFragment, and answerUntil returns once it is in the fragment manager.
        AppRun.click(main, R.id.iv_start_finish_route);
        answerUntil(main, () -> main.getSupportFragmentManager().findFragmentByTag("pendingEventsDialogFragment") != null);

        // AppRun.rebuilt gives the screen recreated as after a rotation; the dialog must not come
        // back with it.
        MainActivity rotated = AppRun.rebuilt(main);
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("pendingEventsDialogFragment"));
        // Drops the statuses of schedule 11 still pending, so later tests do not start with them.
        LastRouteTrackableStatusManager.getInstance().removePendingRouteTrackableStatusesByRouteScheduleId(11);
    }

    @Test
    public void trainingModeSendsNothing() throws JSONException {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // Closing route 11 first means the route is not running when training starts it.
        closeRoute11OnBackend();
        clickRow(list, row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_am);
        // ll_training opens TrainingActivity, where the s_training switch turns training mode on.
        AppRun.click(main, R.id.ll_training);
        TrainingActivity training = AppRun.next(main, TrainingActivity.class);
        // The finally block restores training mode and the action bar colour even when an
        // assertion fails, since OnTrackManager is a singleton that later tests reuse.
        try {
            ((Switch) training.findViewById(R.id.s_training)).setChecked(true);
            int from = StubServers.state().events().size();
            // Taken before the route starts, so events generated by this run can be told apart
            // from late retries of earlier tests.
            String since = Convertions.parseDateFormat(DateTime.now(DateTimeZone.UTC));

            // Training skips the checklist and starts from blank statuses.
            clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("11"));
            // No TemplateActivity is waited for here, as training goes from the schedule straight
            // to its passengers.
            AppRun.waitUntil(() -> list.getAdapter().getItem(0) instanceof Trackable);
            AppRun.click(main, R.id.iv_start_finish_route);
            answerUntil(main, () -> OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted());
            // Idles two more seconds of main looper time so any event training did send would have
            // reached the backend before the check.
            idle(2000);

            for (JSONObject e : StubServers.state().events().subList(from, StubServers.state().events().size()))
                assertTrue(e.getString("date_generated").compareTo(since) < 0); // only late retries of earlier tests
            // The start is still recorded locally as the schedule's first incident, EV-RS, though
            // nothing went to the backend.
            assertEquals("EV-RS", OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().get(0).getAbbreviation());
        } finally {
            // Switching training off restarts the process in the app; the test's process goes on instead.
            OnTrackManager.getInstance().setTrainingModeEnabled(false);
            OnTrackManager.getInstance().setActionBarColor(R.color.blue_action_bar);
        }
    }

    @Test
    public void startingARouteWritesArrivalEstimatesToFirestore() {
        // Five earlier arrivals at stop 1 of route schedule 11, at 06:10 UTC.
        List<String> dates = new ArrayList<>();
        // Five dates, one to five days back, all at 06:10:00 UTC, in the yyyy-MM-dd HH:mm:ss form
        // stored under "dates".
        for (int days = 1; days <= 5; days++)
            dates.add(DateTime.now(DateTimeZone.UTC).minusDays(days).withTime(6, 10, 0, 0).toString("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> stop = new HashMap<>(Map.of("dates", dates, "average", "N/A", "estimated_time", "N/A"));
        // Document "11" holds one field per stop; field "1" is stop 1, with average and estimated
        // time still "N/A".
        FirebaseFirestore.getInstance().collection("route_estimates").document("11").set(new HashMap<>(Map.of("1", stop)));

        // Starting route 11 is what makes the app compute and write the estimates.
        startedRoute11();

        // Polls the document until the average is no longer "N/A".
        AppRun.waitUntil(() -> !"N/A".equals(estimate("average")));
        // All five arrivals are at 06:10:00, so their average time of day is 06:10:00 whatever
        // date it is attached to.
        assertTrue(estimate("average").endsWith(" 06:10:00"));
        // With only these arrivals, the estimated time comes out equal to the average.
        assertEquals(estimate("average"), estimate("estimated_time"));
    }

    // ---- helpers shared with PassengerJobsTest ----

    /** Logs the driver in, opens organization 1's route schedule 11 through its checklist (all ticked). */
    static MainActivity openRoute11() {
        MainActivity main = AppRun.logIn(AppRun.DRIVER, AppRun.DRIVER_PASSWORD);
        ListView list = main.findViewById(R.id.lv_objects);
        // Closing first puts the route in a known state: not running, passengers unmarked.
        closeRoute11OnBackend();
        clickRow(list, row -> row instanceof Organization && ((Organization) row).getId().equals("1"));
        AppRun.click(main, R.id.tv_am);
        clickRow(list, row -> row instanceof RouteSchedule && ((RouteSchedule) row).getId().equals("11"));
        TemplateActivity template = AppRun.next(main, TemplateActivity.class);
        ListView items = template.findViewById(R.id.lv_template);
        // Only rows that are Item are ticked; rows of other types are left untouched.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i) instanceof Item) items.performItemClick(null, i, i);
        AppRun.click(template, R.id.b_send_template);
        returnResult(main, template);
        // Any question shown after the checklist is answered yes until the passenger list appears.
        answerUntil(main, () -> list.getAdapter().getItem(0) instanceof Trackable);
        return main;
    }

    /**
     * The backend is shared by the tests: another device of the route runs the route schedule through without
     * marks, so a test starts from a route not running with its passengers unmarked.
     */
    static void closeRoute11OnBackend() {
        closeRouteOnBackend("11");
    }

    static void closeRouteOnBackend(String routeScheduleId) {
        // Posts a start and then a finish for the schedule under its own device id, straight
        // through WebServicesManager, so the route ends closed on the backend.
        for (String abbreviation : new String[]{"EV-RS", "EV-RF"})
            WebServicesManager.executeTask(null, true, WebServicesManager.POST, "ws/api/web/v1/w-s-events/new-event", "abbreviation", abbreviation,
                    "fk_route_schedule", routeScheduleId, "id_device", "352099001761499", "date_generated", Convertions.parseDateFormat(DateTime.now(DateTimeZone.UTC)));
    }

    /** Starts the route while the backend is under maintenance, so the start is kept as failed. */
    private static void startWhileTheBackendIsDown(MainActivity main) {
        // In maintenance the backend answers with 203, which is what failedStart looks for.
        StubServers.state().setMaintenance(true, null);
        // The finally block turns maintenance off even if the wait below times out, so later tests
        // do not find the backend down.
        try {
            AppRun.click(main, R.id.iv_start_finish_route);
            answerUntil(main, () -> failedStart() != null);
        } finally {
            StubServers.state().setMaintenance(false, null);
        }
    }

    /** The kept start of route schedule 11 that the backend answered with 203 (maintenance). */
    private static LastRouteTrackableStatus failedStart() {
        // A kept start has no trackable code; the first status of schedule 11 with error code
        // "203" is returned, else null.
        for (LastRouteTrackableStatus kept : LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses())
            if (kept.getRouteScheduleId() == 11 && kept.getTrackableCode() == null && "203".equals(kept.getErrorCode())) return kept;
        return null;
    }

    /** Route schedule 11 open and started, its start received by the backend. */
    static MainActivity startedRoute11() {
        MainActivity main = openRoute11();
        // Events before this index are ignored, so only the start sent here ends the wait.
        int from = StubServers.state().events().size();
        AppRun.click(main, R.id.iv_start_finish_route);
        answerUntil(main, () -> !newEvents(from, "EV-RS").isEmpty());
        return main;
    }

    /** Hands the finished screen's result back to the one that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        // Waits until the finished screen has called finish, so its result code and data are
        // final.
        AppRun.waitUntil(finished::isFinishing);
        // receiveResult passes the finished screen's start intent, result code and result data to
        // the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Events the backend received since the first {@code from}, of one abbreviation. */
    static List<JSONObject> newEvents(int from, String abbreviation) {
        // from indexes the backend's full event list; optString gives an empty string for a
        // missing abbreviation, so such events never match.
        List<JSONObject> all = StubServers.state().events(), out = new ArrayList<>();
        for (JSONObject e : all.subList(from, all.size())) if (e.optString("abbreviation").equals(abbreviation)) out.add(e);
        return out;
    }

    /** Answers yes to every question until the condition holds and none is left; returns the questions asked. */
    static List<String> answerUntil(FragmentActivity activity, BooleanSupplier done) {
        List<String> asked = new ArrayList<>();
        // Each poll presses at most one question, so a chain of questions is answered one per
        // poll.
        AppRun.waitUntil(() -> {
            Dialog question = shownQuestion(activity);
            if (question != null) asked.add(press(question, true));
            // The wait ends only on a poll where no question showed and the condition holds, so a
            // question that appears after the condition is met is still answered.
            return question == null && done.getAsBoolean();
        });
        return asked;
    }

    static String press(Dialog question, boolean yes) {
        // The message is read before the button is clicked, since the click can dismiss the
        // dialog.
        String message = ((TextView) question.findViewById(R.id.tv_message)).getText().toString();
        question.findViewById(yes ? R.id.tv_positive : R.id.tv_negative).performClick();
        // Lets the dismissal and whatever the answer starts run on the main looper.
        idle(300);
        return message;
    }


    /**
     * Returns the dialog of the first GeneralInformationDialogFragment that is showing, or null
     * when none is.
     */
    private static Dialog shownQuestion(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof GeneralInformationDialogFragment && ((GeneralInformationDialogFragment) f).getDialog() != null
                    && ((GeneralInformationDialogFragment) f).getDialog().isShowing())
                return ((GeneralInformationDialogFragment) f).getDialog();
        return null;
    }

    static void idle(long millis) {
        // Advances the main looper's clock by that many milliseconds, running the tasks that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void clickRow(ListView list, Predicate<Object> which) {
        AppRun.waitUntil(() -> position(list, which) >= 0);
        // The position is looked up again after the wait, because the wait only reports that a
        // match exists.
        int position = position(list, which);
        // The view passed is null and the id comes from the adapter.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    static int position(AdapterView<?> list, Predicate<Object> which) {
        // The adapter is checked on each pass, so a list with no adapter yet gives -1 instead of
        // throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (which.test(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    /** Opens the options menu (iv_options) and picks the option of that type. */
    static void option(MainActivity main, int type) {
        AppRun.click(main, R.id.iv_options);
        // The options menu shows as a dialog tagged menuOptionsDialogFragment whose grid
        // gv_menu_options holds MenuOption rows.
        pick(dialog(main, "menuOptionsDialogFragment"), R.id.gv_menu_options, o -> ((MenuOption) o).getType() == type);
        idle(300);
    }

    /** The dialog fragment of that tag, once it shows. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The fragment is looked up on every poll, since it is added only after the tap is
        // handled.
        AppRun.waitUntil(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the first row of a dialog's list or grid that matches. */
    static void pick(DialogFragment dialog, int listId, Predicate<Object> which) {
        clickItem((AdapterView<?>) dialog.getDialog().findViewById(listId), which);
    }

    /** Taps the first row that matches, with the row view its adapter draws. */
    static void clickItem(AdapterView<?> list, Predicate<Object> which) {
        AppRun.waitUntil(() -> position(list, which) >= 0);
        int position = position(list, which);
        // Unlike clickRow, a real row view built by the adapter is passed, for click handlers that
        // read from the clicked view.
        list.performItemClick(((ListAdapter) list.getAdapter()).getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @SuppressWarnings("unchecked")
    private static String estimate(String field) {
        // getResult is called at once, which works only because the returned task is already
        // complete; a task still running would throw.
        Map<String, Object> data = FirebaseFirestore.getInstance().collection("route_estimates").document("11").get().getResult().getData();
        // Field "1" is stop 1; the cast fails if that field is not a map.
        return (String) ((Map<String, Object>) data.get("1")).get(field);
    }
}
