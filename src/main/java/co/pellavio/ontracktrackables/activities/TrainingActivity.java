/*
 * A single switch turns training mode on or off in the shared OnTrackManager. Each toggle stores a
 * new action bar color resource, which other screens read in their loadActionBar. It also recolors
 * this screen's action bar, and on Lollipop and later the status bar. Turning training on clears
 * the started, ended and active flags of every route schedule on every vehicle of each
 * organization's user. Turning it off shows a message, closes the TCP socket, and after a delay
 * relaunches the app's launch activity in a fresh task, then ends the process.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Vehicle;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.TCPConnectionManager;
import co.pellavio.ontracktrackables.util.Dialogs;

public class TrainingActivity extends BaseActivity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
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

        Switch sTraining = (Switch) findViewById(R.id.s_training);
        // The state and label are set before the listener is attached, so this setChecked does not
        // trigger the toggle logic.
        sTraining.setChecked(OnTrackManager.getInstance().isTrainingModeEnabled());
        sTraining.setText(getString(OnTrackManager.getInstance().isTrainingModeEnabled() ? R.string.training_activity_on : R.string.training_activity_off));
        sTraining.setOnCheckedChangeListener((buttonView, isChecked) -> {
            OnTrackManager.getInstance().setTrainingModeEnabled(isChecked);
            // The color is kept in the manager so screens opened later pick it up. This screen's
            // bar is already drawn, so it is recolored directly below.
            OnTrackManager.getInstance().setActionBarColor(isChecked ? R.color.colorAccent : R.color.blue_action_bar);
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(ContextCompat.getColor(TrainingActivity.this, OnTrackManager.getInstance().getActionBarColor()));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            sTraining.setText(getString(OnTrackManager.getInstance().isTrainingModeEnabled() ? R.string.training_activity_on : R.string.training_activity_off));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // setStatusBarColor only takes effect with this flag set, and both need API 21 or
                // later.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(TrainingActivity.this, OnTrackManager.getInstance().getActionBarColor()));
            }
            // If training mode was turned off, we have to restart the application all together, if
            // training mode was turned on, we have to set all the routes as not started and as not ended.
            if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                // This message stays up during the delay before the restart.
                Dialogs.getInstance().showNoOptionDialog(this, getString(R.string.ontrack_says), getString(R.string.training_activity_restart_message));
                // The socket is closed right away, not when the process ends eight seconds later.
                TCPConnectionManager.getInstance().closeSocket();
                // Created on the UI thread, so the handler posts run() back to the main looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // makeRestartActivityTask clears the existing task and starts the
                        // package's launch activity as its new root. System.exit then ends the
                        // process, so singletons such as OnTrackManager are built again from
                        // scratch.
                        Intent mStartActivity = Intent.makeRestartActivityTask(TrainingActivity.this.getPackageManager().getLaunchIntentForPackage(TrainingActivity.this.getPackageName()).getComponent());
                        startActivity(mStartActivity);
                        System.exit(0);
                    }
                }, 8000);
            } else {
                // The flags are reset in place on the objects the manager holds, so every screen
                // that reads these schedules sees them as not started.
                for (Organization organization : OnTrackManager.getInstance().getOrganizations()) {
                    for (Vehicle vehicle : organization.getUser().getVehicles()) {
                        for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                            routeSchedule.setStarted(false);
                            routeSchedule.setEnded(false);
                            routeSchedule.setActive(false);
                        }
                    }
                }
            }
        });

    }

}
