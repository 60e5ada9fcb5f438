/*
 * Builds and sends an incident report. The user picks a report type, optionally a trackable and a
 * predefined message, types a detail and taps send. The public setters store each choice and swap
 * its placeholder row for a filled-in row, and clear() puts the placeholders back. Sending needs a
 * report type, and the RE-BEH and RE-HEA types also need a trackable. Outside training mode the
 * report goes to the server through SendReportTask; in training mode it is added to the selected
 * route schedule's incidents instead.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.entities.PredefinedMessage;
import co.pellavio.ontracktrackables.entities.Report;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.SendReportTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ReportsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * View tags read by onClick; each placeholder and its filled-in row share a tag, so tapping
     * either reopens the same picker.
     */
    private final static String SELECT_REPORT = "SELECT_REPORT";
    private final static String SELECT_TRACKABLE = "SELECT_TRACKABLE";
    private final static String SELECT_MESSAGE = "SELECT_MESSAGE";
    private final static String SEND_REPORT = "SEND_REPORT";

    /**
     * Each select/selected pair is toggled opposite each other: the placeholder shows until a
     * choice is made, then the selected row does.
     */
    private RelativeLayout rlSelectReport;
    private RelativeLayout rlSelectedReport;
    private RelativeLayout rlTrackable;
    private RelativeLayout rlSelectTrackable;
    private RelativeLayout rlSelectedTrackable;
    private RelativeLayout rlMessages;
    private ImageView ivSelectedReportImage;
    private TextView tvSelectedReportName;
    private ImageView civSelectedTrackableImage;
    private TextView tvSelectedTrackableName;
    private EditText etDetail;
    /**
     * The current choices, null until set and again after clear(); selectedReport gates both the
     * message picker and sending.
     */
    private Notification selectedReport;
    private Trackable selectedTrackable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        loadActionBar();
        loadActivity();
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        rlSelectReport = (RelativeLayout) findViewById(R.id.rl_select_report);
        rlSelectReport.setTag(SELECT_REPORT);
        rlSelectReport.setOnClickListener(this);

        rlSelectedReport = (RelativeLayout) findViewById(R.id.rl_selected_report);
        rlSelectedReport.setTag(SELECT_REPORT);
        rlSelectedReport.setOnClickListener(this);

        ivSelectedReportImage = (ImageView) findViewById(R.id.iv_selected_report_image);

        tvSelectedReportName = (TextView) findViewById(R.id.tv_selected_report_name);

        rlTrackable = (RelativeLayout) findViewById(R.id.rl_trackable);

        rlSelectTrackable = (RelativeLayout) findViewById(R.id.rl_select_trackable);
        rlSelectTrackable.setTag(SELECT_TRACKABLE);
        rlSelectTrackable.setOnClickListener(this);

        rlSelectedTrackable = (RelativeLayout) findViewById(R.id.rl_selected_trackable);
        rlSelectedTrackable.setTag(SELECT_TRACKABLE);
        rlSelectedTrackable.setOnClickListener(this);

        civSelectedTrackableImage = (ImageView) findViewById(R.id.civ_selected_trackable_image);

        tvSelectedTrackableName = (TextView) findViewById(R.id.tv_selected_trackable_name);

        rlMessages = (RelativeLayout) findViewById(R.id.rl_messages);
        rlMessages.setTag(SELECT_MESSAGE);
        rlMessages.setOnClickListener(this);

        etDetail = (EditText) findViewById(R.id.et_detail);

        ImageView ivSendReport = (ImageView) findViewById(R.id.iv_send_report);
        ivSendReport.setTag(SEND_REPORT);
        ivSendReport.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onClick(View view) {
        String action = view.getTag().toString();

        if (action.equals(SELECT_REPORT)) {
            Dialogs.getInstance().showReportsDialog(this);
        } else if (action.equals(SELECT_TRACKABLE)) {
            Dialogs.getInstance().showTrackablesDialog(this);
        } else if (action.equals(SELECT_MESSAGE)) {
            // Predefined messages are keyed by report abbreviation, so the picker needs a report
            // type first; without one the tap does nothing.
            if (selectedReport != null) {
                Dialogs.getInstance().showPredefinedMessagesDialog(this, selectedReport.getAbbreviation());
            }
        } else if (action.equals(SEND_REPORT)) {
            if (selectedReport != null) {
                if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                    SendReportTask sendReportTask = new SendReportTask(this);
                    // The timestamp is taken in UTC before formatting; the training path below
                    // uses the local DateTime.now() instead.
                    DateTime dateReport = DateTime.now().withZone(DateTimeZone.UTC);

                    // In emergency mode the report is attributed to this phone's IMEI; otherwise
                    // it goes to the tracking device of the selected vehicle.
                    String idDevice = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ? DeviceManager.getInstance().getImei() : OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                    // Only these two types concern a trackable, so only they send its id as code
                    // together with the organization id; every other type leaves out both.
                    if (selectedReport.getAbbreviation().equals("RE-BEH") || selectedReport.getAbbreviation().equals("RE-HEA")) {
                        if (selectedTrackable != null) {
                           sendReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-events/new-report", "abbreviation", selectedReport.getAbbreviation(), "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "code", selectedTrackable.getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(), "id_device", idDevice, "detail", etDetail.getText().toString(), "date_generated", Convertions.parseDateFormat(dateReport));
                        } else {
                            // No request is made and the form keeps its values.
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.reports_activity_must_select_trackable), getString(R.string.accept), false);
                        }
                    } else {
                        sendReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-events/new-report", "abbreviation", selectedReport.getAbbreviation(), "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "id_device", idDevice, "detail", etDetail.getText().toString(), "date_generated", Convertions.parseDateFormat(dateReport));
                    }
                } else {
                    // Stays empty for report types that have no trackable.
                    String idTrackable = "";

                    if (selectedReport.getAbbreviation().equals("RE-BEH") || selectedReport.getAbbreviation().equals("RE-HEA")) {
                        if (selectedTrackable == null) {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.reports_activity_must_select_trackable), getString(R.string.accept), false);
                            return;
                        }
                        idTrackable = selectedTrackable.getId();
                    }

                    // Built from the report type, its image URL and the typed detail, then added
                    // to the selected route schedule's incident list.
                    Report report = new Report(selectedReport.getAbbreviation(), DateTime.now(), 0.0, 0.0, selectedReport.getImageURL(), etDetail.getText().toString(), idTrackable);

                    OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(report);

                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.reports_activity_report_created), getString(R.string.accept), false);
                    // Only the local path resets the form here; a sent report is reset by
                    // SendReportTask after a 201.
                    clear();
                }
            } else {
                // Tapping send with no report type only shows this prompt.
                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.reports_activity_must_select_report), getString(R.string.accept), false);
            }
        }
    }

    /**
     * Replaces any earlier report type; a trackable chosen earlier stays selected even if the new
     * type hides the trackable row.
     */
    public void setSelectedReport(Notification selectedReport) {
        this.selectedReport = selectedReport;

        rlSelectedReport.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout.
        rlSelectReport.setVisibility(View.INVISIBLE);
        ImageLoader.getInstance().displayImage(selectedReport.getImageURL(), ivSelectedReportImage);
        tvSelectedReportName.setText(OnTrackManager.getInstance().getReportTitleByAbbreviation(selectedReport.getAbbreviation(), this));

        // The trackable section is shown only for RE-HEA and RE-BEH, matching the types that
        // require a trackable when sending.
        if (selectedReport.getAbbreviation().equals("RE-HEA") || selectedReport.getAbbreviation().equals("RE-BEH")) {
            rlTrackable.setVisibility(View.VISIBLE);
        } else {
            rlTrackable.setVisibility(View.GONE);
        }

        // The messages row appears only when the organization has predefined messages for this
        // abbreviation.
        if (!OnTrackManager.getInstance().getSelectedOrganization().getPredefinedMessages(selectedReport.getAbbreviation()).isEmpty()) {
            rlMessages.setVisibility(View.VISIBLE);
        } else {
            rlMessages.setVisibility(View.GONE);
        }
    }

    public void setSelectedTrackable(Trackable selectedTrackable) {
        this.selectedTrackable = selectedTrackable;

        rlSelectedTrackable.setVisibility(View.VISIBLE);
        rlSelectTrackable.setVisibility(View.INVISIBLE);
        // An empty image URL shows the bundled default trackable picture instead of calling the
        // image loader.
        if (selectedTrackable.getImageURL().equals("")) civSelectedTrackableImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_trackable));
        else ImageLoader.getInstance().displayImage(selectedTrackable.getImageURL(), civSelectedTrackableImage);
        tvSelectedTrackableName.setText(selectedTrackable.getName());
    }

    public void setSelectedMessage(PredefinedMessage predefinedMessage) {
        // Overwrites any detail the user has already typed.
        etDetail.setText(predefinedMessage.getMessage());
    }

    /**
     * Restores the placeholders and hides the trackable section; the messages row is left as it
     * was until the next report type is chosen.
     */
    public void clear() {
        rlSelectReport.setVisibility(View.VISIBLE);
        rlSelectedReport.setVisibility(View.INVISIBLE);
        rlSelectTrackable.setVisibility(View.VISIBLE);
        rlSelectedTrackable.setVisibility(View.INVISIBLE);
        rlTrackable.setVisibility(View.GONE);
        etDetail.setText("");

        // With both choices cleared, the next send is refused until a report type is picked again.
        selectedReport = null;
        selectedTrackable = null;
    }
}
