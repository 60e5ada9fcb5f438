/*
 * Base activity that ties each screen to the app-wide managers. When an OnTrackManager instance
 * exists, onCreate registers a local "event_logout" receiver that finishes the activity,
 * configures the image loader and starts a 5-second timer that adds or removes a full-screen
 * no-internet overlay; otherwise it restarts the app and exits the process. onResume makes the
 * activity the ApplicationManager's OnTrackListener and, on return from outside the app, either
 * restarts or reloads trackables depending on how stale the data is; onPause clears the listener.
 * Notifications appear one at a time as a top banner, with later ones queued in
 * pendingNotifications.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.ShowableNotification;
import co.pellavio.ontracktrackables.listeners.OnTrackListener;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetTrackablesBackgroundTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity implements OnTrackListener {

    //region variables
    private boolean activityDestroyed;
    /**
     * Created only when the manager instance exists; it finishes the activity on the logout
     * broadcast.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Non-null exactly while the no-internet overlay is attached, which keeps the overlay from
     * being added twice.
     */
    private RelativeLayout rlNoInternet;
    /**
     * Replaced on each speak call and shut down in onDestroy.
     */
    private TextToSpeech textToSpeech;
    /**
     * Fires every 5 s, starting 5 s after creation; cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * First-in, first-out queue of notifications that arrived while a banner was on screen; read
     * and written on the UI thread.
     */
    private ArrayList<ShowableNotification> pendingNotifications;
    /**
     * True while a banner is on screen; new notifications go to the queue instead.
     */
    private boolean showingNotification;
    //endregion

    //region activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingNotifications = new ArrayList<>();
        // The setup below runs only when getPureInstance returns an instance; otherwise the else
        // branch restarts the app.
        if(OnTrackManager.getPureInstance() != null){
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            // Registered with the local broadcast manager, so in-app broadcasts with the action
            // event_logout reach it and every open activity that registered finishes.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("event_logout"));
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(options)
                    .build();
            // Configures the shared ImageLoader singleton with memory and disk caching as its
            // default display options.
            ImageLoader.getInstance().init(config);
            // check the connection every 5 seconds
            timer = new Timer();
            // The TimerTask runs on the Timer's background thread, so the view changes are moved
            // to the UI thread with runOnUiThread; delay and period are both 5000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(checkInternetConnection())
                                internetConnection();
                            else
                                noInternetConnection();
                        }
                    });
                }
            }, 5000,5000);
        } else {
            // no manager instance: restart the app from its launch activity
            Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
            ComponentName componentName = intent.getComponent();
            // makeRestartActivityTask builds an intent that clears the task and starts the launch
            // activity as its new root; System.exit then ends the current process so the app
            // starts fresh.
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            startActivity(mainIntent);
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so isActivityDestroyed reports true from here on.
        activityDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if(timer != null)
            timer.cancel();
        if(textToSpeech != null)
            textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.activityResumed();
        // The resumed activity becomes the listener and onPause sets it back to null, so events go
        // to the foreground activity.
        ApplicationManager.setOnTrackListener(this);
        if(ApplicationManager.isOutsideOfApp()){
            // Elapsed milliseconds divided by 1000, 60 and 60 give hours: 21,600,000 ms becomes
            // 21,600 s, 360 min, then 6.0 h, which meets the threshold and restarts the app.
            double time = (System.currentTimeMillis() - OnTrackManager.getInstance().getLastDriverInformationLoad())/1000.0;
            time = time/60;
            time = time/60;
            // restart the app when the driver information is 6 hours old or more
            if(time>=6){
                Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
                ComponentName componentName = intent.getComponent();
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                startActivity(mainIntent);
                System.exit(0);
            } else {
                Organization organization = OnTrackManager.getInstance().getSelectedOrganization();
                RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();

                // The organization and route schedule ids are request parameters, so both must be
                // selected.
                if(organization!=null && routeSchedule!=null){
                    // reload the trackables when the last load is 10 minutes old or more
                    if(System.currentTimeMillis()-routeSchedule.getLastLoad()>=600000) {
                        // 600000 ms is 10 minutes; a last load 9 minutes ago (540000 ms) skips
                        // this reload. Parameters follow the service path as alternating
                        // name/value pairs.
                        GetTrackablesBackgroundTask getTrackablesTask = new GetTrackablesBackgroundTask(this, routeSchedule, false);
                        getTrackablesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2",
                                "fk_route_schedule", routeSchedule.getId(),
                                "id_organization", organization.getId());

                    }
                }
            }
        }
        // setStatusBarColor exists from API 21 (Lollipop); older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
// let the window draw the status bar background:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
// finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        ApplicationManager.activityPaused();
        // A paused activity receives no OnTrackListener callbacks once this is cleared.
        ApplicationManager.setOnTrackListener(null);
    }
    //endregion

    //region internet connection methods
    public boolean checkInternetConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network; a connecting network counts as
        // connected, so the overlay is not shown while a link is coming up.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public void noInternetConnection(){
        // Repeated timer ticks without network add the overlay once, because it is built only
        // while the field is null.
        if(rlNoInternet==null){
            rlNoInternet = new RelativeLayout(this);
            rlNoInternet.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            rlNoInternet.setAlpha(0.8f);
            // Clickable so it consumes touches and blocks the views beneath while offline.
            rlNoInternet.setClickable(true);
            TextView tvText = new TextView(this);
            tvText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            tvText.setText(getString(R.string.no_internet));
            tvText.setTextSize(25);
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which centers the text in the overlay.
            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            rlNoInternet.addView(tvText, tvParams);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // addContentView lays the overlay over the activity's existing content, filling the
            // screen.
            addContentView(rlNoInternet, params);
        }
    }

    public void internetConnection(){
        if(rlNoInternet!=null){
            ((ViewGroup)rlNoInternet.getParent()).removeView(rlNoInternet);
            // Reset so the next loss of connection builds a fresh overlay.
            rlNoInternet = null;
        }
    }

    public boolean isActivityDestroyed() {
        // Lets background work find out whether the activity is still alive before touching it.
        return activityDestroyed;
    }
    //endregion

    //region pending notification methods
    private void checkPendingNotifications(){
        // Takes the oldest queued notification and shows it 200 ms later; if another banner is
        // showing by then, showNotificationMessage queues it again.
        if(!pendingNotifications.isEmpty()){
            final ShowableNotification pendingNotification = pendingNotifications.get(0);
            pendingNotifications.remove(0);
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotificationMessage(pendingNotification);
                }
            }, 200);
        }
    }
    //endregion

    //region OnTrackListener methods
    @Override
    public void healthFormFilled(String trackableCode, int risk) {

    }

    /**
     * Empty default implementations, so subclasses override only the OnTrackListener events they
     * handle.
     */
    @Override
    public void updateSpeed(double speed) {

    }

    @Override
    public void locationChanged(LatLng latLng, int bearing) {

    }

    @Override
    public void newNovelty() {
        final Organization organization = OnTrackManager.getInstance().getSelectedOrganization();
        final RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();

        if(organization!=null && routeSchedule!=null){
            // Called on the Pusher thread: it waits, in short sleeps, for the marks in progress.
            if(this instanceof MainActivity){
                // Polls every 100 ms until MainActivity reports loading() as false; other
                // subclasses skip the wait.
                while(((MainActivity)this).loading()){
                    SystemClock.sleep(100);
                }
            }
            GetTrackablesBackgroundTask getTrackablesTask = new GetTrackablesBackgroundTask(this, routeSchedule, false);
            getTrackablesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2",
                    "fk_route_schedule", routeSchedule.getId(),
                    "id_organization", organization.getId());
            // The dialog is shown right after the reload task starts, without waiting for it to
            // finish.
            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.base_activity_new_novelty)
                    , getString(R.string.accept), false);
         }
    }

    @Override
    public void startMapActivity() {

    }

    @Override
    public void stopMapActivity() {

    }

    @Override
    public void showNotificationMessage(final ShowableNotification notificationMessage) {
        // Callbacks may arrive off the UI thread, so every check and change of showingNotification
        // and pendingNotifications happens inside this runnable on the UI thread, keeping them
        // consistent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    if(!showingNotification){
                        // Set before the views are built so a second call during this banner's
                        // lifetime is queued rather than drawn over it.
                        showingNotification = true;
                        notificationMessage.getNotification().getAbbreviation();
                        int color;
                        color = ContextCompat.getColor(BaseActivity.this, R.color.orange_notification);
                        LinearLayout llContainer = new LinearLayout(BaseActivity.this);
                        llContainer.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Added through addContentView with wrap-content height, so the banner
                        // sits over the top of the screen content.
                        addContentView(llContainer, containerParams);
                        LinearLayout upperMiddleLayout = new LinearLayout(BaseActivity.this);
                        upperMiddleLayout.setBackgroundColor(color);
                        upperMiddleLayout.setOrientation(LinearLayout.VERTICAL);
                        llContainer.addView(upperMiddleLayout, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        TextView tvTitle = new TextView(BaseActivity.this);
                        tvTitle.setTextColor(ContextCompat.getColor(BaseActivity.this, android.R.color.white));
                        // Divides the pixel dimension by density and truncates: 36 px at density
                        // 1.5 gives 24, which setTextSize reads as scaled pixels.
                        tvTitle.setTextSize(((int)(getResources().getDimension(R.dimen.base_activity_tv_title_text_size)/getResources().getDisplayMetrics().density)));
                        tvTitle.setText(notificationMessage.getTitle());
                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each margin goes through the same divide-by-density conversion.
                        titleParams.setMargins((int)(getResources().getDimension(R.dimen.base_activity_tv_title_margin_left)/getResources().getDisplayMetrics().density),
                                (int)(getResources().getDimension(R.dimen.base_activity_tv_title_margin_top)/getResources().getDisplayMetrics().density),
                                (int)(getResources().getDimension(R.dimen.base_activity_tv_title_margin_right)/getResources().getDisplayMetrics().density),
                                (int) (getResources().getDimension(R.dimen.base_activity_tv_title_margin_bottom) / getResources().getDisplayMetrics().density));
                        upperMiddleLayout.addView(tvTitle, titleParams);
                        TextView tvMessage = new TextView(BaseActivity.this);
                        tvMessage.setTextColor(ContextCompat.getColor(BaseActivity.this, android.R.color.white));
                        tvMessage.setTextSize(((int)(getResources().getDimension(R.dimen.base_activity_tv_message_text_size)/getResources().getDisplayMetrics().density)));
                        tvMessage.setText(notificationMessage.getMessage());
                        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        messageParams.setMargins((int)(getResources().getDimension(R.dimen.base_activity_tv_message_margin_left)/getResources().getDisplayMetrics().density),
                                (int)(getResources().getDimension(R.dimen.base_activity_tv_message_margin_top)/getResources().getDisplayMetrics().density),
                                (int)(getResources().getDimension(R.dimen.base_activity_tv_message_margin_right)/getResources().getDisplayMetrics().density),
                                (int)(getResources().getDimension(R.dimen.base_activity_tv_message_margin_bottom)/getResources().getDisplayMetrics().density));
                        upperMiddleLayout.addView(tvMessage, messageParams);
                        // hide the notification after 10 seconds and show the next pending one
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewGroup)llContainer.getParent()).removeView(llContainer);
                                // Cleared only when the banner's 10 s are up; then the next queued
                                // notification, if any, is shown.
                                showingNotification = false;
                                checkPendingNotifications();
                            }
                        }, 10000);
                    } else {
                        pendingNotifications.add(notificationMessage);
                    }
            }
        });
    }

    @Override
    public void speak(String text) {
        // Shutting down the previous engine stops any speech still in progress, so the latest text
        // is the one heard.
        if(textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Speech starts only after asynchronous initialization succeeds and the device
                // locale's voice data is present and supported; otherwise the text is dropped
                // without notice.
                if(status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.getDefault());
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        // The four-argument speak exists from API 21; older versions use the
                        // three-argument form. QUEUE_FLUSH discards anything already queued.
                        if (Build.VERSION.SDK_INT >= 21) {
                            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                        } else {
                            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onNewNovelty(Novelty novelty) {

    }

    @Override
    public void onNoveltyUpdated(Novelty novelty) {

    }

    @Override
    public void onNoveltyDeleted(int noveltyId) {

    }

    @Override
    public void onNewEvent(int routeScheduleId, String trackableCode, int status) {

    }
    //endregion
}
