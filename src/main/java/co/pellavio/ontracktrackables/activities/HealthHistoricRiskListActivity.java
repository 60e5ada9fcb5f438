/*
 * Lists the user's completed health forms in a vertical RecyclerView and labels the current risk
 * level above it. onCreate sets the action bar and looks up the views first, because filling the
 * list and the label both use those view fields.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.HealthHistoricRiskListAdapter;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class HealthHistoricRiskListActivity extends BaseActivity {

    private RecyclerView rvHistoricRisk;
    private TextView tvRisk;

    @Override
    public void onCreate  (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepare activity
        setContentView(R.layout.activity_health_historic_risk_list);
        loadActionBar();
        loadActivity();
        setHistoricRiskList();
        calculateRisk();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Tints the action bar with OnTrackManager's color resource and shows the up arrow, which
     * onOptionsItemSelected handles by finishing.
     */
    private void loadActionBar() {
        ColorDrawable backgroundColor = new ColorDrawable();
        backgroundColor.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(backgroundColor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        tvRisk = (TextView) findViewById(R.id.tv_risk);

        rvHistoricRisk = (RecyclerView) findViewById(R.id.rv_historic_risk);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        rvHistoricRisk.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvHistoricRisk.setLayoutManager(llm);
    }

    private void setHistoricRiskList() {
        HealthHistoricRiskListAdapter organizationListAdapter = new HealthHistoricRiskListAdapter();
        rvHistoricRisk.setAdapter(organizationListAdapter);
    }

    /**
     * Reads entry 0 of the selected organization user's completed forms, which HealthFormActivity
     * inserts newest first, so the label shows the latest risk. Risk 0, 1 and 2 map to low, medium
     * and high; any other value, or an empty list, leaves the layout's text unchanged.
     */
    private void calculateRisk() {
        if (OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getCompletedHealthForms().size() > 0) {
            int riskLevel = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getCompletedHealthForms().get(0).getRisk();
            switch (riskLevel) {
                case 0:
                    tvRisk.setText(R.string.historic_risk_list_health_activity_risk_level_low);
                    break;
                case 1:
                    tvRisk.setText(R.string.historic_risk_list_health_activity_risk_level_medium);
                    break;
                case 2:
                    tvRisk.setText(R.string.historic_risk_list_health_activity_risk_level_high);
                    break;
            }
        }
    }
}
