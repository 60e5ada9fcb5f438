/*
 * Fetches the user's per-vehicle earnings in the background when the screen is created and shows
 * them once GetMyEarningsTask calls refresh; until then the list has no adapter.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.MyEarningsAdapter;
import co.pellavio.ontracktrackables.entities.VehicleEarnings;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetMyEarningsTask;

import java.util.ArrayList;

/**
 * Lists the user's earnings per vehicle plate, fetched on create.
 */
public class MyEarningsActivity extends BaseActivity {

    private ListView lvMyEarnings;
    private TextView tvNoEarnings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_earnings);
        loadActionBar();
        lvMyEarnings = findViewById(R.id.lv_my_earnings);
        tvNoEarnings = findViewById(R.id.tv_no_earnings);
        // Only the endpoint path is passed; the request carries no other parameters.
        new GetMyEarningsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/get-my-earnings");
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
        // The action bar takes the color resource chosen by OnTrackManager, resolved to a color
        // here.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called by GetMyEarningsTask with the earnings in the order the server sent them.
     */
    public void refresh(ArrayList<VehicleEarnings> earnings) {
        // Each call replaces the adapter with one over the given list.
        lvMyEarnings.setAdapter(new MyEarningsAdapter(this, earnings));
        // The empty-state label is toggled by hand here, so it reflects only the list given to the
        // latest refresh.
        tvNoEarnings.setVisibility(earnings.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
