/*
 * Shows the outcome of a health self-assessment as a message and an image. Risk level, comorbidity
 * flag and an optional name are read from the intent extras. loadRisk then picks matching
 * resources for risk 0, 1 or 2. Without a name it shows first-person messages, with comorbidity
 * variants. With a name it prefixes that name to a separate message set that ignores comorbidity.
 * Back navigation and the up arrow are disabled, so the accept button is the way out.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class HealthResultActivity extends BaseActivity{

    /**
     * Defaults to 0, the low-risk branch, when no extras are present.
     */
    private Integer risk=0;
    private boolean comorbidity;
    /**
     * Stays null unless a name extra is given; null selects the first-person messages in loadRisk.
     */
    private String name;

    private TextView tvMessage;
    private ImageView ivRisk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_result);
        loadActionBar();
        loadActivity();
        loadRisk();
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable= new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // The up arrow is hidden, which together with the empty onBackPressed leaves the accept
        // button as the only exit.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void loadActivity() {
        tvMessage=findViewById(R.id.tv_message);
        ivRisk=findViewById(R.id.iv_risk);
        Button bAccept =findViewById(R.id.b_accept);
        bAccept.setOnClickListener(view -> goToNextStep());
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            // getInt returns 0 when the key is absent, so a missing risk also shows the low
            // result.
            risk = bundle.getInt("risk");
            comorbidity=bundle.getBoolean("comorbidity",false);
            if (bundle.getString("name")!=null)
                name =bundle.getString("name");
        }
    }

    private void goToNextStep(){
        finish();
    }

    /**
     * Worked example: risk 2, comorbidity true and no name show the high-risk comorbidity text
     * with health_high_risk_comorbidity. Risk values outside 0 to 2 match no case and leave the
     * layout's defaults.
     */
    private void loadRisk() {
        if (name == null) {
            switch (risk){
                case 0:
                    if (comorbidity)
                        tvMessage.setText(getString(R.string.result_health_activity_message_risk_low_comorbidity));
                    else
                        tvMessage.setText(getString(R.string.result_health_activity_message_risk_low));
                    ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.result_health_risk_low));
                    break;
                case 1:
                    if (comorbidity)
                        tvMessage.setText(getString(R.string.result_health_activity_message_risk_medium_comorbidity));
                    else
                        tvMessage.setText(getString(R.string.result_health_activity_message_risk_medium));
                    ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.result_health_risk_medium));
                    break;
                // High risk is the only level where comorbidity also changes the image; at levels
                // 0 and 1 it changes only the text.
                case 2:
                    if (comorbidity){
                        tvMessage.setText(getString(R.string.result_health_activity_message_risk_high_comorbidity));
                        ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.health_high_risk_comorbidity));
                    }else{
                        tvMessage.setText(getString(R.string.result_health_activity_message_risk_high));
                        ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.result_health_risk_high));
                    }
                    break;
            }
        } else {
            switch (risk) {
                case 0:
                    // The name and a space are prepended to a second-person string, and the
                    // comorbidity flag plays no part in this branch.
                    tvMessage.setText(name + " " + ApplicationManager.getContext().getString(R.string.result_health_activity_message_risk_low_2));
                    ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.result_health_risk_low));
                    break;
                case 1:
                    tvMessage.setText(name + " " + ApplicationManager.getContext().getString(R.string.result_health_activity_message_risk_medium_2));
                    ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.result_health_risk_medium));
                    break;
                // Named high risk always uses the standard high-risk image, even when the
                // comorbidity flag is set.
                case 2:
                    tvMessage.setText(name + " " + ApplicationManager.getContext().getString(R.string.result_health_activity_message_risk_high_2));
                    ivRisk.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.result_health_risk_high));
                    break;
            }
        }
    }

    // Back navigation is disabled; the screen is left through the accept button
    @Override
    public void onBackPressed() {
    }

}
