/*
 * Presents the health options menu, where each row opens a different health screen and the
 * fill-out button starts the health form for a result. A pending banner is shown while the current
 * user's health form is not filled. It is checked once when the screen is built and again each
 * time the form returns through onActivityResult. The report row and its divider appear only when
 * a route schedule is selected in OnTrackManager.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class HealthOptionsActivity extends BaseActivity {

    /**
     * Request code passed when the health form is started for a result; onActivityResult never
     * compares it, so any returning result refreshes the pending section.
     */
    private static final int AUTODIAGNOSTIC_REQUEST = 1;

    private TextView tvPending;
    private LinearLayout llSectionPending;
    private LinearLayout llReport;
    private LinearLayout llTraceability;
    private LinearLayout llRules;
    private LinearLayout llVaccination;
    private LinearLayout llTemperature;
    private View vLineReport;
    private View vLineTemperature;
    private Button bFillOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_options);
        loadActionBar();
        loadActivity();
    }

    /**
     * The manager supplies a color resource id, not a color value, so it is resolved through
     * ContextCompat.getColor before it tints the action bar.
     */
    private void loadActionBar() {
        ColorDrawable colorDrawable= new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up arrow closes the screen here; other menu items fall through to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, because every findViewById below depends on the inflated
     * layout.
     */
    private void loadActivity() {
        tvPending=findViewById(R.id.tv_pending);
        llSectionPending=findViewById(R.id.ll_section_pending);
        llReport=findViewById(R.id.ll_report);
        llReport.setOnClickListener(view -> goToReportHealth());
        llTraceability=findViewById(R.id.ll_traceability);
        llTraceability.setOnClickListener(view -> goToHistoricRiskList());
        llRules=findViewById(R.id.ll_rules);
        llRules.setOnClickListener(view -> goToBiosafetyRules());
        llTemperature=findViewById(R.id.ll_temperature);
        llTemperature.setOnClickListener(view -> goToTemperatureFillOut());
        llVaccination=findViewById(R.id.ll_vaccination);
        llVaccination.setOnClickListener(view -> goToVaccinationCertificate());
        vLineReport=findViewById(R.id.v_line_report);
        vLineTemperature=findViewById(R.id.v_line_temperature);
        bFillOut=findViewById(R.id.b_fill_out);
        bFillOut.setOnClickListener(view -> goToFillOut());

        // The argument is true while the user's health form is not yet filled, which shows the
        // pending banner.
        checkPendingSection(!OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().isFilled());

        // With no route schedule selected there is nothing to report against, and
        // HealthReportActivity reads that schedule's trackables and route, so the row is hidden
        // rather than left clickable.
        if (OnTrackManager.getInstance().getSelectedRouteSchedule()==null){
            llReport.setVisibility(View.GONE);
            vLineReport.setVisibility(View.GONE);
        } else{
            llReport.setVisibility(View.VISIBLE);
            vLineReport.setVisibility(View.VISIBLE);
        }
    }

    private void goToReportHealth() {
        Intent intent= new Intent(this,HealthReportActivity.class);
        startActivity(intent);
    }

    private void goToHistoricRiskList() {
        Intent intent= new Intent(this,HealthHistoricRiskListActivity.class);
        startActivity(intent);
    }

    private void goToBiosafetyRules() {
        Intent intent= new Intent(this,HealthBiosafetyRulesActivity.class);
        startActivity(intent);
    }

    private void goToFillOut() {
        Intent intent= new Intent(this,HealthFormActivity.class);
        // Started for a result so that closing the form triggers onActivityResult and re-checks
        // whether the pending banner is still needed.
        startActivityForResult(intent, AUTODIAGNOSTIC_REQUEST);
    }

    private void goToTemperatureFillOut() {
        Intent intent= new Intent(this,HealthFormActivity.class);
        // Opens the same form activity as the fill-out button, but with the temperature flag set
        // and without waiting for a result.
        intent.putExtra("temperature",true);
        startActivity(intent);
    }

    private void goToVaccinationCertificate(){
        Intent intent= new Intent(this,HealthVaccinationActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever the request or result code is, and re-reads the filled state, so the
        // banner hides once the form has been completed.
        checkPendingSection(!OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().isFilled());
    }

    /**
     * The pending text is set only when the section becomes visible; when not pending, the section
     * is simply hidden.
     */
    private void checkPendingSection(boolean pending){
        if (pending){
            llSectionPending.setVisibility(View.VISIBLE);
            tvPending.setText(getString(R.string.option_health_activity_pending_one));
        }else{
            llSectionPending.setVisibility(View.GONE);
        }
    }

}
