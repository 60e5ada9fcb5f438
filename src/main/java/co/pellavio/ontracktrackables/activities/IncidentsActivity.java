/*
 * Shows one day's incidents of the selected route schedule in a filterable list. onCreate wires
 * the views first and then calls setDate with the current time. setDate stores the day, writes its
 * label and calls getIncidents. getIncidents either starts GetIncidentsTask with the schedule id
 * and the server-formatted day or, in training mode, calls refresh at once. refresh rebuilds the
 * adapter from the schedule's incidents, and text typed in the filter field is passed to that
 * adapter's Filter. Tapping the date label opens the date picker, which calls setDate again.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.IncidentsAdapter;
import co.pellavio.ontracktrackables.fragments.SelectDateTimeDialogFragment;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetIncidentsTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.joda.time.DateTime;

/**
 * Lists the events and reports of the selected route schedule on a chosen day (today at first),
 * narrowed by the text typed in the filter field. Tapping the date opens the date picker.
 */
public class IncidentsActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Tag put on the date label so onClick can tell which view was tapped.
     */
    private static final String SELECT_DATE = "SELECT_DATE";
    private ListView lvIncidents;
    private EditText etFilter;
    private TextView tvDate;
    /**
     * Day whose incidents are requested; it is changed only through setDate.
     */
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidents);
        loadActionBar();
        // Must run before setDate, which writes tvDate and, in training mode, reaches refresh,
        // which uses lvIncidents and etFilter.
        loadActivity();
        setDate(DateTime.now());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in loadActionBar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        // getActionBarColor gives a color resource id, which is resolved here to an actual color.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        lvIncidents = findViewById(R.id.lv_incidents);
        // The ListView shows the no-incidents label whenever its adapter is empty.
        lvIncidents.setEmptyView(findViewById(R.id.tv_no_incidents));
        etFilter = findViewById(R.id.et_filter);
        etFilter.addTextChangedListener(this);
        tvDate = findViewById(R.id.tv_date);
        tvDate.setTag(SELECT_DATE);
        tvDate.setOnClickListener(this);
    }

    /**
     * Training mode makes no request and shows the incidents kept locally on the route schedule.
     */
    private void getIncidents() {
        if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            new GetIncidentsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/w-s-events/get-incidents",
                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                    "date", Convertions.parseDateServerFormat(date));
        } else {
            refresh();
        }
    }

    /**
     * Called by SelectDateTimeDialogFragment with the chosen day; the incidents of that day are
     * fetched.
     */
    public void setDate(DateTime date) {
        this.date = date;
        tvDate.setText(Convertions.parseDateDateFormatUserFriendly(date));
        getIncidents();
    }

    /**
     * Shows the selected route schedule's incidents, keeping the filter typed so far.
     */
    public void refresh() {
        IncidentsAdapter incidentsAdapter = new IncidentsAdapter(this, OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents());
        lvIncidents.setAdapter(incidentsAdapter);
        // A new adapter starts unfiltered, so the current filter text is applied to it again.
        if (etFilter.getText().length() > 0)
            incidentsAdapter.getFilter().filter(etFilter.getText());
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals(SELECT_DATE))
            Dialogs.getInstance().showSelectDateTimeDialog(this, SelectDateTimeDialogFragment.INCIDENTS);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The adapter exists only after the first refresh; text typed before that is applied by
        // refresh instead.
        if (lvIncidents.getAdapter() != null)
            ((IncidentsAdapter) lvIncidents.getAdapter()).getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
