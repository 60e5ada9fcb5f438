package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.MyVehiclesAdapter;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

/**
 * Lists the user's vehicles in the selected organization. The check button of a row asks for the
 * last status of that vehicle's tracking device (MyVehiclesAdapter, GetLastStatusTask).
 */
public class MyVehiclesActivity extends BaseActivity {

    private MyVehiclesAdapter myVehiclesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vehicles);
        loadActionBar();
        ListView lvMyVehicles = findViewById(R.id.lv_my_vehicles);
        myVehiclesAdapter = new MyVehiclesAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicles());
        lvMyVehicles.setAdapter(myVehiclesAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called by GetLastStatusTask after it set the status of the checked vehicle's device.
     */
    public void refresh() {
        myVehiclesAdapter.notifyDataSetChanged();
    }
}
