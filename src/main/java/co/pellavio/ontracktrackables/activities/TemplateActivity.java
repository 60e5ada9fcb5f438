/*
 * Shows the selected vehicle's preoperation checklist as a list and lets the user mark items and
 * send the result. The vehicle, its template, the selected organization and the action bar color
 * all come from the shared OnTrackManager instance, so a vehicle with a template must be selected
 * before this screen opens. Tapping an Item row flips its meets-criteria flag on the object the
 * adapter holds, then redraws the list. The send button serializes that same template with
 * JSONManager and posts it in a background task.
 */
package co.pellavio.ontracktrackables.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.TemplateAdapter;
import co.pellavio.ontracktrackables.entities.Item;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.SendPreoperationTemplateTask;

import org.json.JSONException;

public class TemplateActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Tag set on the send button; onClick compares the tapped view's tag against it to know which
     * control fired.
     */
    private static final String SEND_TEMPLATE = "SEND_TEMPLATE";

    /**
     * Kept as a field so onItemClick can reach the adapter and refresh the rows after a toggle.
     */
    private ListView lvTemplate;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        loadActionBar();
        loadActivity();
    }

    private void loadActionBar () {
        ColorDrawable colorDrawable = new ColorDrawable();
        // The color resource id is read from the shared manager, so it follows the color
        // TrainingActivity stores when training mode changes.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity () {

        lvTemplate = (ListView) findViewById(R.id.lv_template);
        // Chains through the selected vehicle and its template, so both must already be set or
        // this line throws.
        lvTemplate.setAdapter(new TemplateAdapter(this, OnTrackManager.getInstance().getSelectedVehicle().getTemplate().getListRepresentation()));
        lvTemplate.setOnItemClickListener(this);

        Button sendTemplate = (Button) findViewById(R.id.b_send_template);
        sendTemplate.setTag(SEND_TEMPLATE);
        sendTemplate.setOnClickListener(this);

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

    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals(SEND_TEMPLATE)) {
            try {
                SendPreoperationTemplateTask task = new SendPreoperationTemplateTask(this);
                // Arguments are the endpoint path followed by alternating key and value pairs:
                // vehicle id, template name, the whole template as JSON, and organization id. The
                // thread pool executor lets this task run alongside other AsyncTasks instead of
                // queuing behind them. If building the JSON throws JSONException, the task is
                // created but never executed.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "ws/api/web/v1/preoperation-checklist/completed",
                        "fk_vehicle", OnTrackManager.getInstance().getSelectedVehicle().getId(),
                        "name", OnTrackManager.getInstance().getSelectedVehicle().getTemplate().getName(),
                        "categories", JSONManager.getTemplate(OnTrackManager.getInstance().getSelectedVehicle().getTemplate()),
                        "fk_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only Item rows toggle, so true becomes false and back; other rows are left as they are,
        // but the list is refreshed either way.
        if (parent.getItemAtPosition(position) instanceof Item) {
            ((Item) parent.getItemAtPosition(position)).setMeetsCriteria(!((Item) parent.getItemAtPosition(position)).isMeetsCriteria());
        }
        ((TemplateAdapter) lvTemplate.getAdapter()).notifyDataSetChanged();
    }
}
