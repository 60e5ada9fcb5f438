/*
 * Builds one radio-button question row for a health form. The label is the item's name with every
 * "%@" replaced by the name of the form target currently selected in OnTrackManager, and one
 * RadioButton is added per HealthOption. Checking a button stores that option's id on the
 * HealthItem. When the row sits in HealthFormActivity, it then asks the activity to re-check the
 * text fields that depend on this answer, using the given section index, and to re-check its
 * button state.
 */
package co.pellavio.ontracktrackables.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthFormActivity;
import co.pellavio.ontracktrackables.entities.HealthItem;
import co.pellavio.ontracktrackables.entities.HealthOption;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;

public class HealthRadioRowView extends LinearLayout {

    private TextView tvAnswer;

    private HealthItem healthItem;
    private RadioGroup rgOptions;
    /**
     * Section index handed on to checkEditTextConditionWithRadios; HealthSectionRowView passes its
     * one-based position minus one, so it is zero-based.
     */
    private int section;

    public HealthRadioRowView(Context context, HealthItem healthItem, int section) {
        super(context);
        inflate(context, R.layout.view_health_radio_row, this);
        this.healthItem = healthItem;
        this.section = section;
        init();
    }

    private void init() {
        tvAnswer = findViewById(R.id.tv_answer);
        rgOptions = findViewById(R.id.rg_options);

        // A missing list or fewer than three options lays the buttons side by side, while three or
        // more stack them; a two-option item is horizontal and a four-option item is vertical.
        rgOptions.setOrientation(healthItem.getHealthOptions() == null || healthItem.getHealthOptions().size() < 3 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The target name is read once, at construction, so the label does not follow a later
        // change of selected target.
        String name = healthItem.getName().replace("%@", OnTrackManager.getInstance().getSelectedHealthFormTarget().getName());
        tvAnswer.setText(name);
        if (healthItem.getHealthOptions() != null) {
            ArrayList<HealthOption> options = healthItem.getHealthOptions();
            for (int i = 0; i < options.size(); i++) {
                HealthOption option = options.get(i);

                RadioButton rb = new RadioButton(getContext());
                // The button's view id is the option id, so the checkedId the group reports can be
                // stored as the selected option without any lookup.
                rb.setId(option.getId());
                rb.setText(option.getName());
                rb.setTextColor(getResources().getColor(R.color.gray_question_form));
                // setButtonTintList exists only from API 21, so older devices keep the default
                // button tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    rb.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.orange_dot_paginator)));
                rb.setHighlightColor(getResources().getColor(R.color.orange_dot_paginator));

                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The 70 is in pixels and sits on the right only, so it spaces buttons apart in
                // the horizontal layout.
                lp.setMargins(0, 0, 70, 0);
                rb.setLayoutParams(lp);

                // The group holds a single listener, so each pass replaces it with an identical
                // one; with no options no listener is set.
                rgOptions.setOnCheckedChangeListener((group, checkedId) -> {
                    healthItem.setSelectedOption(checkedId);
                    // The instanceof check keeps the activity callbacks from running when the row
                    // is hosted by any other activity.
                    if (((Activity) getContext()) instanceof HealthFormActivity) {
                        ((HealthFormActivity) getContext()).checkEditTextConditionWithRadios(section, healthItem.getId(), checkedId);
                        ((HealthFormActivity) getContext()).checkConditionsAlphaButton();
                    }
                });

                rgOptions.addView(rb);
            }
        }
    }
}
