/*
 * Builds one free-entry question row of a health form and keeps its HealthItem value in step with
 * the text. The label gets the same "%@" substitution with the selected target's name, the
 * keyboard type follows the item's input type, and a min/max filter is added when both bounds
 * exist. Every text change writes the whole text to the item, asks HealthFormActivity to re-check
 * its button state, and notifies the observers added through onUpdate, passing the HealthItem.
 */
package co.pellavio.ontracktrackables.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthFormActivity;
import co.pellavio.ontracktrackables.entities.HealthItem;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.InputFilterMinMax;
import co.pellavio.ontracktrackables.util.MetaObservable;

import java.util.Observer;

public class HealthTextFieldRowView extends LinearLayout {

    private LinearLayout llField;
    private TextView tvAnswer;
    private EditText etField;

    private HealthItem healthItem;
    /**
     * Observers added through onUpdate are held here and are notified with the HealthItem after
     * each edit.
     */
    private MetaObservable updateObservable = new MetaObservable(this);

    public HealthTextFieldRowView(Context context, HealthItem healthItem) {
        super(context);
        inflate(context, R.layout.view_health_text_field_row, this);
        this.healthItem = healthItem;
        init();
    }

    private void init() {
        llField = findViewById(R.id.ll_field);
        tvAnswer = findViewById(R.id.tv_answer);
        etField = findViewById(R.id.et_field);

        String name = healthItem.getName().replace("%@", OnTrackManager.getInstance().getSelectedHealthFormTarget().getName());
        tvAnswer.setText(name);
        // Input type 1 gives an integer keyboard, 2 a decimal keyboard, and any other value,
        // including 0, plain text.
        if (healthItem.getInputType() == 1) etField.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if (healthItem.getInputType() == 2) {
            etField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else etField.setInputType(InputType.TYPE_CLASS_TEXT);

        // setFilters replaces the field's filter array. With both bounds set, LengthFilter(4) also
        // caps entry at four characters, so "12.5" fits but "100.5" cannot be typed.
        if (healthItem.getMinValue() != null && healthItem.getMaxValue() != null)
            etField.setFilters(new InputFilter[]{
                    new InputFilterMinMax(healthItem.getMinValue().doubleValue(), healthItem.getMaxValue().doubleValue()),
                    new InputFilter.LengthFilter(4)
            });

        // The tags are keyed by resource ids, so the required item and option can be read back
        // from the container without clashing with other tags.
        llField.setTag(R.id.id_required_health_item, healthItem.getRequiredHealthItem());
        llField.setTag(R.id.id_required_health_option, healthItem.getRequiredHealthOption());

        // Inside the anonymous TextWatcher, this would mean the watcher, so the row is captured
        // here to reach its observable.
        HealthTextFieldRowView self = this;
        etField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value is stored as a string on every keystroke, even for numeric input
                // types, and clearing the field stores an empty string.
                healthItem.setValue(s.toString());
                if (((Activity) getContext()) instanceof HealthFormActivity)
                    ((HealthFormActivity) getContext()).checkConditionsAlphaButton();
                self.updateObservable.notifyObservers(healthItem);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Each call adds another observer, and all of them receive later edits.
     */
    public void onUpdate(Observer observer) {
        this.updateObservable.addObserver(observer);
    }
}
