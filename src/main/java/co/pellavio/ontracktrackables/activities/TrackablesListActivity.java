/*
 * Lists the trackables of the currently selected route schedule and narrows the list as the user
 * types in a filter box. The trackables come from the shared OnTrackManager, so a route schedule
 * must be selected first. The activity registers itself as the text watcher, and each change hands
 * the box's full text to the adapter's Filter, which redraws the list.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.TrackablesListAdapter;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class TrackablesListActivity extends BaseActivity implements TextWatcher {

    /**
     * Kept so onTextChanged can reach the adapter and its filter.
     */
    private ListView lvTrackables;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackables_list);
        loadActionBar();
        loadActivity();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void loadActionBar () {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity () {

        lvTrackables = (ListView) findViewById(R.id.lv_trackables);
        // The selected route schedule must already be set, or this chain throws.
        lvTrackables.setAdapter(new TrackablesListAdapter(this, OnTrackManager.getInstance().getSelectedProfileRouteSchedule().getTrackables()));

        EditText etFilter = (EditText) findViewById(R.id.et_filter);
        // Of the three watcher callbacks, only onTextChanged does any work.
        etFilter.addTextChangedListener(this);

    }

    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
        ((TrackablesListAdapter) lvTrackables.getAdapter()).getFilter().filter(s);
    }

    @Override
    public void afterTextChanged (Editable s) {

    }

}
