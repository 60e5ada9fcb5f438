/*
 * Shows a two-slide instruction walkthrough that leads into the health form. counterSlide picks
 * what drawInstructionStep draws: slides 1 and 2 set the image, message, button labels and page
 * dots, and stepping to 3 opens HealthFormActivity and closes this screen. loadActivity must run
 * before the first drawInstructionStep, which uses the views it finds.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class HealthInstructionsActivity extends BaseActivity {

    private Button bNext;
    private Button bPrevious;
    private ImageView ivStep;
    private ImageView ivDot1;
    private ImageView ivDot2;
    private TextView tvMessage;
    /**
     * Current slide, starting at 1. Previous is hidden on slide 1, so the buttons cannot move it
     * below 1.
     */
    private Integer counterSlide = 1;

    @Override
    public void onCreate  (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepare activity
        setContentView(R.layout.activity_health_instructions);
        loadActionBar();
        loadActivity();
        drawInstructionStep();
    }

    /**
     * Back does nothing and the up arrow is disabled, so the walkthrough is left only by finishing
     * it.
     */
    @Override
    public void onBackPressed() {

    }

    private void loadActionBar() {
        ColorDrawable backgroundColor = new ColorDrawable();
        backgroundColor.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(backgroundColor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void loadActivity() {
        tvMessage = (TextView) findViewById(R.id.tv_message);
        ivStep = (ImageView) findViewById(R.id.iv_step);
        ivDot1 = (ImageView) findViewById(R.id.iv_dot_1);
        ivDot2 = (ImageView) findViewById(R.id.iv_dot_2);

        bNext = (Button) findViewById(R.id.b_next);
        bNext.setOnClickListener((view) -> {
            pressNextButton();
        });
        bPrevious = (Button) findViewById(R.id.b_previous);
        bPrevious.setOnClickListener((view) -> {
            pressPreviousButton();
        });
    }

    private void pressNextButton() {
        counterSlide ++;
        drawInstructionStep();
    }

    private void pressPreviousButton() {
        counterSlide --;
        drawInstructionStep();
    }

    /**
     * On slide 2 Next is relabelled as done, and pressing it moves to 3, which redraws nothing and
     * only launches the form. Values other than 1, 2 or 3 draw nothing.
     */
    private void drawInstructionStep() {
        if (counterSlide == 1) {
            bNext.setVisibility(View.VISIBLE);
            bNext.setText(R.string.form_health_activity_next);
            bPrevious.setVisibility(View.INVISIBLE);
            tvMessage.setText(R.string.instructions_health_activity_message_slide_1);
            ivStep.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.instruction_health_step_1));
            ivDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_orange_dot));
            ivDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
        } else if (counterSlide == 2) {
            bNext.setVisibility(View.VISIBLE);
            bNext.setText(R.string.instructions_health_activity_done);
            bPrevious.setVisibility(View.VISIBLE);
            bPrevious.setText(R.string.form_health_activity_previous);
            tvMessage.setText(R.string.instructions_health_activity_message_slide_2);
            ivStep.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.instruction_health_step_2));
            ivDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_gray_dot));
            ivDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_orange_dot));
        } else if (counterSlide == 3){
            // No "temperature" extra is added, so HealthFormActivity takes its comorbidity or
            // regular autodiagnostic path. CLEAR_TOP closes any activities above an existing
            // HealthFormActivity in the task, and finish() keeps this walkthrough off the back
            // stack.
            final Intent formHealthIntent = new Intent(HealthInstructionsActivity.this, HealthFormActivity.class);
            formHealthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(formHealthIntent);
            finish();
        }
    }
}
