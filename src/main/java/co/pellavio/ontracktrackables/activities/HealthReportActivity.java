/*
 * Builds a health report about one trackable on the selected route. The user first picks a
 * trackable from a dialog, then one report type from radio buttons, then types details. The send
 * button's alpha doubles as its enabled state: it is 1 only when all three inputs are present and
 * 0.2 otherwise. sendReport acts only at full alpha. Outside training mode it posts the report
 * through SendHealthReportTask and closes on an OK result. In training mode it closes without
 * sending.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.HealthReportType;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.SendHealthReportTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

public class HealthReportActivity extends BaseActivity{

    private RelativeLayout rlTrackables;
    private LinearLayout llOptions;
    private LinearLayout llDetails;
    private TextView tvSelectedTrackable;
    private TextView tvSelectedRoute;
    private TextView tvMessage;
    private RadioGroup rgReports;
    private EditText etDetails;
    private Button bSend;

    /**
     * Checked radio button id, which equals the chosen report type's id; null until a radio is
     * checked.
     */
    private Integer optionReportSelected;
    /**
     * Null until a Trackable is picked in the selection dialog.
     */
    private Trackable trackableSelected;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_report);
        loadActionBar();
        loadActivity();
    }

    /**
     * Every menu item, including the up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable= new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        rlTrackables = findViewById(R.id.rl_trackables);
        llOptions=findViewById(R.id.ll_options);
        llDetails=findViewById(R.id.ll_details);
        tvSelectedTrackable=findViewById(R.id.tv_selected_trackable);
        tvMessage=findViewById(R.id.tv_message);
        rgReports = findViewById(R.id.rg_reports);
        etDetails=findViewById(R.id.et_details);
        // The send button is re-evaluated on each keystroke, so it brightens as soon as the
        // details become non-empty and dims again when they are cleared.
        etDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkConditionsAlphaButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        bSend =findViewById(R.id.b_send);
        // Starts dimmed, which sendReport treats as disabled.
        bSend.setAlpha(0.2f);
        startSelectorTrackables();
        bSend.setOnClickListener(view -> sendReport());

        // The warning is shown once here; in this case startRadiosReportOptions also keeps the
        // options list hidden, so no report type can be chosen.
        if (!OnTrackManager.getInstance().getSelectedOrganization().canSendStudentHealthReports()){
            findViewById(R.id.health_report_cant_msg).setVisibility(View.VISIBLE);
        }
    }

    private void startSelectorTrackables() {
        // Requires a selected route schedule, because getSelectedRouteSchedule is dereferenced
        // directly; HealthOptionsActivity shows its report entry only when one exists. The items
        // are copied into an Object list to match the dialog's element type.
        ArrayList<Object> trackables=new ArrayList<>(OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables());
        rlTrackables.setOnClickListener(view -> {
            rlTrackables.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_background));
            Dialogs.showHealthReportTrackablesElementsDialog(this, getString(R.string.report_health_activity_select_trackable), trackables, object -> {
                // Selections that are not a Trackable are ignored and leave the previous choice in
                // place.
                if (object instanceof Trackable){
                    trackableSelected=(Trackable)object;
                    tvSelectedTrackable.setText(trackableSelected.getName());
                    // Choosing a trackable resets the form below it: options and details are
                    // hidden, the text is cleared, and the radios are rebuilt.
                    llOptions.setVisibility(View.GONE);
                    llDetails.setVisibility(View.GONE);
                    etDetails.getText().clear();
                    startRadiosReportOptions();
                    checkConditionsAlphaButton();
                }
            });
        });
    }

    private void checkConditionsAlphaButton() {
        // Worked example: with a trackable picked, a type checked and details such as "fever",
        // alpha becomes 1; deleting the text drops it back to 0.2.
        if (trackableSelected!=null && optionReportSelected!=null && !etDetails.getText().toString().equals("")){
            bSend.setAlpha(1f);
        }else{
            bSend.setAlpha(0.2f);
        }
    }

    private void startRadiosReportOptions() {
        // Clears the radios from any earlier trackable choice so that the types are not added
        // twice.
        rgReports.removeAllViews();
        if(OnTrackManager.getInstance().getSelectedOrganization().canSendStudentHealthReports())
            llOptions.setVisibility(View.VISIBLE);
        int i=0;
        while (i < OnTrackManager.getInstance().getSelectedOrganization().getHealthReportTypes().size()){
            HealthReportType type=OnTrackManager.getInstance().getSelectedOrganization().getHealthReportTypes().get(i);
            // Only report types with target type 0 are offered here
            if (type.getTargetType()==0){
                RadioButton radioButton=new RadioButton(this);
                // Using the report type id as the view id lets the checked-change listener receive
                // the type id directly, and that value is later sent as fk_report_type.
                radioButton.setId(type.getId());
                radioButton.setText(type.getName());
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                radioButton.setTextColor(getResources().getColor(R.color.gray_edit_text_font_color));
                if(Build.VERSION.SDK_INT >= 21){
                    radioButton.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.orange_dot_paginator)));
                }
                radioButton.setHighlightColor(getResources().getColor(R.color.orange_dot_paginator));
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                // The negative left margin shifts each radio slightly to the left of the group's
                // edge.
                params.setMargins(-14, 0, 0, 0);
                radioButton.setLayoutParams(params);
                rgReports.addView(radioButton);
            }
            i++;
        }
        // The listener is attached once per rebuild; a check reveals the details field and
        // re-evaluates the send button.
        rgReports.setOnCheckedChangeListener((radioGroup, i1) -> {
            optionReportSelected=i1;
            llDetails.setVisibility(View.VISIBLE);
            checkConditionsAlphaButton();
        });
    }

    private void sendReport() {
        // Exactly 1f is the only value checkConditionsAlphaButton sets when all inputs are
        // present, so the exact comparison acts as the enabled check.
        if (bSend.getAlpha()==1f){
            if (!OnTrackManager.getInstance().isTrainingModeEnabled()){
                SendHealthReportTask sendHealthReportTask= new SendHealthReportTask(this);
                sendHealthReportTask.onOkResult((observable, o) -> finish());
                // Arguments are the endpoint path followed by name/value pairs: organization id,
                // trackable id as code, route id, report type id, and the typed comment.
                sendHealthReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/health-report",
                        "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "code", trackableSelected.getId(),
                        "id_route",String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()),
                        "fk_report_type",String.valueOf(optionReportSelected),
                        "comment",etDetails.getText().toString());
            }
            else finish();
        }
    }

}
