/*
 * Shows every route schedule of the user's vehicles in the selected organization, read once in
 * onCreate. The list is not reloaded afterwards, so changes appear only when the screen is opened
 * again.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.MyRoutesAdapter;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

/**
 * Lists the route schedules of all the user's vehicles in the selected organization. The
 * passengers label of a row opens that schedule's trackables (MyRoutesAdapter).
 */
public class MyRoutesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_routes);
        loadActionBar();
        ListView lvMyRoutes = findViewById(R.id.lv_my_routes);
        // No request is made; the list comes from the user data already held by OnTrackManager.
        lvMyRoutes.setAdapter(new MyRoutesAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getAllRouteSchedules()));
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
        // getActionBarColor returns a color resource id, which is resolved to a color here.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
