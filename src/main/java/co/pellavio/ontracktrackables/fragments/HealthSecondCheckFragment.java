/*
 * Runs the second health check for one trackable as a full-screen dialog built from the
 * organization's form of type 6. Each field change rechecks the entered value as a body
 * temperature, enabling save and showing an allowed or denied message. On save the form is
 * validated. Outside training mode it is posted by FillHealthFormTask, and the returned risk
 * decides pass or fail. In training mode risk 0 is assumed. Both paths write the result into the
 * health of OnTrackManager's selected health form target, which newInstance sets to this
 * trackable. They then open HealthResultActivity and dismiss, so save reads the form that
 * onCreateDialog attached to that same target.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthResultActivity;
import co.pellavio.ontracktrackables.adapters.TrackablesAdapter;
import co.pellavio.ontracktrackables.entities.CompletedHealthForm;
import co.pellavio.ontracktrackables.entities.HealthForm;
import co.pellavio.ontracktrackables.entities.HealthItem;
import co.pellavio.ontracktrackables.entities.HealthSection;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.FillHealthFormTask;
import co.pellavio.ontracktrackables.views.HealthSectionRowView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import org.joda.time.DateTime;

/**
 * Listens to the toolbar menu so the save item can trigger validation and submission.
 */
public class HealthSecondCheckFragment extends DialogFragment implements Toolbar.OnMenuItemClickListener {

    private Trackable trackable;
    private View dialogView;
    /**
     * May be null; then the save label reads "register" instead of "got in", and no pass or fail
     * confirmation is sent back.
     */
    private TrackablesAdapter.OnHealthConfirmationListener onHealthConfirmationListener;

    /**
     * Sets the global selected health form target when the instance is created, before any dialog
     * exists; onMenuItemClick, updateFilledForm and checkActiveRadioOption all read that target
     * later.
     */
    public static HealthSecondCheckFragment newInstance(Trackable trackable, TrackablesAdapter.OnHealthConfirmationListener onHealthConfirmationListener) {
        HealthSecondCheckFragment healthSecondCheckFragment = new HealthSecondCheckFragment();
        healthSecondCheckFragment.trackable = trackable;
        healthSecondCheckFragment.onHealthConfirmationListener = onHealthConfirmationListener;
        OnTrackManager.getInstance().setSelectedHealthFormTarget(trackable);
        return healthSecondCheckFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (a rotation, a restored process): the trackable and listener were not
        // kept, so the dialog closes.
        if (trackable == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_FullScreenDialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.fragment_trackable_form, null);

        Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.secondCheckToolbar);
        toolbar.inflateMenu(R.menu.menu_second_check);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> HealthSecondCheckFragment.this.dismiss());

        // Takes the first menu item as the save button, so it depends on save staying first in
        // menu_second_check.
        MenuItem btnSave = toolbar.getMenu().getItem(0);
        SpannableString checkText = new SpannableString(getString(onHealthConfirmationListener != null ? R.string.second_check_got_in : R.string.second_check_register));
        // The span makes the whole label white; flag 0 is passed as the span flags.
        checkText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, checkText.length(), 0);
        btnSave.setTitle(checkText);

        builder.setView(dialogView);

        LinearLayout secondCheckContainer = (LinearLayout) dialogView.findViewById(R.id.second_check_sections);
        HealthForm healthForm = null;

        // Form type 6 is the second check form
        for (HealthForm form : OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getHealthForms()) {
            if (form.getType() == 6) {
                healthForm = form;
                break;
            }
        }

        if (healthForm != null) {
            // The same HealthForm object from the organization's list is reused on each second
            // check, so it is cleared before being attached to this trackable.
            healthForm.clear();
            trackable.setHealthForm(healthForm);

            // Sections are numbered from 1 in display order, so the third section's row gets
            // position 3.
            int position = 1;
            for (HealthSection healthSection : healthForm.getHealthSections()) {
                HealthSectionRowView healthSectionRowView = new HealthSectionRowView(getActivity(), healthSection, position);
                healthSectionRowView.hideTitleContainers();
                secondCheckContainer.addView(healthSectionRowView);
                // Every field update in any section passes the changed item to checkRisk, so the
                // value of whichever field changed is the one read as a temperature.
                healthSectionRowView.onFieldUpdated((observable, item) -> {
                    checkRisk((HealthItem) item);
                });
                position++;
            }
        }

        TextView txtTargetName = (TextView) dialogView.findViewById(R.id.second_check_target_name);
        txtTargetName.setText(trackable.getName());

        CircleImageView trackableImage = (CircleImageView) dialogView.findViewById(R.id.civ_image);
        // An empty image URL shows the bundled default trackable drawable instead of loading a
        // remote image.
        if (!trackable.getImageURL().isEmpty()) {
            ImageLoader.getInstance().displayImage(trackable.getImageURL(), trackableImage);
        } else {
            Drawable photo = ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.default_trackable);
            trackableImage.setImageDrawable(photo);
        }

        // A risk of -1 leaves the level view hidden. Values 0, 1 and 2 show low, medium and high.
        // Any other value makes the view visible without setting its text.
        int level = trackable.getHealth().getRisk();
        if (level != -1) {
            TextView txtLevel = (TextView) dialogView.findViewById(R.id.second_check_level);
            txtLevel.setVisibility(View.VISIBLE);
            switch (level) {
                case 0:
                    txtLevel.setText(R.string.historic_risk_list_health_activity_risk_level_low);
                    break;
                case 1:
                    txtLevel.setText(R.string.historic_risk_list_health_activity_risk_level_medium);
                    break;
                case 2:
                    txtLevel.setText(R.string.historic_risk_list_health_activity_risk_level_high);
                    break;
                default:
                    break;
            }
        }

        return builder.create();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Only the save item is handled, yet true is returned for every item, so each click counts
        // as consumed.
        if (menuItem.getItemId() == R.id.secondCheckMenuSave) {

            // The form is read back from the global target rather than from the field, so it
            // matches only while that target is still this trackable.
            HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
            if (validateCompletedHealthForm(healthForm)) {
                if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                    String healthFormId = String.valueOf(healthForm.getId());
                    String trackableCode = trackable.getId();
                    String organizationId = OnTrackManager.getInstance().getSelectedOrganization().getId();
                    String completedHealthForm = healthForm.getJSONCompletedHealthForm();

                    String routeScheduleId = OnTrackManager.getInstance().getSelectedRouteSchedule().getId();

                    FillHealthFormTask fillHealthFormTask = new FillHealthFormTask(getActivity());
                    fillHealthFormTask.onOkResult((observable, arg) -> {
                        int risk = (int) arg;
                        // Risk 0 or 1 counts as allowed to pass; risk 2 or higher does not.
                        boolean isAllowedToPass = risk < 2;
                        if (onHealthConfirmationListener != null) {
                            onHealthConfirmationListener.onHealthConfirmation(isAllowedToPass);
                        }
                        // Inside the result callback the listener is told first, then the last
                        // temperature and the risk are stored. The newest completed form is
                        // recorded before the result screen opens and the dialog closes.
                        trackable.getHealth().setTemperature(OnTrackManager.getInstance().getLastTemperature());
                        updateFilledForm(risk);
                        createCompletedHealthForm(risk);
                        showResult(risk, trackable.getName());
                        dismiss();
                    });

                    // Trackables of type 4 are sent by person id with the role "caretaker"; all
                    // other types are sent by trackable code. The path is followed by name and
                    // value pairs.
                    if (trackable.getType() != 4) {
                        fillHealthFormTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/completed-health-form",
                                "form", completedHealthForm, "fk_form", healthFormId, "code", trackableCode,
                                "id_organization", organizationId, "fk_route_schedule", routeScheduleId);
                    } else {

                        String idCaretaker = String.valueOf(trackable.getIdPerson());

                        fillHealthFormTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/completed-health-form",
                                "form", completedHealthForm, "fk_form", healthFormId, "id_person", idCaretaker,
                                "role", "caretaker", "id_organization", organizationId, "fk_route_schedule", routeScheduleId);
                    }
                } else {
                    // Training mode sends nothing and records a pass with risk 0, whatever the
                    // entered values.
                    if (onHealthConfirmationListener != null) {
                        onHealthConfirmationListener.onHealthConfirmation(true);
                    }
                    updateFilledForm(0);
                    createCompletedHealthForm(0);
                    showResult(0, trackable.getName());
                    dismiss();
                }
            }
        }

        return true;
    }

    /**
     * Marks the target's health as filled and as second-check filled, and stores the risk.
     */
    private void updateFilledForm(int risk) {
        OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealth().setFilled(true);
        OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealth().setRisk(risk);
        OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealth().setSecondCheckFilled(true);
    }

    private void createCompletedHealthForm(int risk) {
        CompletedHealthForm completedHealthForm = new CompletedHealthForm();
        completedHealthForm.setRisk(risk);
        completedHealthForm.setDaily(OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getDaily());
        completedHealthForm.setDate(new DateTime());
        // Inserting at index 0 keeps the list newest first. The record gets the current time and
        // copies the form's daily flag.
        OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealth().getCompletedHealthForms().add(0, completedHealthForm);
    }

    private void showResult(int risk, String name) {
        // HealthResultActivity receives the risk under "risk" and the display name under "name".
        Intent intent = new Intent(getActivity(), HealthResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("risk", risk);
        bundle.putString("name", name);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * A null, empty or non-numeric value clears the message and disables save. Below 38 the label
     * reads got in or register and the allowed message shows in gray. From 38 up the label reads
     * did not get in and the denied message shows. For example, 37.9 is allowed and 38.0 is
     * denied. Save stays enabled when denied, so the check can still be recorded.
     */
    private void checkRisk(HealthItem healthItem) {

        String bodyTemperatureValue = healthItem.getValue();

        TextView txtMessage = (TextView) dialogView.findViewById(R.id.second_check_bottom_msg);
        // The menu item is looked up as a view and cast to ActionMenuItemView, which requires it
        // to be shown as a toolbar action rather than in the overflow.
        ActionMenuItemView btnSave = (ActionMenuItemView) dialogView.findViewById(R.id.secondCheckMenuSave);

        if (bodyTemperatureValue != null && bodyTemperatureValue.length() != 0) {
            btnSave.setEnabled(true);
            // Text that is not a number is treated like an empty field.
            float bodyTemperature;
            try {
                bodyTemperature = Float.parseFloat(bodyTemperatureValue);
            } catch (NumberFormatException e) {
                txtMessage.setText("");
                btnSave.setEnabled(false);
                return;
            }
            if (bodyTemperature < 38) {
                SpannableString checkText = new SpannableString(getString(onHealthConfirmationListener != null ? R.string.second_check_got_in : R.string.second_check_register));
                checkText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, checkText.length(), 0);
                btnSave.setText(checkText);
                txtMessage.setText(R.string.second_check_bottom_msg_allowed);
                txtMessage.setTextColor(getResources().getColor(R.color.gray_dot_paginator));
            } else {
                SpannableString checkText = new SpannableString(getString(R.string.second_check_did_not_get_in));
                checkText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, checkText.length(), 0);
                btnSave.setText(checkText);
                txtMessage.setText(R.string.second_check_bottom_msg_denied);
                txtMessage.setTextColor(getResources().getColor(R.color.colorSecondary));
            }
        } else {
            txtMessage.setText("");
            btnSave.setEnabled(false);
        }
    }

    /**
     * Check that all fields are completed
     */
    private boolean validateCompletedHealthForm(HealthForm healthForm) {
        boolean completed = true;
        for (int i = 0; i < healthForm.getHealthSections().size(); i++) {
            HealthSection section = healthForm.getHealthSections().get(i);
            for (int k = 0; k < section.getHealthItems().size(); k++) {
                HealthItem item = section.getHealthItems().get(k);

                // Mode 0: text item, mode 1: radio button item
                if (item.getMode() == 0 &&
                                (((item.getValue() == null || item.getValue().equals(""))
                                        && item.getRequiredHealthOption() == null)
                                ||
                                ((item.getValue() == null || item.getValue().equals(""))
                                        && item.getRequiredHealthOption() != null
                                        && checkActiveRadioOption(item.getRequiredHealthOption())))) {
                    completed = false;
                    // The break leaves only the inner loop; later sections are still scanned, but
                    // completed cannot become true again.
                    break;
                }

                if (item.getMode() == 1 && item.getSelectedOption() == null) {
                    completed = false;
                    break;
                }
            }
        }
        return completed;
    }

    /**
     * Returns true when any item in the target's form has optionId as its selected option; items
     * with nothing selected are skipped.
     */
    private boolean checkActiveRadioOption(int optionId) {
        HealthForm healthForm = OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm();
        boolean found = false;
        //For every section
        for (int i = 0; i < healthForm.getHealthSections().size(); i++) {
            HealthSection section = healthForm.getHealthSections().get(i);
            //For every item
            for (int k = 0; k < section.getHealthItems().size(); k++) {
                HealthItem tempItem = section.getHealthItems().get(k);
                if (tempItem == null) continue;
                if (tempItem.getSelectedOption() == null) continue;
                if (tempItem.getSelectedOption() == optionId) {
                    found = true;
                    // This break ends only the current section's scan; found stays true through
                    // the remaining sections.
                    break;
                }
            }
        }
        return found;
    }

}
