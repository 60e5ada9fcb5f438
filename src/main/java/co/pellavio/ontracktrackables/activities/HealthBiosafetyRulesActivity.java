/*
 * Steps through three biosafety rule slides with Next and Previous buttons. counterSlide holds the
 * current slide; each button press moves it by one and then calls drawInstructionStep, which
 * redraws the text, picture, three progress dots and buttons from that value. Reaching 4 closes
 * the screen. onCreate draws slide 1 only after loadActivity has bound every view, because drawing
 * uses all of them.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class HealthBiosafetyRulesActivity extends BaseActivity {

    private TextView tvMessage;
    private ImageView ivStep;
    private ImageView ivDot1;
    private ImageView ivDot2;
    private ImageView ivDot3;
    private Button bNext;
    private Button bPrevious;

    /**
     * Current slide, starting at 1, where 1 to 3 are shown and 4 means done. Only the two buttons
     * change it, and Previous is hidden on slide 1.
     */
    private Integer counterSlide = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_biosafety_rules);
        loadActionBar();
        loadActivity();
        drawInstructionStep();
    }

    /**
     * Any menu item, not only the up arrow, closes the screen, because the item id is never
     * checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        tvMessage = findViewById(R.id.tv_message);
        ivStep = findViewById(R.id.iv_step);
        ivDot1 = findViewById(R.id.iv_dot_1);
        ivDot2 = findViewById(R.id.iv_dot_2);
        ivDot3 = findViewById(R.id.iv_dot_3);

        bNext = findViewById(R.id.b_next);
        // Each button changes counterSlide and redraws through its handler below.
        bNext.setOnClickListener(view -> pressNextButton());
        bPrevious = findViewById(R.id.b_previous);
        bPrevious.setOnClickListener(view -> pressPreviousButton());
    }

    private void pressNextButton() {
        // On slide 3, Next is labelled as an "understood" confirmation; pressing it sets 4, and
        // drawInstructionStep then finishes the activity.
        counterSlide++;
        drawInstructionStep();
    }

    private void pressPreviousButton() {
        counterSlide--;
        drawInstructionStep();
    }

    // Slides 1 to 3 show the rules; moving past the last slide closes the screen
    private void drawInstructionStep() {
        // Each branch sets every view it shows, so a slide looks the same whether it was reached
        // by Next or Previous. On slide 1, Previous is made INVISIBLE rather than GONE, so it
        // keeps its space in the layout.
        if (counterSlide == 1) {
            bNext.setVisibility(View.VISIBLE);
            bNext.setText(R.string.form_health_activity_next);
            bPrevious.setVisibility(View.INVISIBLE);
            tvMessage.setText(R.string.biosafety_rules_health_activity_message_slide_1);
            ivStep.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.biosafety_rule_health_step_1));
            ivDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_orange_dot));
            ivDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
            ivDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
        } else if (counterSlide == 2) {
            bNext.setVisibility(View.VISIBLE);
            bNext.setText(R.string.form_health_activity_next);
            bPrevious.setVisibility(View.VISIBLE);
            bPrevious.setText(R.string.form_health_activity_previous);
            tvMessage.setText(R.string.biosafety_rules_health_activity_message_slide_2);
            ivStep.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.biosafety_rule_health_step_2));
            ivDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
            ivDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_orange_dot));
            ivDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
        } else if (counterSlide == 3) {
            bNext.setVisibility(View.VISIBLE);
            bNext.setText(R.string.biosafety_rules_health_activity_understood);
            bPrevious.setVisibility(View.VISIBLE);
            bPrevious.setText(R.string.form_health_activity_previous);
            tvMessage.setText(R.string.biosafety_rules_health_activity_message_slide_3);
            ivStep.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.biosafety_rule_health_step_3));
            ivDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
            ivDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
            ivDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_orange_dot));
        } else if (counterSlide == 4) {
            finish();
        }
    }

}
