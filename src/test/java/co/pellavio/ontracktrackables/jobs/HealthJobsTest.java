/*
 * Drives the health module end to end as different users. The paths are the daily prompt through
 * terms and instructions, a self-diagnosis that begins with the comorbidity form, the monitor's
 * own form, answer validation, result screens for every risk level, the temperature form, a
 * passenger health report, the biosafety rules, and vaccination certificate attachments. Screens
 * are reached through AppRun.next. Screens the code starts for a result, and result screens
 * checked with chosen extras, are built directly with Robolectric. The mine helper reads back what
 * the backend stored for one user, so each check sees only its own user's records.
 */
package co.pellavio.ontracktrackables.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthBiosafetyRulesActivity;
import co.pellavio.ontracktrackables.activities.HealthFormActivity;
import co.pellavio.ontracktrackables.activities.HealthHistoricRiskListActivity;
import co.pellavio.ontracktrackables.activities.HealthInstructionsActivity;
import co.pellavio.ontracktrackables.activities.HealthOptionsActivity;
import co.pellavio.ontracktrackables.activities.HealthReportActivity;
import co.pellavio.ontracktrackables.activities.HealthResultActivity;
import co.pellavio.ontracktrackables.activities.HealthVaccinationActivity;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.VaccinationCertificate;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.stubs.StubServers;

import static co.pellavio.ontracktrackables.AppRun.click;
import static co.pellavio.ontracktrackables.jobs.RouteJobsTest.dialog;
import static co.pellavio.ontracktrackables.AppRun.type;
import static co.pellavio.ontracktrackables.AppRun.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The health module (organization 1 has show_c19) against the backend stand-in. Each test logs in as a user no other
 * test of the suite changes in the same way: the two new drivers and the new monitor of the seed (terms not yet accepted,
 * the comorbidity form pending) for the daily prompt and the self-diagnoses, the monitor for the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest {

    /**
     * The new users start with terms unaccepted and the comorbidity form pending, so each test
     * that changes them uses a user no other test touches that way.
     */
    private static final String NEW_DRIVER = "new.driver@example.com", NEW_DRIVER_2 = "new.driver2@example.com", NEW_MONITOR = "new.monitor@example.com", NEW_PASSWORD = "new123";
    private static final String MONITOR = "monitor@example.com", MONITOR_PASSWORD = "monitor123";
    /**
     * Tag of the general information dialog that the forms and the vaccination screen use for
     * their confirmation prompts.
     */
    private static final String DIALOG = "generalInformationDialogFragment";

    /** The app's preferences outlive a test in this JVM: each test starts signed out. */
    @Before
    public void signedOut() {
        // Also called in the middle of the vaccination test, so it can sign in again and reload
        // what the backend kept.
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", null);
    }

    @Test
    public void dailyPromptLeadsThroughTermsAndInstructionsToTheForm_omittingTheComorbidityForm() {
        MainActivity main = AppRun.logIn(NEW_DRIVER, NEW_PASSWORD);
        // Accepting the priority prompt brings up the terms dialog next.
        clickIn(dialog(main, "healthPriorityDialogFragment"), R.id.b_accept);
        DialogFragment terms = dialog(main, "healthTermsFragment");
        // Only the start of the terms text is checked.
        assertTrue(text(terms.getDialog().findViewById(R.id.health_terms_text)).startsWith("I agree"));
        clickIn(terms, R.id.health_terms_accept_btn);

        // Accepting the terms opens the instructions and records exactly one accepted_terms entry
        // for this driver.
        HealthInstructionsActivity instructions = AppRun.next(main, HealthInstructionsActivity.class);
        assertEquals(1, mine("accepted_terms", NEW_DRIVER).size());
        // Two Next presses walk through the instruction pages; the form then opens and the
        // instructions finish.
        click(instructions, R.id.b_next);
        click(instructions, R.id.b_next);
        HealthFormActivity form = AppRun.next(instructions, HealthFormActivity.class);
        assertTrue(instructions.isFinishing());

        // the pending comorbidity form is offered first; omitting it opens the regular self check
        assertEquals(View.INVISIBLE, form.findViewById(R.id.health_form_root).getVisibility());
        // Choosing the negative answer omits the comorbidity form; the form root becomes visible
        // only after that.
        clickIn(dialog(form, DIALOG), R.id.tv_negative);
        waitUntil(() -> form.findViewById(R.id.health_form_root).getVisibility() == View.VISIBLE);
        // The omitted form's id is read as a string, "45", from the stored record.
        assertEquals("45", mine("omitted_forms", NEW_DRIVER).get(0).optString("fk_form"));
        // "(1/1)" in the title means the self check has a single section.
        assertEquals("How do you feel? (1/1)", text(form.findViewById(R.id.tv_title_section)));
        option(form, 5).performClick();                                   // tired: no
        click(form, R.id.b_next);
        click(form, R.id.b_send_form);
        HealthResultActivity result = AppRun.next(form, HealthResultActivity.class);
        // One "no" answer must give the low-risk message.
        assertEquals(result.getString(R.string.result_health_activity_message_risk_low), text(result.findViewById(R.id.tv_message)));
        // the skipped form is not offered again: filling out again finds the day's form done
        assertTrue(Robolectric.buildActivity(HealthFormActivity.class).setup().get().isFinishing());
        // Still one omitted-form record: the form was not offered and skipped a second time.
        assertEquals(1, mine("omitted_forms", NEW_DRIVER).size());
    }

    @Test
    public void selfDiagnosis_comorbidityFirst_resultOfTheBackend_thenTheHistoryWithIt() {
        MainActivity main = AppRun.logIn(NEW_DRIVER_2, NEW_PASSWORD);
        main.findViewById(R.id.v_gps_status).animate().cancel();          // the endless pulse would keep frames running
        HealthOptionsActivity options = openHealth(main);
        // The pending section shows while this user's comorbidity form is still outstanding.
        assertEquals(View.VISIBLE, options.findViewById(R.id.ll_section_pending).getVisibility());
        click(options, R.id.b_fill_out);
        // The form is started for a result. The test builds it from the recorded intent itself, so
        // it can keep the controller and later see the instance recreate() puts in its place.
        ShadowActivity.IntentForResult started = shadowOf(options).getNextStartedActivityForResult();
        ActivityController<HealthFormActivity> form = Robolectric.buildActivity(HealthFormActivity.class, started.intent).setup();
        HealthFormActivity comorbidity = form.get();
        // The positive answer fills in the comorbidity form now instead of omitting it.
        clickIn(dialog(comorbidity, DIALOG), R.id.tv_positive);
        waitUntil(() -> comorbidity.findViewById(R.id.health_form_root).getVisibility() == View.VISIBLE);
        option(comorbidity, 8).performClick();                            // chronic illness: yes (risk 2)
        type(comorbidity, R.id.et_field, "Asthma");
        click(comorbidity, R.id.b_next);
        // After Next, the send row is shown: the form has only this one section.
        assertEquals(View.VISIBLE, comorbidity.findViewById(R.id.ll_button_send).getVisibility());
        ShadowChoreographer.setPaused(false);                             // the form's recreate() attaches its window on a frame
        click(comorbidity, R.id.b_send_form);
        HealthResultActivity first = AppRun.next(comorbidity, HealthResultActivity.class);
        // Risk 2 from the comorbidity form gives the high-risk comorbidity message.
        assertEquals(first.getString(R.string.result_health_activity_message_risk_high_comorbidity), text(first.findViewById(R.id.tv_message)));

        // then the form comes back with the regular self check
        waitUntil(() -> form.get() != comorbidity);
        ShadowChoreographer.setPaused(true);
        HealthFormActivity selfCheck = form.get();
        option(selfCheck, 6).performClick();                              // tired: yes (risk 1)
        click(selfCheck, R.id.b_next);
        click(selfCheck, R.id.b_send_form);
        HealthResultActivity second = AppRun.next(selfCheck, HealthResultActivity.class);
        assertEquals(second.getString(R.string.result_health_activity_message_risk_medium), text(second.findViewById(R.id.tv_message)));
        // The self check finishes itself and returns its risk in the "risk" extra. The default of
        // -9 would show that the extra is missing.
        assertTrue(selfCheck.isFinishing());
        Intent reply = shadowOf(selfCheck).getResultIntent();
        assertEquals(1, reply.getIntExtra("risk", -9));
        List<JSONObject> sent = mine("health_forms", NEW_DRIVER_2);
        // Records come oldest first: the comorbidity answer with risk 2, then the self check with
        // risk 1.
        assertEquals(2, sent.size());
        assertEquals(2, sent.get(0).optInt("risk"));
        assertEquals(1, sent.get(1).optInt("risk"));

        // Hands the form's reply to the options screen as the system would. Once the form is done,
        // the pending section must disappear.
        shadowOf(options).receiveResult(started.intent, Activity.RESULT_OK, reply);
        assertEquals(View.GONE, options.findViewById(R.id.ll_section_pending).getVisibility());
        click(options, R.id.ll_traceability);
        HealthHistoricRiskListActivity history = AppRun.next(options, HealthHistoricRiskListActivity.class);
        // The history's header shows the medium level of the latest check.
        assertEquals(history.getString(R.string.historic_risk_list_health_activity_risk_level_medium), text(history.findViewById(R.id.tv_risk)));
        // Frames stay paused, so the RecyclerView creates its rows only through this manual
        // layout; getChildAt would return null otherwise.
        layOut(history);
        RecyclerView rows = history.findViewById(R.id.rv_historic_risk);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Rows run newest first: the medium self check, then the high comorbidity result.
        assertEquals(history.getString(R.string.historic_risk_list_health_activity_risk_medium), text(rows.getChildAt(0).findViewById(R.id.tv_subtitle_2)));
        assertEquals(history.getString(R.string.historic_risk_list_health_activity_risk_high), text(rows.getChildAt(1).findViewById(R.id.tv_subtitle_2)));
    }

    @Test
    public void aMonitorsSelfDiagnosisIsTheFormForItsRole() {
        HealthOptionsActivity options = openHealth(AppRun.logIn(NEW_MONITOR, NEW_PASSWORD));
        click(options, R.id.b_fill_out);
        HealthFormActivity form = AppRun.next(options, HealthFormActivity.class);
        clickIn(dialog(form, DIALOG), R.id.tv_negative);                 // the comorbidity form is skipped
        waitUntil(() -> form.findViewById(R.id.health_form_root).getVisibility() == View.VISIBLE);
        // The monitor role gets its own form, whose single section is "On board today".
        assertEquals("On board today (1/1)", text(form.findViewById(R.id.tv_title_section)));
        option(form, 10).performClick();                                  // fever or cough: yes (risk 2)
        click(form, R.id.b_next);
        click(form, R.id.b_send_form);
        HealthResultActivity result = AppRun.next(form, HealthResultActivity.class);
        assertEquals(result.getString(R.string.result_health_activity_message_risk_high), text(result.findViewById(R.id.tv_message)));
        // The monitor's form is stored with fk_form 47, while 45 and 46 appear as the comorbidity
        // and temperature forms.
        assertEquals(47, last(mine("health_forms", NEW_MONITOR)).optInt("fk_form"));
    }

    @Test
    public void formRequiresEveryAnswer_andTheTextOfAnOptionOnlyWhenThatOptionIsChosen() {
        HealthOptionsActivity options = openHealth(AppRun.logIn(MONITOR, MONITOR_PASSWORD));
        click(options, R.id.b_fill_out);
        HealthFormActivity form = AppRun.next(options, HealthFormActivity.class);
        clickIn(dialog(form, DIALOG), R.id.tv_positive);
        waitUntil(() -> form.findViewById(R.id.health_form_root).getVisibility() == View.VISIBLE);
        View send = form.findViewById(R.id.b_send_form);
        // Alpha 0.2 marks the send button as dimmed and 1 as enabled; the delta of 0 asks for
        // exact values.
        assertEquals(0.2f, send.getAlpha(), 0f);                          // nothing answered
        option(form, 8).performClick();                                   // "yes": its text becomes required
        assertEquals(0.2f, send.getAlpha(), 0f);
        type(form, R.id.et_field, "Asthma");
        assertEquals(1f, send.getAlpha(), 0f);
        option(form, 7).performClick();                                   // "no": the text is hidden and dropped
        assertEquals(View.GONE, form.findViewById(R.id.ll_field).getVisibility());
        // Switching to "no" clears the text as well as hiding it; with one answer given, sending
        // is allowed again.
        assertEquals("", text(form.findViewById(R.id.et_field)));
        assertEquals(1f, send.getAlpha(), 0f);
        // a dimmed button sends nothing
        option(form, 8).performClick();
        // With "yes" chosen again and its text now empty, the button is dim, so these clicks must
        // send no form.
        click(form, R.id.b_next);
        click(form, R.id.b_send_form);
        waitUntil(() -> true);
        // No record of form 45 may exist for this user after the dimmed send.
        assertTrue(mine("health_forms", MONITOR).stream().noneMatch(f -> f.optInt("fk_form") == 45));
    }

    @Test
    public void riskShownForEachLevel() {
        // Signing in only provides a session; the result screens below are built directly from
        // chosen extras.
        AppRun.logIn(MONITOR, MONITOR_PASSWORD);
        // One row for each risk, 0 to 2. The columns hold the message without comorbidity, the
        // message with comorbidity, and the image.
        int[][] expected = {
                {R.string.result_health_activity_message_risk_low, R.string.result_health_activity_message_risk_low_comorbidity, R.drawable.result_health_risk_low},
                {R.string.result_health_activity_message_risk_medium, R.string.result_health_activity_message_risk_medium_comorbidity, R.drawable.result_health_risk_medium},
                {R.string.result_health_activity_message_risk_high, R.string.result_health_activity_message_risk_high_comorbidity, R.drawable.result_health_risk_high}};
        for (int risk = 0; risk < 3; risk++) {
            for (int comorbidity = 0; comorbidity < 2; comorbidity++) {
                HealthResultActivity result = result(new Intent().putExtra("risk", risk).putExtra("comorbidity", comorbidity == 1));
                assertEquals(result.getString(expected[risk][comorbidity]), text(result.findViewById(R.id.tv_message)));
                // Only high risk with comorbidity has its own image; the other five cases use the
                // row's image column.
                int image = risk == 2 && comorbidity == 1 ? R.drawable.health_high_risk_comorbidity : expected[risk][2];
                // The drawable's shadow tells which resource id it was created from.
                assertEquals(image, shadowOf(((ImageView) result.findViewById(R.id.iv_risk)).getDrawable()).getCreatedFromResId());
            }
        }
        // a passenger's second check names the passenger
        HealthResultActivity named = result(new Intent().putExtra("risk", 1).putExtra("name", "Sofia Martinez"));
        // With a name extra, the message is the name, a space, then the medium_2 string.
        assertEquals("Sofia Martinez " + named.getString(R.string.result_health_activity_message_risk_medium_2), text(named.findViewById(R.id.tv_message)));
    }

    @Test
    public void temperatureForm() {
        HealthOptionsActivity options = openHealth(AppRun.logIn(MONITOR, MONITOR_PASSWORD));
        click(options, R.id.ll_temperature);
        HealthFormActivity form = AppRun.next(options, HealthFormActivity.class);
        // The temperature form opens straight to its root, with no comorbidity prompt first.
        assertEquals(View.VISIBLE, form.findViewById(R.id.health_form_root).getVisibility());
        assertEquals("Temperature (1/1)", text(form.findViewById(R.id.tv_title_section)));
        type(form, R.id.et_field, "36.5");
        click(form, R.id.b_next);
        click(form, R.id.b_send_form);
        HealthResultActivity result = AppRun.next(form, HealthResultActivity.class);           // low risk
        assertEquals(R.drawable.result_health_risk_low, shadowOf(((ImageView) result.findViewById(R.id.iv_risk)).getDrawable()).getCreatedFromResId());
        JSONObject sent = last(mine("health_forms", MONITOR));
        assertEquals(46, sent.optInt("fk_form"));
        // 36.5 is stored as a number with fk_form 46 and gives low risk.
        assertEquals(36.5, sent.optDouble("temperature"), 0);
    }

    @Test
    public void reportAPassengersHealth() {
        HealthReportActivity report = openReport();
        click(report, R.id.rl_trackables);
        DialogFragment pick = dialog(report, "healthReportTrackablesElementsDialogFragment");
        ListView passengers = pick.getDialog().findViewById(R.id.lv_elements);
        // Picks the first passenger in the dialog, passing it a real row view.
        passengers.performItemClick(passengers.getAdapter().getView(0, null, passengers), 0, 0);
        // The name shown after picking is later matched against the passenger whose code was sent.
        String name = text(report.findViewById(R.id.tv_selected_trackable));
        // The report type radio buttons use view ids; id 1 is the one named "Fever".
        report.findViewById(R.id.rg_reports).findViewById(1).performClick();  // type "Fever"
        assertEquals(0.2f, report.findViewById(R.id.b_send).getAlpha(), 0f);  // no comment yet
        type(report, R.id.et_details, "Fever since this morning");
        click(report, R.id.b_send);
        // Sending with a type and a comment finishes the report screen.
        waitUntil(report::isFinishing);

        JSONObject sent = last(mine("health_reports", MONITOR));
        assertEquals("Fever", sent.optString("type_name"));
        assertEquals("Fever since this morning", sent.optString("comment"));
        // The record's code is a trackable id; that trackable's name must equal the name shown on
        // the screen.
        assertEquals(name, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().stream()
                .filter(t -> t.getId().equals(sent.optString("code"))).findFirst().get().getName());
    }

    @Test
    public void theReportsPassengerListClosesWhenTheScreenIsRebuilt() {
        HealthReportActivity report = openReport();
        click(report, R.id.rl_trackables);
        dialog(report, "healthReportTrackablesElementsDialogFragment");

        // rebuilt saves the screen's state, destroys it, and builds a new one from that state.
        HealthReportActivity rotated = AppRun.rebuilt(report);
        // The passenger list dialog must not come back in the rebuilt screen.
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("healthReportTrackablesElementsDialogFragment"));
    }

    private static HealthReportActivity openReport() {
        MainActivity main = AppRun.logIn(MONITOR, MONITOR_PASSWORD);
        ListView routes = main.findViewById(R.id.lv_objects);
        int position = 0;
        while (!(routes.getAdapter().getItem(position) instanceof RouteSchedule && ((RouteSchedule) routes.getAdapter().getItem(position)).getId().equals("11"))) position++;
        // Selecting a schedule first is what the visible report entry is checked against below.
        routes.performItemClick(routes.getAdapter().getView(position, null, routes), position, position);
        waitUntil(() -> OnTrackManager.getInstance().getSelectedRouteSchedule() != null);

        HealthOptionsActivity options = openHealth(main);
        // The report entry is expected to show once a route schedule is selected.
        assertEquals(View.VISIBLE, options.findViewById(R.id.ll_report).getVisibility());
        click(options, R.id.ll_report);
        return AppRun.next(options, HealthReportActivity.class);
    }

    @Test
    public void biosafetyRules() {
        HealthOptionsActivity options = openHealth(AppRun.logIn(MONITOR, MONITOR_PASSWORD));
        click(options, R.id.ll_rules);
        HealthBiosafetyRulesActivity rules = AppRun.next(options, HealthBiosafetyRulesActivity.class);
        click(rules, R.id.b_next);
        click(rules, R.id.b_next);
        // Two Next presses reach the third slide, where the button reads "understood"; one more
        // press finishes the screen.
        assertEquals(rules.getString(R.string.biosafety_rules_health_activity_message_slide_3), text(rules.findViewById(R.id.tv_message)));
        assertEquals(rules.getString(R.string.biosafety_rules_health_activity_understood), text(rules.findViewById(R.id.b_next)));
        click(rules, R.id.b_next);
        assertTrue(rules.isFinishing());
    }

    @Test
    public void vaccinationCertificate_documentThenPhoto_seeIt_deleteTheSecond() throws Exception {
        HealthOptionsActivity options = openHealth(AppRun.logIn(MONITOR, MONITOR_PASSWORD));
        click(options, R.id.ll_vaccination);
        HealthVaccinationActivity screen = AppRun.next(options, HealthVaccinationActivity.class);
        // With no certificate stored, the not-attached section shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_not_attached).getVisibility());
        click(screen, R.id.b_attach);

        // a document from the picker
        click(screen, R.id.iv_edit_1);
        // Item 0 of the chooser is the document picker, which must start ACTION_OPEN_DOCUMENT.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A small PDF is written into the app's external pictures folder and shared through the
        // FileProvider authority, as a picker result would be.
        File pdf = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "certificate.pdf");
        byte[] document = "%PDF-1.4 vaccination certificate".getBytes();
        Files.write(pdf.toPath(), document);
        Uri picked = FileProvider.getUriForFile(screen, "co.pellavio.ontracktrackables.android.fileprovider", pdf);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The PDF label appears once the upload is handled; a confirmation dialog follows and is
        // accepted.
        waitUntil(() -> text(screen.findViewById(R.id.tv_type_1)).equals(screen.getString(R.string.health_vaccination_activity_pdf)));
        clickIn(dialog(screen, DIALOG), R.id.tv_positive);

        // see it: the viewer gets the backend's address of the file
        click(screen, R.id.tv_url_1);
        // The viewer receives the backend's file address, which the test fetches itself to compare
        // the bytes.
        Uri shown = shadowOf(screen).getNextStartedActivity().getData();
        try (InputStream in = new URL(shown.toString()).openStream()) {
            assertArrayEquals(document, in.readAllBytes());
        }

        // a photo from the camera, into the file the app shares through its FileProvider
        click(screen, R.id.b_add_second_attachment);
        // Item 1 of the chooser is the camera, which must start ACTION_IMAGE_CAPTURE.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output must be a FileProvider address under "pictures", in the app's external
        // pictures folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("co.pellavio.ontracktrackables.android.fileprovider", output.getAuthority());
        assertEquals("pictures", output.getPathSegments().get(0));
        // Plays the camera's part by writing a 1200×800 JPEG to the file the app named. The result
        // carries no intent, because a capture with EXTRA_OUTPUT returns its image through the
        // file.
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> screen.findViewById(R.id.ll_second_attachment).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.health_vaccination_activity_image), text(screen.findViewById(R.id.tv_type_2)));
        clickIn(dialog(screen, DIALOG), R.id.tv_positive);

        // delete the second file: "no" keeps it, "yes" deletes it
        click(screen, R.id.iv_delete_2);
        // The negative answer keeps the file; the test waits for the dialog to close before
        // checking.
        clickIn(dialog(screen, DIALOG), R.id.tv_negative);
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(DIALOG) == null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_second_attachment).getVisibility());
        click(screen, R.id.iv_delete_2);
        // The positive answer deletes the second file, hides its row and shows the add button
        // again.
        clickIn(dialog(screen, DIALOG), R.id.tv_positive);
        waitUntil(() -> screen.findViewById(R.id.ll_second_attachment).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.b_add_second_attachment).getVisibility());

        // the backend keeps the first file only
        signedOut();
        AppRun.logIn(MONITOR, MONITOR_PASSWORD);
        VaccinationCertificate stored = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getVaccinationCertificate();
        // The stored first address must equal the one the viewer received, and the second must be
        // gone.
        assertEquals(shown.toString(), stored.getUrl());
        assertNull(stored.getUrl2());
    }

    /** The side-menu entry; accepts the terms when the app still holds unaccepted ones. */
    private static HealthOptionsActivity openHealth(MainActivity main) {
        // Read before the click, because the terms dialog appears only while the terms are
        // unaccepted.
        boolean terms = !OnTrackManager.getInstance().areHealthTermsAccepted();
        click(main, R.id.ll_menu_health);
        if (terms) clickIn(dialog(main, "healthTermsFragment"), R.id.health_terms_accept_btn);
        return AppRun.next(main, HealthOptionsActivity.class);
    }

    /** A radio option of the form (its view id is the option id). */
    private static View option(HealthFormActivity form, int id) {
        // Options are looked up inside ll_sections by their option id.
        return form.findViewById(R.id.ll_sections).findViewById(id);
    }

    private static HealthResultActivity result(Intent extras) {
        // setup creates, starts and resumes the result screen with the given extras.
        return Robolectric.buildActivity(HealthResultActivity.class, extras).setup().get();
    }

    private static void clickIn(DialogFragment dialog, int id) {
        // A missing view fails here instead of with a NullPointerException on the click.
        View view = dialog.getDialog().findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures and lays out the window at an exact 480×800 without a frame, so views such as
        // RecyclerView create their children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** What the backend stored of one kind for one user, oldest first. */
    private static List<JSONObject> mine(String kind, String email) {
        List<JSONObject> out = new ArrayList<>();
        // Keeps the backend's order and drops records whose email differs; a record without an
        // email never matches.
        for (JSONObject o : StubServers.state().records(kind)) if (email.equals(o.optString("email"))) out.add(o);
        return out;
    }

    private static JSONObject last(List<JSONObject> list) {
        // Throws on an empty list, which fails the test when nothing was stored.
        return list.get(list.size() - 1);
    }
}
