/*
 * Walks the user through one health questionnaire a section at a time and submits it. onCreate
 * picks the form: the temperature form when the "temperature" extra is true, otherwise a pending
 * comorbidity form offered through an accept/decline dialog, or else the role-based
 * autodiagnostic. The chosen form is stored on the user and set as OnTrackManager's selected
 * target, and every later method reads it back from there. counterSection drives paging: 0 to
 * size-1 shows one editable section, size shows a read-only summary with the send button. Sending
 * records a completed form, opens HealthResultActivity, then restarts the activity or returns the
 * risk.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.CompletedHealthForm;
import co.pellavio.ontracktrackables.entities.HealthForm;
import co.pellavio.ontracktrackables.entities.HealthItem;
import co.pellavio.ontracktrackables.entities.HealthSection;
import co.pellavio.ontracktrackables.entities.User;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.FillHealthFormTask;
import co.pellavio.ontracktrackables.tasks.OmitHealthFormTask;
import co.pellavio.ontracktrackables.util.Dialogs;
import co.pellavio.ontracktrackables.util.ObservableStatus;
import co.pellavio.ontracktrackables.views.HealthSectionRowView;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class HealthFormActivity extends BaseActivity{

    private Button bSendForm;
    private Button bNext;
    private Button bPrevious;
    /**
     * Index of the section on screen; a value equal to the number of sections means the read-only
     * summary page. It starts at 0 for every new instance, including after recreate().
     */
    private Integer counterSection = 0;
    private LinearLayout llSections;
    private LinearLayout llButtonSend;
    private LinearLayout llButtonsPaginator;
    private LinearLayout llResumeMessage;
    private User user;
    /**
     * Form type wanted from the autodiagnostics list: 1 for the driver role, 2 otherwise. It is
     * set once in onCreate and reused later by omitForm's callback.
     */
    private int requiredType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_form);
        // Set required type (drivers = 1, others = 2)
        if (OnTrackManager.getInstance().getSelectedOrganization().getRole().equals("driver")) {
            this.requiredType = 1;
        } else {
            this.requiredType = 2;
        }
        // Set the title
        setTitle("");
            user = OnTrackManager.getInstance().getSelectedOrganization().getUser();
            // Defaults to false when the extra is absent, as when HealthInstructionsActivity
            // starts this activity, so that launch takes the comorbidity or regular autodiagnostic
            // branch.
            Boolean temperature = getIntent().getBooleanExtra("temperature", false);
            if(!temperature) {
                HealthForm ch = user.getHealth().getComorbidityForm();
                if (ch == null)
                    showRegularAutodiagnostic(user, requiredType);
                else {
                    // The comorbidity form becomes the current form before the dialog appears, so
                    // omitForm can read its id from the selected target if the user declines.
                    user.setHealthForm(ch);
                    OnTrackManager.getInstance().setSelectedHealthFormTarget(user);
                    final ObservableStatus status = Dialogs.getInstance().showObservableAcceptCancelDialog(this, getString(R.string.health_form_comor_dialog_title), getString(R.string.health_form_comor_dialog_body),
                            getString(R.string.health_form_comor_dialog_accept), getString(R.string.health_form_comor_dialog_decline), false);
                    // Accepting makes the root visible and builds the sections for the comorbidity
                    // form; declining never builds them here and goes through omitForm instead.
                    status.onOkResult((observable, result) -> {
                        showRoot();
                        loadActionBar();
                        loadActivity();
                    });
                    status.onCancelResult((observable, result) -> {
                        omitForm();
                    });
                }
            } else {
                // The temperature path has no dialog: its form is loaded and drawn straight away.
                HealthForm ht = user.getHealth().getTemperatureForm();
                user.setHealthForm(ht);
                OnTrackManager.getInstance().setSelectedHealthFormTarget(user);
                // Load components
                showRoot();
                loadActionBar();
                loadActivity();
            }
    }

    private void showRoot() {
        findViewById(R.id.health_form_root).setVisibility(View.VISIBLE);
    }

    /**
     * If the user's health is already marked filled, the caller gets risk -1 and the activity
     * closes without drawing a form. Otherwise the loop keeps the last form whose type equals
     * requiredType or 8, since it never breaks on a match; with types [2, 8, 1] and requiredType 1
     * the type 1 form wins, while with [1, 8] the type 8 form wins.
     */
    private void showRegularAutodiagnostic(User user, int requiredType) {
        showRoot();
        // if health is filled return -1
        if (user.getHealth().isFilled()) {
            reply(-1);
            finish();
            return;
        }
        // Get the autodiagnostic based on the required type and current organization role
        ArrayList<HealthForm> autodiagnostics = user.getHealth().getAutodiagnostics();
        HealthForm autodiagnostic = null;
        for (HealthForm healthForm : autodiagnostics) {
            if (healthForm.getType() == requiredType || healthForm.getType() == 8) {
                autodiagnostic = healthForm;
            }
        }
        user.setHealthForm(autodiagnostic);
        OnTrackManager.getInstance().setSelectedHealthFormTarget(user);
        loadActionBar();
        loadActivity();
    }

    /**
     * Any menu item, the home button included, closes the activity; no result is set on this path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Must run after the selected target is set, because setActionTitle formats the target's name
     * into the title.
     */
    private void loadActionBar(){
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.blue_light_logo));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setActionTitle();
    }

    private void setActionTitle() {
        getSupportActionBar().setTitle(getString(R.string.form_health_activity_title_weeekly, OnTrackManager.getInstance().getSelectedHealthFormTarget().getName()));
    }

    /**
     * Adds one HealthSectionRowView per section, numbered from 1, in the order of
     * getHealthSections(), so child i of llSections is section i; manageSections and
     * checkEditTextConditionWithRadios both index children by that position. Each call appends
     * rows, so it should run once per activity instance.
     */
    private void loadActivity(){
        // Get views
        llButtonSend = (LinearLayout) findViewById(R.id.ll_button_send);
        llButtonsPaginator = (LinearLayout) findViewById(R.id.ll_buttons_paginator);
        llResumeMessage = (LinearLayout) findViewById(R.id.ll_resume_message);
        bSendForm = (Button) findViewById(R.id.b_send_form);
        bSendForm.setOnClickListener((view) -> {
            sendForm();
        });
        bNext = (Button) findViewById(R.id.b_next);
        bNext.setOnClickListener((view) -> {
            pressNextButton();
        });
        bPrevious = (Button) findViewById(R.id.b_previous);
        bPrevious.setOnClickListener((view) -> {
            pressPreviousButton();
        });
        // Get the necessary health form based on it's role
        HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
        // Draw sections
        llSections = (LinearLayout) findViewById(R.id.ll_sections);
        int counter = 1;
        for (HealthSection healthSection: healthForm.getHealthSections()) {
            HealthSectionRowView sectionRowView = new HealthSectionRowView(this, healthSection, counter);
            llSections.addView(sectionRowView);
            counter++;
        }
        manageButtons();
        manageSections();
    }

    /**
     * Next and Previous move the index by one with no bounds check of their own; the visibility
     * set by manageButtons decides which buttons can be pressed.
     */
    private void pressNextButton() {
        counterSection ++;
        manageButtons();
        manageSections();
    }

    private void pressPreviousButton() {
        counterSection --;
        manageButtons();
        manageSections();
    }

    /**
     * Previous is hidden on the first section. When the index equals the section count, the
     * paginator bar is swapped for the send button and the resume message.
     */
    private void manageButtons() {
        if (counterSection == 0)
            bPrevious.setVisibility(View.INVISIBLE);
        else
            bPrevious.setVisibility(View.VISIBLE);
        if (counterSection == OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getHealthSections().size()) {
            llButtonsPaginator.setVisibility(View.GONE);
            llButtonSend.setVisibility(View.VISIBLE);
            llResumeMessage.setVisibility(View.VISIBLE);
        } else {
            llButtonsPaginator.setVisibility(View.VISIBLE);
            llButtonSend.setVisibility(View.GONE);
            llResumeMessage.setVisibility(View.GONE);
        }
    }

    /**
     * For a section index, only that section's container is shown, with its normal title and
     * enabled inputs, and all others are GONE. At the summary index every section is shown with
     * its resume title and disabled inputs, so answers can be reviewed but not changed. With 3
     * sections, counter 1 shows only the second section and counter 3 shows all three read-only.
     */
    private void manageSections() {
        if (counterSection < OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getHealthSections().size()) {
            for (int i = 0 ; i < OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getHealthSections().size() ; i++) {
                View sectionView = llSections.getChildAt(i);
                LinearLayout dadSection = (LinearLayout) sectionView.findViewById(R.id.dad_section);
                if (i == counterSection) {
                    dadSection.setVisibility(View.VISIBLE);
                    LinearLayout llTittleSection = (LinearLayout) sectionView.findViewById(R.id.ll_title_section);
                    llTittleSection.setVisibility(View.VISIBLE);
                    LinearLayout llResumeTittleSection = (LinearLayout) sectionView.findViewById(R.id.ll_title_resume);
                    llResumeTittleSection.setVisibility(View.GONE);
                    llButtonsPaginator.setVisibility(View.VISIBLE);
                    llButtonSend.setVisibility(View.GONE);
                    llResumeMessage.setVisibility(View.GONE);
                    LinearLayout llItems = (LinearLayout) sectionView.findViewById(R.id.ll_items);
                    enableForm(llItems, true);
                } else {
                    dadSection.setVisibility(View.GONE);
                }
            }
        } else {
            for (int i = 0 ; i < OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getHealthSections().size() ; i++) {
                View sectionView = llSections.getChildAt(i);
                LinearLayout dadSection = (LinearLayout) sectionView.findViewById(R.id.dad_section);
                dadSection.setVisibility(View.VISIBLE);
                LinearLayout llItems = (LinearLayout) sectionView.findViewById(R.id.ll_items);
                enableForm(llItems, false);
                LinearLayout llTittleSection = (LinearLayout) sectionView.findViewById(R.id.ll_title_section);
                llTittleSection.setVisibility(View.GONE);
                LinearLayout llResumeTittleSection = (LinearLayout) sectionView.findViewById(R.id.ll_title_resume);
                llResumeTittleSection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles each radio button inside rg_options and the et_field box of every item row; rows
     * lacking either view are skipped. Only the RadioGroup's children change, not the group
     * itself.
     */
    private void enableForm(LinearLayout llItems, boolean enabled) {
        for (int i = 0 ; i < llItems.getChildCount() ; i++) {
            View itemView = llItems.getChildAt(i);
            if (itemView.findViewById(R.id.rg_options) != null) {
                RadioGroup radioGroup = (RadioGroup) itemView.findViewById(R.id.rg_options);
                for (int j = 0 ; j < radioGroup.getChildCount() ; j++)
                    radioGroup.getChildAt(j).setEnabled(enabled);
            }
            if (itemView.findViewById(R.id.et_field) != null) {
                EditText editText = (EditText) itemView.findViewById(R.id.et_field);
                editText.setEnabled(enabled);
            }
        }
    }

    /**
     * Shows or hides conditional text fields in one section after a radio choice. A row reacts
     * only if its ll_field has both tags and its required-item tag equals itemId; it is shown when
     * optionId matches its required-option tag, otherwise hidden and its text cleared. A field
     * tagged item 7, option 3 appears when option 3 of item 7 is picked and is emptied when option
     * 4 is picked. An out-of-range sectionPosition gives a null child and changes nothing.
     */
    public void checkEditTextConditionWithRadios(int sectionPosition, int itemId, int optionId) {
        View sectionView = llSections.getChildAt(sectionPosition);
        if (sectionView != null) {
            LinearLayout llItems = (LinearLayout) sectionView.findViewById(R.id.ll_items);
            for (int i = 0 ; i < llItems.getChildCount() ; i++) {
                View itemRowView = llItems.getChildAt(i);
                if (itemRowView.findViewById(R.id.ll_field) != null) {
                    LinearLayout llField = (LinearLayout) itemRowView.findViewById(R.id.ll_field);
                    if (llField != null) {
                        if (llField.getTag(R.id.id_required_health_item) != null && itemId == (int) llField.getTag(R.id.id_required_health_item) && llField.getTag(R.id.id_required_health_option) != null) {
                            if (optionId == (int) llField.getTag(R.id.id_required_health_option)) {
                                llField.setVisibility(View.VISIBLE);
                            } else {
                                llField.setVisibility(View.GONE);
                                EditText editText = (EditText) itemRowView.findViewById(R.id.et_field);
                                if (editText != null)
                                    editText.setText(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Jumps straight to any section index, or to the summary by passing the section count, and
     * redraws the same way the paginator buttons do.
     */
    public void goToSection(Integer sectionNumber) {
        counterSection = sectionNumber;
        manageButtons();
        manageSections();
    }

    /**
     * Back is swallowed, so the screen is left only by sending, omitting or the menu.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Asks the server to omit the current comorbidity form for this organization. Only on an OK
     * result is the local comorbidity form cleared and the regular autodiagnostic loaded in this
     * same instance; loadActivity first runs there, since the declined dialog skipped it.
     */
    private void omitForm() {
        // Get the necessary health form based on it's role
        HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
        // Create a request for omit a HealthForm
        OmitHealthFormTask omitHealthFormTask = new OmitHealthFormTask(this);
        omitHealthFormTask.onOkResult((observable, result) -> {
            user.getHealth().setComorbidityForm(null);
            showRegularAutodiagnostic(user, requiredType);
        });
        omitHealthFormTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/completed-health-form/omit", "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                "fk_form", String.valueOf(healthForm.getId()));
    }

    private void sendForm() {
            // Sending is gated on the exact alpha checkConditionsAlphaButton sets (1 when valid,
            // 0.2 otherwise), so a click on an incomplete form does nothing.
            if (bSendForm.getAlpha() == 1) {
                // Get the necessary health form based on it's role
                HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
                // Training mode sends no request and runs the same local steps with risk 0.
                if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                    // Set parameters
                    String idForm = String.valueOf(healthForm.getId());
                    String idPerson = OnTrackManager.getInstance().getSelectedOrganization().getUser().getId();
                    String idOrganization = OnTrackManager.getInstance().getSelectedOrganization().getId();
                    String role = OnTrackManager.getInstance().getSelectedOrganization().getRole();
                    String formJSON = healthForm.getJSONCompletedHealthForm();
                    FillHealthFormTask fillHealthFormTask = new FillHealthFormTask(this);
                    fillHealthFormTask.onOkResult((observable, result) -> {
                        // The task's result is the risk as an int; it is stored on the new
                        // completed form, where HealthHistoricRiskListActivity maps 0, 1 and 2 to
                        // low, medium and high.
                        int healthResult = (int) result;
                        createCompletedHealthForm(healthResult);
                        // showResult reads getComorbidityForm() before it is set to null below, so
                        // the flag HealthResultActivity receives is true whenever a comorbidity
                        // form was pending.
                        showResult(healthResult);
                        // With getDaily() equal to 2 the comorbidity form is dropped and
                        // recreate() reruns onCreate, which, without the temperature extra, then
                        // goes to the regular autodiagnostic. Any other value marks health filled,
                        // returns the risk and closes.
                        if (healthForm.getDaily() == 2) {
                            user.getHealth().setComorbidityForm(null);
                            recreate();
                        } else {
                            updateFilledForm();
                            reply(healthResult);
                            finish();
                        }
                    });
                    // The endpoint path is followed by alternating names and values; the answers
                    // go as the JSON from getJSONCompletedHealthForm().
                    fillHealthFormTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/completed-health-form", "form", formJSON, "id_organization", idOrganization,
                            "fk_form", idForm, "id_person", idPerson, "role", role);
                } else {
                    createCompletedHealthForm(0);
                    showResult(0);
                    if (healthForm.getDaily() == 2) {
                        user.getHealth().setComorbidityForm(null);
                        recreate();
                    } else {
                        updateFilledForm();
                        reply(0);
                        finish();
                    }
                }
            }
    }

    /**
     * Once set, a later start on the regular path for this user returns -1 at once in
     * showRegularAutodiagnostic.
     */
    private void updateFilledForm() {
        OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealth().setFilled(true);
    }

    /**
     * Inserts at index 0 so the list stays newest first, which is why
     * HealthHistoricRiskListActivity reads entry 0 as the current risk. The daily value comes from
     * the form just filled and the date is the device's current time.
     */
    private void createCompletedHealthForm(int healthResult) {
        CompletedHealthForm completedHealthForm = new CompletedHealthForm();
        completedHealthForm.setRisk(healthResult);
        completedHealthForm.setDaily(OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getDaily());
        DateTime now = new DateTime();
        completedHealthForm.setDate(now);
        OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealth().getCompletedHealthForms().add(0, completedHealthForm);
    }

    /**
     * Opens the result screen on top of this one; sendForm calls it before finish() or recreate().
     */
    private void showResult(int healthResult) {
        final Intent formHealthResultIntent = new Intent(HealthFormActivity.this, HealthResultActivity.class);
        final Bundle formHealthResultBundle = new Bundle();
        formHealthResultBundle.putInt("risk", healthResult);
        formHealthResultBundle.putBoolean("comorbidity", user.getHealth().getComorbidityForm() != null);
        formHealthResultIntent.putExtras(formHealthResultBundle);
        startActivity(formHealthResultIntent);
    }

    /**
     * Sets what the starting activity receives under "risk": the server risk, 0 in training mode,
     * or -1 when health was already filled. It only sets the result; callers finish() afterwards.
     */
    private void reply(int result) {
        Intent intent = new Intent();
        intent.putExtra("risk", result);
        setResult(RESULT_OK, intent);
    }

    /**
     * The button's alpha is the only completeness state sendForm checks, so this must be called
     * after answers change for sending to become possible.
     */
    public void checkConditionsAlphaButton() {
        if (validateCompletedHealthForm()) {
            bSendForm.setAlpha(1f);
        } else {
            bSendForm.setAlpha(0.2f);
        }
    }

    /**
     * Walks every item of every section and stops at the first blocking one. Mode 0 items are
     * judged by their text value, mode 1 items by their selected option, and items of any other
     * mode never block.
     */
    private boolean validateCompletedHealthForm() {
        // Get the necessary health form based on it's role
        boolean formCompleted;
        HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
        formCompleted = true;
        for (int i = 0 ; i < healthForm.getHealthSections().size() ; i++ ) {
            HealthSection healthSection = healthForm.getHealthSections().get(i);
            for (int j = 0 ; j < healthSection.getHealthItems().size() ; j++) {
                boolean optionRequestedCompleted = false;
                HealthItem healthItem = healthSection.getHealthItems().get(j);
                // An empty field is only required when its triggering radio option is selected
                if (healthItem.getMode() == 0) {
                    if ((healthItem.getValue() == null || healthItem.getValue().equals("")) && healthItem.getRequiredHealthOption() == null) {
                        formCompleted = false;
                        break;
                    } else if ((healthItem.getValue() == null || healthItem.getValue().equals("")) && healthItem.getRequiredHealthOption() != null) {
                        optionRequestedCompleted = checkActiveRadioOption(healthItem.getRequiredHealthOption());
                        if (optionRequestedCompleted) {
                            formCompleted = false;
                            break;
                        }
                    }
                }
                if (healthItem.getMode() == 1) {
                    if (healthItem.getSelectedOption() == null) {
                        formCompleted = false;
                        break; }
                }
            }
            // The inner break only leaves the items loop, so this check ends the sections loop as
            // well.
            if (!formCompleted) {
                break;
            }
        }
        return formCompleted;
    }

    /**
     * Returns true when any item in any section has the given option id selected. The break leaves
     * only the inner loop, so later sections are still scanned, but the result never returns to
     * false.
     */
    private boolean checkActiveRadioOption (int selectedOption) {
        // Get the necessary health form based on it's role
        HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
        boolean optionForRequiredCompleted = false;
        for (int i = 0 ; i < healthForm.getHealthSections().size() ; i++) {
            HealthSection healthSection = healthForm.getHealthSections().get(i);
            for (int j = 0; j < healthSection.getHealthItems().size(); j++) {
                HealthItem healthItem = healthSection.getHealthItems().get(j);
                if (healthItem != null && healthItem.getSelectedOption() != null) {
                    if (healthItem.getSelectedOption() == selectedOption) {
                        optionForRequiredCompleted = true;
                        break;
                    }
                }
            }
        }
        return optionForRequiredCompleted;
    }

}
