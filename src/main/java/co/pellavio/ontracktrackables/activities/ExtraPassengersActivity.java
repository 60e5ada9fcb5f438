/*
 * Lists the extra passengers of the selected route schedule's route and offers a button that opens
 * the dialog for creating one. In training mode no request is made and refresh draws whatever the
 * route already holds. Otherwise GetExtraPassengersTask is started for the route and today's date.
 * refresh is public and reads only the route held by OnTrackManager, so it shows whatever that
 * route's extra passenger list contains when it is called.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.ExtraPassengersAdapter;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetExtraPassengersTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import org.joda.time.DateTime;

public class ExtraPassengersActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag on the add button, matched in onClick.
     */
    private static final String CREATE_EXTRA_PASSENGER = "CREATE_EXTRA_PASSENGER";
    private TextView tvNoExtraPassengers;
    private ListView lvExtraPassengers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_passengers);
        loadActionBar();
        loadActivity();
        getExtraPassengers();
    }

    @SuppressWarnings("unchecked")
    public void getExtraPassengers() {

        // Training mode skips the network entirely and draws from local route data.
        if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            GetExtraPassengersTask getExtraPassengersTask = new GetExtraPassengersTask(this);
            // The route id is sent as a string, and the date is the current moment formatted by
            // Convertions.parseDateServerFormat.
            getExtraPassengersTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/extra-passenger/get-extra-passengers",
                    "id_route", String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()),
                    "date", Convertions.parseDateServerFormat(DateTime.now())

            );
        }else{
            refresh();
        }
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        lvExtraPassengers = findViewById(R.id.lv_extra_passengers);
        tvNoExtraPassengers = findViewById(R.id.tv_no_extra_passengers);
        ImageView ivAddExtraPassenger = findViewById(R.id.iv_add_extra_passenger);
        ivAddExtraPassenger.setTag(CREATE_EXTRA_PASSENGER);
        ivAddExtraPassenger.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void refresh() {
        // An empty list shows the placeholder text and does not touch the list view's adapter. A
        // non-empty list gets a new adapter and hides the placeholder.
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers().isEmpty()) {
            tvNoExtraPassengers.setVisibility(View.VISIBLE);
        } else {
            ExtraPassengersAdapter extraPassengersAdapter = new ExtraPassengersAdapter(this, OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getExtraPassengers());
            lvExtraPassengers.setAdapter(extraPassengersAdapter);
            tvNoExtraPassengers.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button's tag is handled; other tags do nothing.
        switch (v.getTag().toString()) {
            case CREATE_EXTRA_PASSENGER:
                Dialogs.getInstance().showCreateExtraPassengerDialog(this);
                break;
        }
    }
}
