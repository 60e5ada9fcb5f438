package co.pellavio.ontracktrackables.activities;

import android.os.Bundle;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.tasks.GetMaintenanceMessageTask;

/**
 * Shown when the backend answers that it is under maintenance (HTTP 203). Shows a general notice,
 * replaced by the status page's message when there is one.
 */
public class MaintenanceActivity extends BaseActivity {

    private TextView tvMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        getSupportActionBar().hide();

        tvMessage = findViewById(R.id.tv_message);
        // The task ignores its arguments; it reads the fixed status page.
        new GetMaintenanceMessageTask(this).execute();
    }

    public void showMessage(String message) {
        tvMessage.setText(message);
    }
}
