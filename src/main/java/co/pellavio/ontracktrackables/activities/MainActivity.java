/*
 * Runs the driver's main screen: one list that steps from organizations to route schedules to a
 * schedule's trackables, plus the side menu, the action bar and the start and finish of routes.
 * The class of the adapter currently in lvObjects acts as the screen state, and back navigation,
 * menu options, filtering and the list's click handlers all branch on it. The selected
 * organization, vehicle and route schedule live in the OnTrackManager singleton, which every
 * method reads instead of keeping its own copy. onCreate starts and binds TrackingService and
 * loads the user; checkVersion leads to setOrganizations, then setUserInformation (route list),
 * then setRouteSchedule (trackables list). Route start and finish go through chains of Dialogs
 * confirmations that hand events to the task classes, and routeStarted, routeEnded and the
 * trackable* methods then apply the result to the local state and the list.
 */
package co.pellavio.ontracktrackables.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.OrganizationsAdapter;
import co.pellavio.ontracktrackables.adapters.RoutesAdapter;
import co.pellavio.ontracktrackables.adapters.TrackablesAdapter;
import co.pellavio.ontracktrackables.entities.Event;
import co.pellavio.ontracktrackables.entities.HealthForm;
import co.pellavio.ontracktrackables.entities.MenuOption;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.ShowableNotification;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.entities.User;
import co.pellavio.ontracktrackables.fragments.PendingEventsDialogFragment;
import co.pellavio.ontracktrackables.fragments.TrackablesAssistanceDialogFragment;
import co.pellavio.ontracktrackables.managers.DemoManager;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.FirebaseFirestoreManager;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.PusherManager;
import co.pellavio.ontracktrackables.managers.SocketIOManager;
import co.pellavio.ontracktrackables.managers.TCPConnectionManager;
import co.pellavio.ontracktrackables.managers.TrackableAssistanceStatusManager;
import co.pellavio.ontracktrackables.services.TrackingService;
import co.pellavio.ontracktrackables.tasks.CreateDeviceNoveltyTask;
import co.pellavio.ontracktrackables.tasks.GetAllRoutesTask;
import co.pellavio.ontracktrackables.tasks.GetTrackablesTask;
import co.pellavio.ontracktrackables.tasks.LoadUserInformationTask;
import co.pellavio.ontracktrackables.tasks.LogoutTask;
import co.pellavio.ontracktrackables.tasks.OpenWazeTask;
import co.pellavio.ontracktrackables.tasks.SendEventTask;
import co.pellavio.ontracktrackables.tasks.UpdateDeviceNoveltyTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;

public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher,
        AdapterView.OnItemLongClickListener {

    /**
     * Tag strings set on the clickable views with setTag; onClick compares the tag's text against
     * these values to pick a branch, so a view whose tag is not in this set does nothing when
     * clicked.
     */
    private final static String SIDE_MENU = "SIDE_MENU", ORGANIZATION = "ORGANIZATION", PROFILE = "PROFILE", DIGITAL_ID = "DIGITAL_ID",
     MY_ROUTES = "MY_ROUTES", MY_VEHICLES = "MY_VEHICLES", CHAT = "CHAT", TRAINING = "TRAINING", HEALTH = "HEALTH", SPEED = "SPEED", LOG_OUT = "LOG_OUT",
            START_FINISH_ROUTE = "START_FINISH_ROUTE", RELOAD = "RELOAD", SPEED_VIEW = "SPEED_VIEW", UPDATE = "UPDATE", LOGO = "LOGO",
            ACTIVATE_MAP_MODE = "ACTIVATE_MAP_MODE", CHECK_GPS_STATUS = "CHECK_GPS_STATUS", OPTIONS = "OPTIONS", SELECT_ORGANIZATION = "SELECT_ORGANIZATION";

    /**
     * The single list on screen. Its adapter is an OrganizationsAdapter, a RoutesAdapter or a
     * TrackablesAdapter, and swapping the adapter is how the screen moves between these three
     * levels.
     */
    private ListView lvObjects;
    private TextView tvTitle, tvSpeed, tvNoObjects, tvReload, tvUserName, tvUserRole, tvOrganizationName, tvOrganizationType, tvPendingItems,
            tvRouteName, tvReplacementPlate, tvRouteInformation, tvNotificationTitle, tvNotificationMessage, tvAm, tvPm, tvRlSpeed,
            tvEmergencyModeOn;
    /**
     * ivStartFinishRoute shows start_route before the schedule has started and end_route once it
     * has; the same button calls startRoute or finishRoute depending on hasStarted.
     */
    private ImageView ivStartFinishRoute, ivUpdate, ivHamburger, ivActivateMapMode, ivSelectOrganization;
    private SlidingMenu smSideMenu;
    private RelativeLayout rlSpeed, rlFilter, rlNotificationBar, rlMainLayout, rlDimBackground;
    private CircleImageView civUserImage, civNotificationImage;
    private EditText etFilter;
    private View vGpsStatus;
    private LinearLayout llMenuHealth, llDigitalId, llInformation, llRouteType;
    /**
     * Repeating timer that recolors the GPS status dot every 5 seconds while the route runs in
     * emergency mode or with the phone as GPS. It is cancelled before being replaced and when
     * leaving the trackables level, ending a route or destroying the activity.
     */
    private Timer checkGPSTimer;
    /**
     * FIFO queue of notifications that arrived while the notification bar was already visible;
     * checkPendingNotifications removes and shows them one at a time.
     */
    private ArrayList<ShowableNotification> pendingNotifications;

    // Services
    boolean serviceBound = false;
    /**
     * Set in onServiceConnected. It stays null until binding finishes, so callers that use it
     * directly (setRouteSchedule, startMapActivity, onActivityResult, setUserInformation, menu
     * option 9) rely on the bind from onCreate having completed; startTrackingService and
     * stopTrackingService check for null first.
     */
    private TrackingService trackingService;

    @Override
    public void onCreate(Bundle savedInstance) {
        // The layout must be set before loadMainActivity looks up views, and the side menu is
        // built last because its views are found through the activity only after SlidingMenu has
        // attached them.
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_main);
        // Created before anything else can call showNotification, which appends to this list
        // whenever the bar is already on screen.
        pendingNotifications = new ArrayList<>();

        loadMainActivity();
        loadActionBar();
        loadSideMenu();

        //Start Services
        Intent intent = new Intent(this, TrackingService.class);
        // From Android 8.0 on, a service started while the app may be in the background has to be
        // started this way and must then promote itself with startForeground; older versions use a
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binding, in addition to starting, is what gives the activity a direct TrackingService
        // reference through serviceConnection; BIND_AUTO_CREATE creates the service if it is not
        // yet running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // Loads the user's profile on the thread pool executor, so it runs in parallel with other
        // AsyncTasks instead of queuing behind them. The app_version value "1.11.20" also appears
        // in the menu label and in checkVersion, and all three must stay equal.
        new LoadUserInformationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/driver-information-light-aut", "app_version", "1.11.20");
    }

    /**
     * Finds the content views and wires them up. Each view handled by onClick gets its tag before
     * or next to its listener, because onClick dispatches on the tag text alone.
     */
    private void loadMainActivity() {
        rlMainLayout = (RelativeLayout) findViewById(R.id.rl_main_layout);
        llInformation = (LinearLayout) findViewById(R.id.ll_information);
        llRouteType = (LinearLayout) findViewById(R.id.ll_route_type);
        tvAm = (TextView) findViewById(R.id.tv_am);
        // The AM and PM tabs bypass onClick and call routeTypeSelected directly; true selects
        // route type 0 and false selects type 1.
        tvAm.setOnClickListener(v -> this.routeTypeSelected(true));
        tvPm = (TextView) findViewById(R.id.tv_pm);
        tvPm.setOnClickListener(v -> this.routeTypeSelected(false));
        tvRouteName = (TextView) findViewById(R.id.tv_route_name);
        tvRouteInformation = (TextView) findViewById(R.id.tv_route_information);
        tvReplacementPlate = (TextView) findViewById(R.id.tv_vehicle_novelty);
        rlSpeed = (RelativeLayout) findViewById(R.id.rl_speed);
        // Tapping the enlarged speed panel hides it again through the SPEED_VIEW branch of
        // onClick.
        rlSpeed.setTag(SPEED_VIEW);
        rlSpeed.setOnClickListener(this);
        tvRlSpeed = (TextView) findViewById(R.id.tv_speed);
        rlNotificationBar = (RelativeLayout) findViewById(R.id.rl_notification_bar);
        civNotificationImage = (CircleImageView) findViewById(R.id.civ_notification_image);
        tvNotificationTitle = (TextView) findViewById(R.id.tv_notification_title);
        tvNotificationMessage = (TextView) findViewById(R.id.tv_notification_message);
        rlDimBackground = (RelativeLayout) findViewById(R.id.rl_dim_background);
        rlFilter = (RelativeLayout) findViewById(R.id.rl_filter);
        etFilter = (EditText) findViewById(R.id.et_filter);
        // Every text change in the filter box goes to onTextChanged, which forwards it to the
        // trackables adapter's filter.
        etFilter.addTextChangedListener(this);
        lvObjects = (ListView) findViewById(R.id.lv_objects);
        // Short and long taps on list rows are handled by onItemClick and onItemLongClick, which
        // look at the type of the tapped item rather than at its position.
        lvObjects.setOnItemClickListener(this);
        lvObjects.setOnItemLongClickListener(this);
        ivStartFinishRoute = (ImageView) findViewById(R.id.iv_start_finish_route);
        ivStartFinishRoute.setTag(START_FINISH_ROUTE);
        ivStartFinishRoute.setOnClickListener(this);
        ivActivateMapMode = (ImageView) findViewById(R.id.iv_activate_map_mode);
        ivActivateMapMode.setTag(ACTIVATE_MAP_MODE);
        ivActivateMapMode.setOnClickListener(this);
        ivUpdate = (ImageView) findViewById(R.id.iv_update);
        ivUpdate.setTag(UPDATE);
        ivUpdate.setOnClickListener(this);
        tvNoObjects = (TextView) findViewById(R.id.tv_no_objects);
        tvReload = (TextView) findViewById(R.id.tv_reload);
        tvReload.setTag(RELOAD);
        tvReload.setOnClickListener(this);
        tvEmergencyModeOn = (TextView) findViewById(R.id.tv_emergency_mode_on);
    }

    /**
     * Replaces the default action bar with a custom inflated layout. The layout is inflated with
     * no parent because setCustomView attaches it afterwards.
     */
    private void loadActionBar() {
        View v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_main_activity, null);
        ivHamburger = (ImageView) v.findViewById(R.id.iv_hamburger);
        ivHamburger.setTag(SIDE_MENU);
        ivHamburger.setOnClickListener(this);
        // The hamburger stays invisible until setUserInformation has selected an organization that
        // has service, and onBackPressed hides it again on return to the organization list.
        ivHamburger.setVisibility(View.INVISIBLE);
        vGpsStatus = v.findViewById(R.id.v_gps_status);
        vGpsStatus.setOnClickListener(this);
        vGpsStatus.setTag(CHECK_GPS_STATUS);
        // Starts the endless pulse on the GPS status dot; animate schedules its own next cycle, so
        // this single call keeps it running.
        animate();
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvSpeed = (TextView) v.findViewById(R.id.tv_speed);
        tvSpeed.setTag(SPEED);
        tvSpeed.setOnClickListener(this);
        // For any GPS mode other than 3 the speed label shows a prompt text instead of a speed;
        // tapping it runs the SPEED branch of onClick, which asks the user to enable location.
        if(DeviceManager.getInstance().getGPSMode() != 3) {
            tvSpeed.setText(getString(R.string.main_activity_see_speed));
        }
        ImageView ivOptions = (ImageView) v.findViewById(R.id.iv_options);
        ivOptions.setTag(OPTIONS);
        ivOptions.setOnClickListener(this);
        tvPendingItems = (TextView) v.findViewById(R.id.tv_pending_items);

        ColorDrawable colorDrawable = new ColorDrawable();
        // The bar color comes from OnTrackManager at creation, and onResume reapplies it so a
        // color changed on another screen shows up on return.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * Builds the left sliding side menu and wires its entries to onClick through tags.
     */
    private void loadSideMenu() {
        smSideMenu = new SlidingMenu(this);
        smSideMenu.setMode(SlidingMenu.LEFT);
        // The behind offset sets how much of the content stays visible when the menu is open, and
        // the 0.35 fade degree dims it while sliding.
        smSideMenu.setBehindOffsetRes(R.dimen.side_menu_slidingmenu_offset);
        smSideMenu.setFadeEnabled(true);
        smSideMenu.setFadeDegree(0.35f);
        smSideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // With TOUCHMODE_NONE the menu cannot be swiped open over the content; it opens only
        // through toggle, called from the hamburger branch of onClick or from onBackPressed.
        smSideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        smSideMenu.setMenu(R.layout.menu);

        // These views live in R.layout.menu, so they can be found only after setMenu and
        // attachToActivity above have put the menu into the activity's window.
        civUserImage = (CircleImageView) findViewById(R.id.civ_user_image);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvUserRole = (TextView) findViewById(R.id.tv_user_role);
        tvOrganizationName = (TextView) findViewById(R.id.tv_organization_name);
        tvOrganizationType = (TextView) findViewById(R.id.tv_organization_type);
        RelativeLayout rlOrganization = (RelativeLayout) findViewById(R.id.rl_organization);
        rlOrganization.setTag(ORGANIZATION);
        rlOrganization.setOnClickListener(this);
        ivSelectOrganization = (ImageView) findViewById(R.id.iv_select_organization);
        ivSelectOrganization.setTag(SELECT_ORGANIZATION);
        ivSelectOrganization.setOnClickListener(this);
        LinearLayout llRoutes = (LinearLayout) findViewById(R.id.ll_my_routes);
        llRoutes.setTag(MY_ROUTES);
        llRoutes.setOnClickListener(this);
        LinearLayout llVehicles = (LinearLayout) findViewById(R.id.ll_my_vehicles);
        llVehicles.setTag(MY_VEHICLES);
        llVehicles.setOnClickListener(this);
        LinearLayout llProfile = (LinearLayout) findViewById(R.id.ll_profile);
        llProfile.setTag(PROFILE);
        llProfile.setOnClickListener(this);
        llDigitalId = (LinearLayout) findViewById(R.id.ll_digital_id);
        llDigitalId.setTag(DIGITAL_ID);
        llDigitalId.setOnClickListener(this);
        LinearLayout llChat = (LinearLayout) findViewById(R.id.ll_chat);
        llChat.setTag(CHAT);
        llChat.setOnClickListener(this);
        LinearLayout llTraining = (LinearLayout) findViewById(R.id.ll_training);
        llTraining.setTag(TRAINING);
        llTraining.setOnClickListener(this);
        LinearLayout llLogOut = (LinearLayout) findViewById(R.id.ll_log_out);
        llLogOut.setTag(LOG_OUT);
        llLogOut.setOnClickListener(this);
        llMenuHealth = (LinearLayout) findViewById(R.id.ll_menu_health);
        llMenuHealth.setTag(HEALTH);
        llMenuHealth.setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // The version label uses the same literal that onCreate sends as app_version and that
        // checkVersion compares with the store version.
        tvVersion.setText(getString(R.string.menu_version, "1.11.20"));
        ImageView ivLittleLogo = (ImageView) findViewById(R.id.iv_little_logo);
        ivLittleLogo.setTag(LOGO);
        ivLittleLogo.setOnClickListener(this);
    }

    /**
     * Routes each tap by the view's tag string. Every view in this file that registers this
     * listener gets a tag, so getTag never returns null here.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals(SIDE_MENU)) {
            // Opening the menu rereads the organization's flags each time, so the health and
            // digital ID entries follow the currently selected organization.
            smSideMenu.toggle(true);
            llMenuHealth.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isShowC19() ? View.VISIBLE : View.GONE);
            llDigitalId.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isVirtualIdCard() ? View.VISIBLE : View.GONE);
        } else if (v.getTag().toString().equals(LOGO)) {
            // The logo opens the retries screen only when LastRouteTrackableStatusManager holds
            // saved statuses, either last ones or pending ones; otherwise the tap does nothing and
            // the menu stays open.
            if ((LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses() != null && !LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses().isEmpty()) ||
                        (LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses() != null && !LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses().isEmpty())) {
                smSideMenu.toggle(true);
                startActivity(new Intent(this, RetriesActivity.class));
            }
        } else if (v.getTag().toString().equals(LOG_OUT)) {
            smSideMenu.toggle(true);
            // The session token is read from shared preferences and sent to the logout endpoint;
            // the menu is closed before the task starts.
            new LogoutTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/w-s-authentication/logout",
                    "token", OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN"));
        } else if (v.getTag().toString().equals(HEALTH)) {
            smSideMenu.toggle(true);
            // Shows the health terms first if they were not accepted; see
            // preCheckHealthTermsAndShow.
            preCheckHealthTermsAndShow();
        } else if (v.getTag().toString().equals(PROFILE)) {
            smSideMenu.toggle(true);
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (v.getTag().toString().equals(DIGITAL_ID)) {
            smSideMenu.toggle(true);
            startActivity(new Intent(this, DigitalIdActivity.class));
        } else if (v.getTag().toString().equals(START_FINISH_ROUTE)) {
            // Before starting, the checks run in a fixed order: a vehicle flagged isCantDrive
            // warns first unless the user's role is assistant, then trackables with novelties
            // force the novelties dialog, then route type 0 starts directly, and other route types
            // with attendance open the attendance dialog before starting.
            if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                if (OnTrackManager.getInstance().getSelectedVehicle().isCantDrive() && !OnTrackManager.getInstance().getSelectedOrganization().getRole().equals("assistant")) {
                    // The listener is set on the shared Dialogs instance just before the dialog it
                    // serves is shown; button index 0 is the accept button, so cancel leaves the
                    // route unstarted.
                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                        @Override
                        public void onDialogButtonClick(int buttonIndex) {
                            if (buttonIndex == 0) {
                                // Any trackable with a novelty blocks the start and shows the
                                // novelties dialog instead of starting.
                                if (OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackablesWithNovelty().isEmpty()) {
                                    // Type 0 routes start at once; other types take the attendance
                                    // dialog first when the route has attendance, and start
                                    // directly when it does not.
                                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                                        startRoute();
                                    } else {
                                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().hasAttendance()) {
                                            Dialogs.getInstance().showTrackablesAssistanceDialog(MainActivity.this);
                                        } else {
                                            startRoute();
                                        }
                                    }
                                } else {
                                    Dialogs.getInstance().showNoveltiesDialog(MainActivity.this);
                                }
                            }
                        }
                    });
                    Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_vehicle_not_authorized), getString(R.string.accept), getString(R.string.cancel), false);
                } else {
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackablesWithNovelty().isEmpty()) {
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                            startRoute();
                        } else {
                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().hasAttendance()) {
                                Dialogs.getInstance().showTrackablesAssistanceDialog(this);
                            } else {
                                startRoute();
                            }
                        }
                    } else {
                        Dialogs.getInstance().showNoveltiesDialog(this);
                    }
                }
            } else {
                // A started schedule makes the same button finish the route.
                finishRoute();
            }
        } else if (v.getTag().toString().equals(RELOAD)) {
            // The reload button repeats the profile load that onCreate runs, with the same
            // endpoint and version.
            new LoadUserInformationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/w-s-profile/driver-information-light-aut",
                    "app_version", "1.11.20");
        } else if (v.getTag().toString().equals(MY_ROUTES)) {
            // toggle without an argument closes the menu using the library's default animation
            // setting before the next screen opens.
            smSideMenu.toggle();
            startActivity(new Intent(this, MyRoutesActivity.class));
        } else if (v.getTag().toString().equals(MY_VEHICLES)) {
            smSideMenu.toggle();
            startActivity(new Intent(this, MyVehiclesActivity.class));
        } else if (v.getTag().toString().equals(SELECT_ORGANIZATION)) {
            smSideMenu.toggle();

            // Back from the routes level shows the organizations; with a route open, back first
            // returns to the routes.
            if(lvObjects.getAdapter() instanceof TrackablesAdapter) {
                onBackPressed();
            }

            // Each onBackPressed call moves up one list level; when routes are showing, a single
            // call is enough to reach the organization list, or to leave the screen if there is
            // only one organization.
            onBackPressed();
        } else if (v.getTag().toString().equals(ORGANIZATION)) {
            smSideMenu.toggle();
            startActivity(new Intent(this, OrganizationActivity.class));
        } else if (v.getTag().toString().equals(CHAT)) {
            // The chat entry does nothing when no organization is selected.
            Organization organization = OnTrackManager.getInstance().getSelectedOrganization();

            if(organization != null) {
                boolean installed = true;

                // getPackageInfo throws NameNotFoundException when the package is absent, which is
                // how the installed check is made.
                try {
                    getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    installed = false;
                }

                if (installed) {
                    // The organization's country code picks between two fixed phone numbers: "co",
                    // compared without regard to case, gets the first and any other country gets
                    // the second.
                    String phone = organization.getCountry().equalsIgnoreCase("co") ? "570000000000" : "590000000000";
                    String url = "https://api.whatsapp.com/send?phone=" + phone;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    // When the chat app is missing, the dialog's single button opens its store
                    // page; the listener ignores the button index.
                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                        @Override
                        public void onDialogButtonClick(int buttonIndex) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                            startActivity(intent);
                        }
                    });
                    Dialogs.getInstance().showAcceptDialogWithEvent(this, getString(R.string.main_activity_whatsapp_title), getString(R.string.main_activity_whatsapp_message), getString(R.string.install), true);
                }
            }
        } else if (v.getTag().toString().equals(TRAINING)) {
            // From the trackables level it first steps back to the routes list, so the training
            // screen is opened with no route selected.
            smSideMenu.toggle();

            if(lvObjects.getAdapter() instanceof TrackablesAdapter) {
                onBackPressed();
            }

            startActivity(new Intent(this, TrainingActivity.class));
        } else if (v.getTag().toString().equals(SPEED)) {
            int mode = DeviceManager.getInstance().getGPSMode();
            // GPS modes 0, 1 and 2 ask the user to enable location and open the settings with
            // request code 2, which onActivityResult rechecks; any other mode shows the speed
            // panel directly.
            if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 2);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_speed), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
            } else {
                rlSpeed.setVisibility(View.VISIBLE);
            }
        } else if (v.getTag().toString().equals(SPEED_VIEW)) {
            // Hides the panel but keeps it in the layout (INVISIBLE), so the screen does not
            // reflow.
            rlSpeed.setVisibility(View.INVISIBLE);
        } else if (v.getTag().toString().equals(OPTIONS)) {
            Dialogs.getInstance().showMenuOptionsDialog(this);
        } else if (v.getTag().toString().equals(ACTIVATE_MAP_MODE)) {
            // The map opens only when trackables are not being loaded, because MapActivity works
            // on the loaded list; otherwise a short loading toast is shown.
            if (!OnTrackManager.getInstance().loadingTrackables()) {
                startMapActivity();
            } else {
                Toast.makeText(this, R.string.main_activity_trackables_loading, Toast.LENGTH_SHORT).show();
            }
        } else if (v.getTag().toString().equals(CHECK_GPS_STATUS)) {
            // The GPS is reported as working when the last location change came less than or equal
            // to 20 seconds ago. For example, a fix 12 s old gives the working message and one 25
            // s old gives the not-working message.
            Toast.makeText(this, System.currentTimeMillis() - OnTrackManager.getInstance().getLastLocationChangedUpdate() > 20000 ? R.string.main_activity_gps_not_working : R.string.main_activity_gps_working, Toast.LENGTH_LONG).show();
        } else if(v.getTag().toString().equals(UPDATE)) {
            // Refetches the trackables of the open schedule; nothing happens unless both an
            // organization and a route schedule are selected.
            Organization organization = OnTrackManager.getInstance().getSelectedOrganization();
            RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();

            if (organization != null && routeSchedule != null) {
                new GetTrackablesTask(this, routeSchedule, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2",
                        "fk_route_schedule", routeSchedule.getId(),
                        "id_organization", organization.getId());
            }
        }
    }

    /**
     * Asks for the health forms when the organization uses them. It returns early when isShowC19
     * is false, or when the daily form is filled and there is no comorbidity form. Otherwise the
     * priority dialog is shown, and its OK leads to the terms (if still unaccepted) and then to
     * the instructions screen.
     */
    public void checkDailyHealthAndShow() {
        Organization organization = OnTrackManager.getInstance().getSelectedOrganization();

        if(!organization.isShowC19()) return;

        boolean completedDailyForm = organization.getUser().getHealth().isFilled();
        HealthForm completedComorbidityForm = organization.getUser().getHealth().getComorbidityForm();

        // Both conditions must hold to skip: a filled daily form with a pending comorbidity form
        // still shows the dialog, and so does an unfilled daily form.
        if (completedDailyForm && completedComorbidityForm == null) return;

        Dialogs.showHealthPriorityDialog(this).onOkResult((observable, data) -> {
            if(OnTrackManager.getInstance().areHealthTermsAccepted()) {
                showHealthInstructions();
            } else {
                // The instructions open only after the terms dialog reports OK; closing the terms
                // any other way leaves the flow there.
                Dialogs.showHealthTerms(MainActivity.this).onOkResult((observable2, data2) -> showHealthInstructions());
            }
        });
    }

    public void showHealthInstructions() {
        startActivity(new Intent(MainActivity.this, HealthInstructionsActivity.class));
    }

    /**
     * Entry point for the health menu item: accepted terms go straight to the module, and
     * otherwise the module opens after the terms dialog returns OK.
     */
    public void preCheckHealthTermsAndShow() {
        if(OnTrackManager.getInstance().areHealthTermsAccepted()) {
            showHealthModule();
        } else {
            Dialogs.showHealthTerms(this).onOkResult((o, arg) -> showHealthModule());
        }
    }

    /**
     * Records the terms as accepted before opening, so later calls to areHealthTermsAccepted skip
     * the terms dialog. CLEAR_TOP reuses an existing HealthOptionsActivity in the task and drops
     * the activities above it, rather than stacking a second copy.
     */
    public void showHealthModule() {
        OnTrackManager.getInstance().acceptHealthTerms();
        Intent intent = new Intent(this, HealthOptionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Confirms and starts the selected schedule. The confirmation text depends on whether the
     * current time falls in the schedule's window, and accepting either sends an EV-RS event for
     * the vehicle's device or, in emergency mode, goes through the device-novelty path.
     */
    public void startRoute() {
        // The two clauses reduce to this: the vehicle does not own the selected schedule and the
        // schedule is not in emergency mode. Only that case is refused with the public-route
        // dialog; an owned schedule, or any schedule in emergency mode, goes on to the start
        // dialogs.
        if(!OnTrackManager.getInstance().getSelectedVehicle().isMyRouteSchedule(OnTrackManager.getInstance().getSelectedRouteSchedule()) &&
                (OnTrackManager.getInstance().getSelectedVehicle().isMyRouteSchedule(OnTrackManager.getInstance().getSelectedRouteSchedule()) || !OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode())) {
            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_public_route_without_emergency_mode), getString(R.string.accept), false);
        } else {
            // Created once and captured by both dialog listeners below, so the accept button of
            // whichever dialog is shown fills in the parameters of this same task.
            SendEventTask sendEventTask = new SendEventTask(this, "EV-RS", null, true);

            // The current time in the device's default zone, used for the window check; the UTC
            // copy below is what the start event reports.
            DateTime now = DateTime.now().withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime nowUTC = now.withZone(DateTimeZone.UTC);
            // The schedule's start and end times are moved to today's date and widened by 30
            // minutes on each side. For example, a 06:00 to 07:30 schedule at 05:45 gives a 05:30
            // to 08:00 window, so the normal start dialog appears; at 08:10 the off-schedule
            // dialog is shown instead.
            DateTime startDateTime = OnTrackManager.getInstance().getSelectedRouteSchedule().getSchedule().
                    getStartDate().withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).
                    withDayOfMonth(now.getDayOfMonth()).minusMinutes(30);
            DateTime endDateTime = OnTrackManager.getInstance().getSelectedRouteSchedule().getSchedule().
                    getEndDate().withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).
                    withDayOfMonth(now.getDayOfMonth()).plusMinutes(30);

            // The check is inclusive at both ends, so exactly 05:30 or 08:00 in the example above
            // still counts as on time.
            if (now.getMillis() >= startDateTime.getMillis() && now.getMillis() <= endDateTime.getMillis()) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if (buttonIndex == 0) {
                            // A normal start stops a running demo feed first if the schedule has
                            // demo points, and reports the start with the vehicle tracking
                            // device's IMEI.
                            if (!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                // A non-empty list of demo points switches OnTrackManager into
                                // demo mode, where DemoManager supplies the tracked points instead
                                // of the real GPS.
                                if (!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                    OnTrackManager.getInstance().demo();
                                }
                                String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                                try {
                                    // nowUTC was captured when startRoute ran, not when the user
                                    // pressed accept, so date_generated is the moment the dialog
                                    // opened. A JSONException raised while building the parameters
                                    // is dropped, and no event or message follows.
                                    sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                            "abbreviation", "EV-RS",
                                            "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                            "id_device", imei,
                                            "date_generated", Convertions.parseDateFormat(nowUTC),
                                            "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                } catch (JSONException e) {
                                }
                            } else {
                                // Emergency starts need a current phone location. Without one, a
                                // retry dialog calls startRoute again, which repeats the whole
                                // flow including the window check.
                                if(OnTrackManager.getInstance().getLocation() != null) {
                                    if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                        // Outside training mode an emergency start registers a
                                        // device novelty that pairs the vehicle's original IMEI
                                        // with this phone's IMEI and the replacement plate,
                                        // instead of sending EV-RS directly.
                                        new CreateDeviceNoveltyTask(MainActivity.this, true, null).executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                "ws/api/web/v1/device-novelty/create-device-novelty",
                                                "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                "replacement_imei", DeviceManager.getInstance().getImei(),
                                                "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                "vehicle_plate", OnTrackManager.getInstance().getSelectedRouteSchedule().getNewVehiclePlate());
                                    } else {
                                        try {
                                            // In training mode no novelty is created: tracking
                                            // starts on the phone and the start event goes out
                                            // with the phone's IMEI and a fresh UTC timestamp, in
                                            // a new task that shadows the outer one.
                                            startTrackingService();
                                            DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                            SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RS", null, true);

                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-RS",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "id_device", DeviceManager.getInstance().getImei(),
                                                    "date_generated", Convertions.parseDateFormat(utcNow),
                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                        } catch (JSONException e) {
                                        }
                                    }
                                } else {
                                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                        @Override
                                        public void onDialogButtonClick(int buttonIndex) {
                                            if (buttonIndex == 0) {
                                                startRoute();
                                            }
                                        }
                                    });
                                    Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_starting_emergency_without_gps), getString(R.string.try_again), getString(R.string.cancel), false);
                                }
                            }
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_start_route_message), getString(R.string.yes), getString(R.string.no), false);
            } else {
                // Outside the window the accept branch does exactly what the on-time listener
                // above does; only the dialog text differs, and it shows the schedule's start and
                // end times.
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if (buttonIndex == 0) {
                            if (!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                if (!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                    OnTrackManager.getInstance().demo();
                                }
                                String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                                try {
                                    sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                            "abbreviation", "EV-RS",
                                            "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                            "id_device", imei,
                                            "date_generated", Convertions.parseDateFormat(nowUTC),
                                            "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                } catch (JSONException e) {
                                }
                            } else {
                                if(OnTrackManager.getInstance().getLocation() != null) {
                                    if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                        new CreateDeviceNoveltyTask(MainActivity.this, true, null).executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                "ws/api/web/v1/device-novelty/create-device-novelty",
                                                "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                "replacement_imei", DeviceManager.getInstance().getImei(),
                                                "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                "vehicle_plate", OnTrackManager.getInstance().getSelectedRouteSchedule().getNewVehiclePlate());
                                    } else {
                                        try {
                                            startTrackingService();
                                            DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                            SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RS", null, true);

                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-RS",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "id_device", DeviceManager.getInstance().getImei(),
                                                    "date_generated", Convertions.parseDateFormat(utcNow),
                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                        } catch (JSONException e) {
                                        }
                                    }
                                } else {
                                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                        @Override
                                        public void onDialogButtonClick(int buttonIndex) {
                                            if (buttonIndex == 0) {
                                                startRoute();
                                            }
                                        }
                                    });
                                    Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_starting_emergency_without_gps), getString(R.string.try_again), getString(R.string.cancel), false);
                                }
                            }
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_start_route_off_schedule_message,
                        Convertions.parseDateTimeFormat(OnTrackManager.getInstance().getSelectedRouteSchedule().getSchedule().getStartDate()),
                        Convertions.parseDateTimeFormat(OnTrackManager.getInstance().getSelectedRouteSchedule().getSchedule().getEndDate())), getString(R.string.accept), getString(R.string.cancel), false);
            }
        }
    }

    /**
     * Ends the selected route after the checks: nothing happens while trackables are loading,
     * saved statuses still pending for this schedule must be sent first, finishing more than 30
     * minutes early needs an extra confirmation, and an efficiency of 0.7 or less adds the
     * trackables-not-marked confirmation.
     */
    public void finishRoute() {
        if (!OnTrackManager.getInstance().loadingTrackables()) {
            // The schedule id is a String here and is converted with Integer.valueOf, so it must
            // be numeric. A non-empty pending list sends the user to the pending-events dialog
            // further down instead of finishing.
            if ((LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatusesByRouteScheduleId(Integer.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getId())).isEmpty())) {
                // Unlike startRoute, this uses DateTime.now() in Joda's default zone, and the end
                // time is not widened.
                final DateTime now = DateTime.now();
                DateTime endDateTime = OnTrackManager.getInstance().getSelectedRouteSchedule().getSchedule().
                        getEndDate().withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).
                        withDayOfMonth(now.getDayOfMonth());

                // 30 * 60 * 1000 is 1,800,000 ms. For example, with an end time of 07:30,
                // finishing at 06:50 leaves 40 minutes, so the finish-before-time warning appears
                // first; finishing at 07:10 leaves 20 minutes and goes straight to the count
                // below.
                if (endDateTime.getMillis() - now.getMillis() > 30 * 60 * 1000) {
                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                        @Override
                        public void onDialogButtonClick(int buttonIndex) {
                            if (buttonIndex == 0) {
                                final SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);
                                DateTime nowUTC = DateTime.now().withZone(DateTimeZone.UTC);

                                // A null or empty trackable list skips the count and uses an
                                // efficiency of 0.0 in the branch further down.
                                if (OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables() != null && OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().size() > 0) {
                                    int totalTrackables = 0;
                                    int totalTrackablesFilled = 0;
                                    for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                                        Novelty trackableNovelty = trackable.getNovelty();
                                        // A trackable counts toward efficiency only when it has no
                                        // twin route name and either has no novelty, has a novelty
                                        // of type NT-GC, NT-SC or NT-SCA, or has NT-RC, NT-RCA or
                                        // NT-RCE whose destination route is this route. A counted
                                        // trackable is filled when its status is not 0.
                                        if (trackable.getTwinRouteName() == null && (trackableNovelty == null || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA") ||
                                                (trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackableNovelty.getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) ||
                                                ((trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackableNovelty.getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                                            totalTrackables++;
                                            if (trackable.getStatus() != 0) {
                                                totalTrackablesFilled++;
                                            }
                                        }
                                    }
                                    // efficiency is filled divided by counted. For example, 8
                                    // filled of 10 counted gives 0.8. If no trackable qualifies,
                                    // 0.0 / 0.0 is NaN, which fails the greater-than test and
                                    // leads to the not-marked dialog.
                                    final double efficiency = (double) totalTrackablesFilled / (double) totalTrackables;

                                    // Strictly above 0.7 goes straight to the end-route
                                    // confirmation, so 7 of 10 (0.7) still shows the not-marked
                                    // dialog first.
                                    if (efficiency > 0.7) {
                                        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                            @Override
                                            public void onDialogButtonClick(int buttonIndex) {
                                                if (buttonIndex == 0) {
                                                    // A normal finish stops the demo feed if one is
                                                    // running and sends EV-RF for the vehicle device's
                                                    // IMEI, with the efficiency written as text through
                                                    // String.valueOf, for example "0.8".
                                                    if (!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                                        if (!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                                            OnTrackManager.getInstance().stopDemo();
                                                        }
                                                        String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                                                        try {
                                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                    "abbreviation", "EV-RF",
                                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                    "id_device", imei,
                                                                    "efficiency", String.valueOf(efficiency),
                                                                    "date_generated", Convertions.parseDateFormat(nowUTC),
                                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                        } catch (JSONException e) {
                                                        }
                                                    } else {
                                                        // Outside training mode an emergency finish updates
                                                        // the device novelty and passes the efficiency
                                                        // along, instead of sending EV-RF here.
                                                        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                                            new UpdateDeviceNoveltyTask(MainActivity.this, efficiency).executeOnExecutor(
                                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                                    "ws/api/web/v1/device-novelty/update-device-novelty",
                                                                    "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                                    "replacement_imei", DeviceManager.getInstance().getImei(),
                                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                                                        } else {
                                                            try {
                                                                // In training mode the phone's tracking is stopped
                                                                // and emergency mode is cleared before a fresh EV-RF
                                                                // is sent with the phone's IMEI. This runs before
                                                                // the event is built, so the schedule is already out
                                                                // of emergency mode by then.
                                                                stopTrackingService();
                                                                emergencyModeOff();
                                                                DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                                                SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);

                                                                sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                        "abbreviation", "EV-RF",
                                                                        "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                        "id_device", DeviceManager.getInstance().getImei(),
                                                                        "efficiency", String.valueOf(efficiency),
                                                                        "date_generated", Convertions.parseDateFormat(utcNow),
                                                                        "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                            } catch (JSONException e) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                        Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_end_route_message), getString(R.string.yes), getString(R.string.no), false);
                                    } else {
                                        // Low efficiency means two confirmations in a row:
                                        // accepting the not-marked dialog replaces the listener
                                        // and opens the end-route dialog, and only accepting that
                                        // one sends the finish.
                                        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                            @Override
                                            public void onDialogButtonClick(int buttonIndex) {
                                                if (buttonIndex == 0) {
                                                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                                        @Override
                                                        public void onDialogButtonClick(int buttonIndex) {
                                                            if (buttonIndex == 0) {
                                                                if (!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                                                    if (!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                                                        OnTrackManager.getInstance().stopDemo();
                                                                    }
                                                                    String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                                                                    try {
                                                                        sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                                "abbreviation", "EV-RF",
                                                                                "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                                "id_device", imei,
                                                                                "efficiency", String.valueOf(efficiency),
                                                                                "date_generated", Convertions.parseDateFormat(nowUTC),
                                                                                "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                                    } catch (JSONException e) {
                                                                    }
                                                                } else {
                                                                    if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                                                        new UpdateDeviceNoveltyTask(MainActivity.this, efficiency).executeOnExecutor(
                                                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                "ws/api/web/v1/device-novelty/update-device-novelty",
                                                                                "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                                                "replacement_imei", DeviceManager.getInstance().getImei(),
                                                                                "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                                                                    } else {
                                                                        try {
                                                                            stopTrackingService();
                                                                            emergencyModeOff();
                                                                            DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                                                            SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);

                                                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                                    "abbreviation", "EV-RF",
                                                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                                    "id_device", DeviceManager.getInstance().getImei(),
                                                                                    "efficiency", String.valueOf(efficiency),
                                                                                    "date_generated", Convertions.parseDateFormat(utcNow),
                                                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                                        } catch (JSONException e) {
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                    Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_end_route_message), getString(R.string.yes), getString(R.string.no), false);
                                                }
                                            }
                                        });
                                        Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_trackables_not_marked), getString(R.string.yes), getString(R.string.no), false);
                                    }
                                } else {
                                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                        @Override
                                        public void onDialogButtonClick(int buttonIndex) {
                                            if (buttonIndex == 0) {
                                                // With no trackables the efficiency is fixed at 0.0
                                                // and a single end-route confirmation is enough.
                                                final double efficiency = 0.0;

                                                if (!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                                    if (!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                                        OnTrackManager.getInstance().stopDemo();
                                                    }
                                                    String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                                                    try {
                                                        sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                "abbreviation", "EV-RF",
                                                                "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                "id_device", imei,
                                                                "efficiency", String.valueOf(efficiency),
                                                                "date_generated", Convertions.parseDateFormat(nowUTC),
                                                                "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                    } catch (JSONException e) {
                                                    }
                                                } else {
                                                    if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                                        new UpdateDeviceNoveltyTask(MainActivity.this, efficiency).executeOnExecutor(
                                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                                "ws/api/web/v1/device-novelty/update-device-novelty",
                                                                "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                                "replacement_imei", DeviceManager.getInstance().getImei(),
                                                                "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                                                    } else {
                                                        try {
                                                            stopTrackingService();
                                                            emergencyModeOff();
                                                            DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                                            SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);

                                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                    "abbreviation", "EV-RF",
                                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                    "id_device", DeviceManager.getInstance().getImei(),
                                                                    "efficiency", String.valueOf(efficiency),
                                                                    "date_generated", Convertions.parseDateFormat(utcNow),
                                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                        } catch (JSONException e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_end_route_message), getString(R.string.yes), getString(R.string.no), false);
                                }
                            }
                        }
                    });

                    Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_finish_before_time), getString(R.string.accept), getString(R.string.cancel), false);
                } else {
                    // The end time is less than 30 minutes away or already past, so the
                    // early-finish warning is skipped; the count and the confirmations below
                    // repeat the ones in the early branch.
                    final SendEventTask sendEventTask = new SendEventTask(this, "EV-RF", null, true);
                    DateTime nowUTC = DateTime.now().withZone(DateTimeZone.UTC);

                    if(OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables() != null && OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().size() > 0) {
                        int totalTrackables = 0;
                        int totalTrackablesFilled = 0;
                        for(Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                            Novelty trackableNovelty = trackable.getNovelty();
                            if (trackable.getTwinRouteName() == null && (trackableNovelty == null || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA") ||
                                    (trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackableNovelty.getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) ||
                                    ((trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || trackableNovelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackableNovelty.getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                                totalTrackables++;
                                if(trackable.getStatus() != 0) {
                                    totalTrackablesFilled++;
                                }
                            }
                        }

                        final double efficiency = (double) totalTrackablesFilled / (double) totalTrackables;
                        if(efficiency > 0.7) {
                            Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                @Override
                                public void onDialogButtonClick(int buttonIndex) {
                                    if(buttonIndex == 0) {
                                        if(!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                            if(!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                                OnTrackManager.getInstance().stopDemo();
                                            }
                                            String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                                            try {
                                                sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                        "abbreviation", "EV-RF",
                                                        "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                        "id_device", imei,
                                                        "efficiency", String.valueOf(efficiency),
                                                        "date_generated", Convertions.parseDateFormat(nowUTC),
                                                        "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                            } catch (JSONException e) {
                                            }
                                        } else {
                                            if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                                new UpdateDeviceNoveltyTask(MainActivity.this, efficiency).executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                        "ws/api/web/v1/device-novelty/update-device-novelty",
                                                        "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                        "replacement_imei", DeviceManager.getInstance().getImei(),
                                                        "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                                            } else {
                                                try {
                                                    stopTrackingService();
                                                    emergencyModeOff();
                                                    DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                                    SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);

                                                    sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                            "abbreviation", "EV-RF",
                                                            "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                            "id_device", DeviceManager.getInstance().getImei(),
                                                            "efficiency", String.valueOf(efficiency),
                                                            "date_generated", Convertions.parseDateFormat(utcNow),
                                                            "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_end_route_message), getString(R.string.yes), getString(R.string.no), false);
                        } else {
                            Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                @Override
                                public void onDialogButtonClick(int buttonIndex) {
                                    if(buttonIndex == 0) {
                                        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                            @Override
                                            public void onDialogButtonClick(int buttonIndex) {
                                                if(buttonIndex == 0) {
                                                    if(!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                                        if(!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                                            OnTrackManager.getInstance().stopDemo();
                                                        }
                                                        String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                                                        try {
                                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                    "abbreviation", "EV-RF",
                                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                    "id_device", imei,
                                                                    "efficiency", String.valueOf(efficiency),
                                                                    "date_generated", Convertions.parseDateFormat(nowUTC),
                                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                        } catch (JSONException e) {
                                                        }
                                                    } else {
                                                        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                                            new UpdateDeviceNoveltyTask(MainActivity.this, efficiency).executeOnExecutor(
                                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                                    "ws/api/web/v1/device-novelty/update-device-novelty",
                                                                    "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                                    "replacement_imei", DeviceManager.getInstance().getImei(),
                                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                                                        } else {
                                                            try {
                                                                stopTrackingService();
                                                                emergencyModeOff();
                                                                DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                                                SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);

                                                                sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                                        "abbreviation", "EV-RF",
                                                                        "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                                        "id_device", DeviceManager.getInstance().getImei(),
                                                                        "efficiency", String.valueOf(efficiency),
                                                                        "date_generated", Convertions.parseDateFormat(utcNow),
                                                                        "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                                            } catch (JSONException e) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                        Dialogs.getInstance().showAcceptCancelDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.main_activity_end_route_message), getString(R.string.yes), getString(R.string.no), false);
                                    }
                                }
                            });
                            Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_trackables_not_marked), getString(R.string.yes), getString(R.string.no), false);
                        }
                    } else {
                        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                            @Override
                            public void onDialogButtonClick(int buttonIndex) {
                                if(buttonIndex == 0) {
                                    final double efficiency = 0.0;

                                    if(!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                                        if(!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                                            OnTrackManager.getInstance().stopDemo();
                                        }
                                        String imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                                        try {
                                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                    "abbreviation", "EV-RF",
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                    "id_device", imei,
                                                    "efficiency", String.valueOf(efficiency),
                                                    "date_generated", Convertions.parseDateFormat(nowUTC),
                                                    "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                        } catch (JSONException e) {
                                        }
                                    } else {
                                        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                            new UpdateDeviceNoveltyTask(MainActivity.this, efficiency).executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    "ws/api/web/v1/device-novelty/update-device-novelty",
                                                    "original_imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei(),
                                                    "replacement_imei", DeviceManager.getInstance().getImei(),
                                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                                        } else {
                                            try {
                                                stopTrackingService();
                                                emergencyModeOff();
                                                DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                                                SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RF", null, true);

                                                sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                                        "abbreviation", "EV-RF",
                                                        "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                                        "id_device", DeviceManager.getInstance().getImei(),
                                                        "efficiency", String.valueOf(efficiency),
                                                        "date_generated", Convertions.parseDateFormat(utcNow),
                                                        "external_excluded", OnTrackManager.getInstance().getSelectedRouteSchedule().getExcludedCaretakersIds());
                                            } catch (JSONException e) {
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_end_route_message), getString(R.string.yes), getString(R.string.no), false);
                    }
                }
            } else {
                // Runs on the UI thread because the dialog is a fragment. When the pending
                // statuses are sent successfully, finishRoute runs again and can pass the pending
                // check; on failure an error dialog ends the attempt.
                runOnUiThread(() -> Dialogs.showPendingEventsDialog(this, new PendingEventsDialogFragment.PendingEventsSentListener() {
                    @Override
                    public void onSuccess() {
                        finishRoute();
                    }

                    @Override
                    public void onFailure() {
                        Dialogs.getInstance().showAcceptDialog(MainActivity.this, getString(R.string.ontrack_says), getString(R.string.pending_events_dialog_fragment_error_message), getString(R.string.accept), false);
                    }
                }));
            }
        } else {
            // Finishing is refused while trackables load, because the efficiency count reads that
            // list.
            Toast.makeText(this, R.string.main_activity_trackables_loading, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves live tracking onto the phone: the device channel is switched to this phone's IMEI,
     * tracking starts, and a started route gets the GPS status timer, which fires at once and then
     * every 5 seconds.
     */
    public void emergencyModeOn() {
        PusherManager.getInstance().unsubscribeFromDeviceChannel();
        PusherManager.getInstance().subscribeToDeviceChannel(DeviceManager.getInstance().getImei());

        startTrackingService();
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
            if(checkGPSTimer != null) {
                // Cancelled first so that repeated calls never leave two timers updating the dot.
                checkGPSTimer.cancel();
            }
            checkGPSTimer = new Timer();
            vGpsStatus.setVisibility(View.VISIBLE);
            checkGPSTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkGPSStatus();
                }
            }, 0, 5000);
        }
    }

    /**
     * Reverses emergency mode on the schedule and points the device channel back at the vehicle's
     * tracking device. It does not stop the phone's tracking service; the callers in finishRoute
     * call stopTrackingService first.
     */
    public void emergencyModeOff() {
        OnTrackManager.getInstance().getSelectedRouteSchedule().setInEmergencyMode(false);
        OnTrackManager.getInstance().getSelectedRouteSchedule().setNewVehiclePlate(null);
        vGpsStatus.setVisibility(View.GONE);

        PusherManager.getInstance().unsubscribeFromDeviceChannel();
        PusherManager.getInstance().subscribeToDeviceChannel(OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei());
    }

    /**
     * Runs each time the screen returns. It refreshes the bar color and the badge, clears every
     * trackable's at-stop mark and rebuilds the trackables list. After a map visit it can also
     * jump the list to the nearest stop and warn about a skipped stop.
     */
    @Override
    public void onResume() {
        super.onResume();
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // Badge rule: 0 unread hides it, 1 to 9 shows the number and anything above 9 shows "+9".
        // For example, 12 unread shows "+9".
        if(OnTrackManager.getInstance().getSelectedOrganization() != null && OnTrackManager.getInstance().getSelectedOrganization().getUser() != null) {
            if (OnTrackManager.getInstance().getSelectedOrganization().getUser().getUnreadAnnouncements() > 0) {
                tvPendingItems.setVisibility(View.VISIBLE);
                if (OnTrackManager.getInstance().getSelectedOrganization().getUser().getUnreadAnnouncements() > 9) {
                    tvPendingItems.setText("+9");
                } else {
                    tvPendingItems.setText(String.valueOf(OnTrackManager.getInstance().getSelectedOrganization().getUser().getUnreadAnnouncements()));
                }
            } else {
                tvPendingItems.setVisibility(View.GONE);
            }
        }

        boolean updated = false;

        if(OnTrackManager.getInstance().getSelectedRouteSchedule() != null && OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables() != null) {
            for(Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                // At-stop flags are cleared before they are recomputed, so only the stop chosen
                // below (through getTrackableStopPosition) is highlighted.
                trackable.setAtStop(false);
            }

            if(lvObjects != null && lvObjects.getAdapter() != null && lvObjects.getAdapter() instanceof TrackablesAdapter) {
                // A fresh adapter is built over the schedule's current list so that status changes
                // made on other screens show up.
                lvObjects.setAdapter(new TrackablesAdapter(this, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));
                updated = true;
            }
        }

        if(OnTrackManager.getInstance().mustShowStopTrackables() && OnTrackManager.getInstance().getMapStops() != null && !OnTrackManager.getInstance().getMapStops().isEmpty()) {
            // The flag is consumed here, so the stop lookup runs once per request, not on every
            // resume. Organizations with PE-MRS also get setMarkRemainingTrackables(true).
            OnTrackManager.getInstance().setShowStopTrackables(false);

            if(OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MRS")) {
                OnTrackManager.getInstance().setMarkRemainingTrackables(true);
            }

            // A position of 0,0 stands for no location; with demo points the last demo point is
            // used, otherwise the last real location.
            double latitude = 0, longitude = 0;

            if(!OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                if(DemoManager.getInstance().getLastTrackedPoint() != null) {
                    latitude = DemoManager.getInstance().getLastTrackedPoint().getLocation().latitude;
                    longitude = DemoManager.getInstance().getLastTrackedPoint().getLocation().longitude;
                }
            } else {
                if(OnTrackManager.getInstance().getLocation() != null) {
                    latitude = OnTrackManager.getInstance().getLocation().getLatitude();
                    longitude = OnTrackManager.getInstance().getLocation().getLongitude();
                }
            }

            // If either coordinate is exactly 0 the stop lookup is skipped entirely.
            if(latitude != 0 && longitude != 0) {
                LatLng currentLocation = new LatLng(latitude, longitude);
                float nearestDistance = 0;
                Stop nearestStop = null;

                // Linear search for the stop closest to the current position;
                // Location.distanceBetween writes the distance in meters into results[0], and the
                // first stop seeds the minimum.
                for (Stop stop : OnTrackManager.getInstance().getMapStops()) {
                    float[] results = new float[1];
                    Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, stop.getLocation().latitude, stop.getLocation().longitude, results);

                    if (nearestStop == null || results[0] < nearestDistance) {
                        nearestStop = stop;
                        nearestDistance = results[0];
                    }
                }

                Stop lastStop = null;

                // The previous stop is the one numbered one below the nearest. For example,
                // nearest stop 5 looks up stop 4, and nearest stop 1 finds none.
                for (Stop stop : OnTrackManager.getInstance().getMapStops()) {
                    if (stop.getNumber() == nearestStop.getNumber() - 1) {
                        lastStop = stop;
                        break;
                    }
                }

                if(lastStop != null) {
                    int totalTrackables = 0;
                    int totalUnmarkedTrackables = 0;

                    // For the previous stop, totalTrackables counts the schedule's trackables that
                    // belong on this route. totalUnmarkedTrackables counts those of them still at
                    // status 0. The novelty set accepted here also includes NT-AN when its
                    // selected route is this route; the efficiency count in finishRoute does not
                    // include it. Trackables of the stop that are not in the schedule's list are
                    // ignored.
                    for (Trackable tr1 : lastStop.getTrackables()) {
                        for (Trackable tr2 : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                            if (tr1.getId().equals(tr2.getId())) {
                                if (tr2.getNovelty() != null) {
                                    if (tr2.getNovelty() != null && ((tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && tr2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())
                                            || ((tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && tr2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())
                                            || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA")
                                            || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || (tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && tr2.getNovelty().getSelectedRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                                        totalTrackables++;
                                    }
                                } else {
                                    totalTrackables++;
                                }

                                if ((tr2.getStatus() == 0 && tr2.getNovelty() == null) ||
                                        (tr2.getStatus() == 0 && tr2.getNovelty() != null && ((tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && tr2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())
                                                || ((tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && tr2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())
                                                || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA")
                                                || tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || (tr2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && tr2.getNovelty().getSelectedRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())))) {
                                    totalUnmarkedTrackables++;
                                }
                            }
                        }
                    }

                    // When every counted trackable of the previous stop is still unmarked, the
                    // skipped-stop message is shown with a number one below that stop's own
                    // number, and only when that number is above 0. For example, with previous
                    // stop 4 the message carries 3; with previous stop 1 nothing is shown. Zero
                    // counted and zero unmarked also satisfy the equality.
                    if (totalTrackables == totalUnmarkedTrackables) {
                        if (lastStop.getNumber() - 1 > 0) {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_stop_skipped, lastStop.getNumber() - 1), getString(R.string.accept), false);
                        }
                    }
                }

                // The list jumps only when the nearest stop is within 30 meters and has
                // trackables; that stop becomes the current stop in OnTrackManager.
                if(nearestDistance <= 30 && !nearestStop.getTrackables().isEmpty()) {
                    OnTrackManager.getInstance().setCurrentStop(nearestStop);

                    int bestPosition = getTrackableStopPosition(nearestStop);

                    if (bestPosition != -1) {
                        lvObjects.setAdapter(new TrackablesAdapter(this, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));
                        // setSelection scrolls to the first schedule position that belongs to the
                        // stop, so that trackable appears at the top of the list.
                        lvObjects.setSelection(bestPosition);
                        updated = true;
                    }
                }
            }
        }

        // When nothing above rebuilt the list, the trackables level is refreshed here anyway.
        if(lvObjects != null && lvObjects.getAdapter() instanceof TrackablesAdapter && !updated) {
            lvObjects.setAdapter(new TrackablesAdapter(this, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));
        }
    }

    @Override
    protected void onDestroy() {
        // The GPS timer is a separate thread, so it must be cancelled or it keeps posting to a
        // destroyed activity. Resetting the route type to 0 makes the next launch start on the AM
        // tab.
        super.onDestroy();
        if(checkGPSTimer != null) {
            checkGPSTimer.cancel();
        }
        OnTrackManager.getInstance().setSelectedRouteType(0);
    }

    //Get the first appearance in the route of a stop's trackable
    private int getTrackableStopPosition(Stop stop) {
        // Marks each schedule trackable that belongs to the stop as at stop and returns the lowest
        // such index, or -1 when none matches. For example, stop trackables B and A in a schedule
        // list [X, B, A] give index 1.
        int bestPosition = -1;

        for (Trackable trackable : stop.getTrackables()) {
            for (int i = 0; i < OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().size(); i++) {
                Trackable trackable2 = OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().get(i);

                if (trackable2.getId().equals(trackable.getId())) {
                    trackable2.setAtStop(true);
                    if (bestPosition == -1 || i < bestPosition) {
                        bestPosition = i;
                    }
                }
            }
        }
        
        return bestPosition;
    }

    /**
     * Opens a schedule at the trackables level: it updates the selection and the sockets, shows
     * the route header, handles emergency mode, sets the start/finish button, and fills the list.
     * It calls trackingService directly, so the service must already be bound.
     */
    public void setRouteSchedule(RouteSchedule schedule) {
        // Training mode clears every trackable's status and marks the schedule outdated, so the
        // next time it is opened from the list onItemClick refetches it instead of reusing the
        // cleared copy.
        if(OnTrackManager.getInstance().isTrainingModeEnabled()) {
            for(Trackable t : schedule.getTrackables()) {
                t.setStatus(0);
            }
            schedule.setOutdated(true);
        }

        // The vehicle device's IMEI is overwritten with its display IMEI before any event is sent
        // for this route.
        OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().setImei(OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getDisplayImei());
        ivStartFinishRoute.setVisibility(View.VISIBLE);
        rlFilter.setVisibility(View.VISIBLE);
        if(OnTrackManager.getInstance().getSelectedOrganization().isShowC19()) {
            ivUpdate.setVisibility(View.VISIBLE);
        }
        tvSpeed.setVisibility(View.VISIBLE);
        llInformation.setVisibility(View.VISIBLE);
        llRouteType.setVisibility(View.GONE);
        OnTrackManager.getInstance().setSelectedRouteSchedule(schedule);
        // Disconnecting first makes the socket reconnect after the new schedule is stored in
        // OnTrackManager.
        SocketIOManager.getInstance().disconnect();
        SocketIOManager.getInstance().connect();
        tvRouteName.setText(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getName());
        // The replacement plate line shows only when the schedule has a replacement plate.
        tvReplacementPlate.setVisibility(schedule.getReplacementPlate() != null ? View.VISIBLE : View.GONE);
        tvReplacementPlate.setText(schedule.getReplacementPlate() != null ? getString(R.string.main_activity_vehicle_novelty, schedule.getReplacementPlate()) : "");
        // Template schedules show their template date in the schedule's format; predefined ones
        // show a fixed label; all others hide the line.
        if(OnTrackManager.getInstance().getSelectedRouteSchedule().getFormat() != null) {
            tvRouteInformation.setVisibility(View.VISIBLE);
            tvRouteInformation.setText(getString(R.string.main_activity_date_information, Convertions.getDateWithFormat(OnTrackManager.getInstance().getSelectedRouteSchedule().getTemplateDate(), OnTrackManager.getInstance().getSelectedRouteSchedule().getFormat())));
        } else if (OnTrackManager.getInstance().getSelectedRouteSchedule().isPredefined()) {
            tvRouteInformation.setVisibility(View.VISIBLE);
            tvRouteInformation.setText(getString(R.string.main_activity_predefined_route));
        } else {
            tvRouteInformation.setVisibility(View.GONE);
        }

        // Emergency handling applies only when the organization does not use the phone as its GPS.
        // In emergency mode, GPS mode 3 starts phone tracking right away, and modes 0 to 2 ask for
        // location settings under request code 3; outside emergency mode the phone's location
        // services are stopped.
        if (!OnTrackManager.getInstance().getSelectedOrganization().isDeviceAsGPS()) {
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                int mode = DeviceManager.getInstance().getGPSMode();
                if(mode == 3) {
                    trackingService.startLocationServices();
                    trackingService.updateNotification(getString(R.string.main_activity_using_device));
                    emergencyModeOn();
                    tvEmergencyModeOn.setVisibility(View.VISIBLE);
                } else if(mode == 0 || mode == 1 || mode == 2) {
                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                        @Override
                        public void onDialogButtonClick(int buttonIndex) {
                            if(buttonIndex == 0) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 3);
                            }
                        }
                    });
                    Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_emergency_mode), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
                }
            } else {
                trackingService.stopLocationServices();
                trackingService.updateNotification(getString(R.string.main_activity_using_gps));
                emergencyModeOff();
                tvEmergencyModeOn.setVisibility(View.GONE);
                vGpsStatus.setVisibility(View.GONE);
            }
        }

        // A schedule that has not started is dimmed at 0.6 alpha and shows the start icon; a
        // started one shows the end icon and, with PE-MA but without PE-MM, the map button.
        if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
            rlDimBackground.setVisibility(View.VISIBLE);
            rlDimBackground.setAlpha(0.6f);
            ivStartFinishRoute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.start_route));
            ivActivateMapMode.setVisibility(View.GONE);
        } else {
            rlDimBackground.setVisibility(View.GONE);
            ivStartFinishRoute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.end_route));
            if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MA") && !OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MM")) {
                ivActivateMapMode.setVisibility(View.VISIBLE);
            }
            // A started schedule that tracks through the phone, either in emergency mode or with
            // the phone as GPS, restarts the 5-second GPS status timer.
            if(OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() || OnTrackManager.getInstance().getSelectedOrganization().isDeviceAsGPS()) {
                if(checkGPSTimer != null) {
                    checkGPSTimer.cancel();
                }
                checkGPSTimer = new Timer();
                vGpsStatus.setVisibility(View.VISIBLE);
                checkGPSTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkGPSStatus();
                    }
                }, 0, 5000);
            }
        }
        tvTitle.setText("");
        lvObjects.setAdapter(new TrackablesAdapter(this, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));
        lvObjects.setDividerHeight(0);
        // An empty list shows a route-without-trackables message, because the list alone would be
        // blank.
        if(OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables().isEmpty()) {
            tvNoObjects.setVisibility(View.VISIBLE);
            tvNoObjects.setText(getString(R.string.main_activity_route_without_trackables));
        }
        // With PE-MRS a running route opens the map right away, once trackables are loaded.
        if(OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MRS") && !OnTrackManager.getInstance().loadingTrackables()) {
            startMapActivity();
        }
    }

    /**
     * Acts on the type of the tapped item, which follows the adapter level: an organization, a
     * route schedule, the all-routes text entry, or a trackable.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if(parent.getAdapter().getItem(position) instanceof Organization) {
            // Selecting an organization stores it and runs setUserInformation, which sets up the
            // menu and shows its routes.
            OnTrackManager.getInstance().setSelectedOrganization((Organization) parent.getAdapter().getItem(position));

            setUserInformation();
        } else if(parent.getAdapter().getItem(position) instanceof RouteSchedule) {
            OnTrackManager.getInstance().setSelectedVehicle(((RouteSchedule) parent.getAdapter().getItem(position)).getVehicle());
            // A vehicle with a pre-operation template sends non-assistant users, outside training
            // mode, to TemplateActivity under request code 1; the schedule is opened in
            // onActivityResult after the template is completed.
            if(OnTrackManager.getInstance().getSelectedVehicle().getTemplate() != null && !OnTrackManager.getInstance().getSelectedOrganization().getRole().equals("assistant") && !OnTrackManager.getInstance().isTrainingModeEnabled()) {
                OnTrackManager.getInstance().setSelectedRouteScheduleForTemplate((RouteSchedule) parent.getAdapter().getItem(position));
                startActivityForResult(new Intent(this, TemplateActivity.class), 1);
            } else {
                // Outdated schedules are fetched again before being shown; fresh ones open at once
                // through setRouteSchedule.
                if(((RouteSchedule) parent.getAdapter().getItem(position)).isOutdated()) {
                    new GetTrackablesTask(this, ((RouteSchedule) parent.getAdapter().getItem(position)), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2",
                            "fk_route_schedule", ((RouteSchedule) parent.getAdapter().getItem(position)).getId(),
                            "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
                } else {
                    setRouteSchedule((RouteSchedule) parent.getAdapter().getItem(position));
                }
            }
        } else if(parent.getAdapter().getItem(position) instanceof String) {
            parent.getAdapter().getItem(position).equals(getString(R.string.main_activity_all_routes));

            // Any String row loads all of the organization's route schedules from the server.
            new GetAllRoutesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "ws/api/web/v1/route-schedule/get-organization-route-schedules",
                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
        } else {
            // Any remaining item is taken to be a trackable; only trackables with caretakers open
            // the caretakers dialog, which reads the selected profile trackable stored just
            // before.
            Trackable trackable = (Trackable) parent.getAdapter().getItem(position);

            if(!trackable.getAllCaretakers().isEmpty()) {
                OnTrackManager.getInstance().setSelectedProfileTrackable(trackable);
                Dialogs.getInstance().showCaretakersDialog(this, trackable.getName(), trackable.needsPermission());
            }
        }
    }

    /**
     * A long press on a trackable whose status is still 0 plays the horn and offers to notify its
     * caretakers of arrival with an EV-RA event.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getAdapter().getItem(position) instanceof Trackable) {
            Trackable trackable = (Trackable) parent.getItemAtPosition(position);

            if(trackable.getStatus() == 0) {
                playSound(R.raw.horn);

                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            // In emergency mode the event carries this phone's IMEI; otherwise it
                            // carries the vehicle's tracking device IMEI.
                            String imei = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ? DeviceManager.getInstance().getImei() : OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                            DateTime utcNow = DateTime.now().withZone(DateTimeZone.UTC);
                            SendEventTask sendEventTask = new SendEventTask(MainActivity.this, "EV-RA", trackable, true);

                            sendEventTask.setParams("ws/api/web/v1/w-s-events/new-event",
                                    "abbreviation", "EV-RA",
                                    "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                    "code", trackable.getId(),
                                    "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                    "id_device", imei,
                                    "date_generated", Convertions.parseDateFormat(utcNow));
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_route_arrived_notify_trackable_caretakers, trackable.getName()), getString(R.string.yes), getString(R.string.no), false);
            }
        }

        // Returning true consumes the long press, so onItemClick is not also fired for the same
        // touch.
        return true;
    }

    /**
     * Request codes: 1 is the pre-operation template, 2 the GPS settings for speed, 3 the GPS
     * settings for an emergency schedule, 4 phone-as-GPS, 5 emergency mode from the menu, 6 the
     * map and 7 the map permissions. The location settings screen returns no useful result, so
     * codes 2 to 7 ignore resultCode and read the GPS mode again, re-prompting under the same code
     * until GPS is on or the user cancels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // After a completed template, isCantDrive decides whether the authorized or the
                // not-authorized message is shown; the schedule opens in both cases.
                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(OnTrackManager.getInstance().getSelectedVehicle().isCantDrive() ? R.string.main_activity_pre_operation_not_authorized : R.string.main_activity_pre_operation_authorized), getString(R.string.accept), false);

                RouteSchedule schedule = OnTrackManager.getInstance().getSelectedRouteScheduleForTemplate();

                if(schedule.isOutdated()) {
                    new GetTrackablesTask(this, schedule, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2",
                            "fk_route_schedule", schedule.getId(),
                            "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
                } else {
                    setRouteSchedule(schedule);
                }
            }

            // The template schedule is cleared whatever the result, so a cancelled template does
            // not leave it set.
            OnTrackManager.getInstance().setSelectedRouteScheduleForTemplate(null);
        } else if(requestCode == 2) {
            int mode = DeviceManager.getInstance().getGPSMode();

            if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 2);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_speed), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
            } else {
                // Once GPS is on, the speed label starts at 0; "#.#" with CEILING formats 0 as
                // "0".
                DecimalFormat df = new DecimalFormat("#.#");
                df.setRoundingMode(RoundingMode.CEILING);
                tvSpeed.setText(getString(R.string.main_activity_speed, df.format(0)));
            }
        } else if(requestCode == 3) {
            int mode = DeviceManager.getInstance().getGPSMode();

            // Mode 3 starts the phone's location services and emergency mode; modes 0 to 2 ask
            // again under code 3; any other mode does nothing.
            if(mode == 3) {
                trackingService.startLocationServices();
                trackingService.updateNotification(getString(R.string.main_activity_using_device));
                emergencyModeOn();
                tvEmergencyModeOn.setVisibility(View.VISIBLE);
            } else if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 3);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_emergency_mode), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
            }
        } else if(requestCode == 4) {
            int mode = DeviceManager.getInstance().getGPSMode();

            if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 4);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptDialogWithEvent(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_device_as_gps), getString(R.string.main_activity_activate_gps), false);
            } else {
                trackingService.startLocationServices();
                trackingService.updateNotification(getString(R.string.main_activity_using_device));
            }
        } else if(requestCode == 5) {
            // Mode 3 continues with the emergency-mode explanation and then the new-vehicle
            // dialog; modes 0 to 2 ask for GPS again under code 5.
            int mode = DeviceManager.getInstance().getGPSMode();

            if(mode == 3) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Dialogs.getInstance().showNewVehicleDialog(MainActivity.this);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.main_activity_emergency_mode_title), getString(R.string.main_activity_emergency_mode_message), getString(R.string.accept), getString(R.string.cancel), true);
            } else if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 5);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_emergency_mode), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
            }
        } else if(requestCode == 6) {
            // Retries the map through startMapActivity, which checks the GPS mode itself and loops
            // back here under code 6 if GPS is still off.
            startMapActivity();
        } else if(requestCode == 7) {
            int mode = DeviceManager.getInstance().getGPSMode();

            if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 7);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_map), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
            } else {
                trackingService.startLocationServices();
                trackingService.updateNotification(getString(R.string.main_activity_using_device));
            }
        }
    }

    /**
     * Walks up the list levels: trackables lead to routes, routes lead to organizations when there
     * is more than one, and the last level leaves the screen only when no route is active. An open
     * side menu is closed instead.
     */
    @Override
    public void onBackPressed() {
        if(!smSideMenu.isMenuShowing()) {
            tvNoObjects.setVisibility(View.INVISIBLE);
            if(lvObjects.getAdapter() instanceof RoutesAdapter) {
                // Leaving the routes level drops the device channel subscription and closes the
                // TCP socket.
                PusherManager.getInstance().unsubscribeFromDeviceChannel();
                TCPConnectionManager.getInstance().closeSocket();
                if(OnTrackManager.getInstance().getOrganizations().size() > 1) {
                    ivHamburger.setVisibility(View.INVISIBLE);
                    llRouteType.setVisibility(View.GONE);
                    smSideMenu.setSlidingEnabled(false);
                    tvTitle.setText(getString(R.string.main_activity_select_organization));
                    // The selected organization is cleared and sliding disabled, so the side menu
                    // cannot open until another organization is chosen.
                    OnTrackManager.getInstance().setSelectedOrganization(null);
                    lvObjects.setAdapter(new OrganizationsAdapter(this, OnTrackManager.getInstance().getOrganizations()));
                } else {
                    // With a single organization the routes level is the top. Active routes block
                    // leaving with a dialog; otherwise the personal channel subscription is
                    // dropped before the activity closes.
                    if(!OnTrackManager.getInstance().hasActiveRoutes()) {
                        PusherManager.getInstance().unsubscribeFromPersonalChannel();
                        super.onBackPressed();
                    } else {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_active_routes), getString(R.string.accept), false);
                    }
                }
            } else if(lvObjects.getAdapter() instanceof TrackablesAdapter) {
                // Leaving the trackables level is refused while they load. Otherwise the route
                // controls are hidden, the GPS timer is cancelled, the selected schedule and
                // vehicle are cleared, and the list returns to valid route schedules with
                // dividers.
                if (!OnTrackManager.getInstance().loadingTrackables()) {
                    ivStartFinishRoute.setVisibility(View.GONE);
                    ivUpdate.setVisibility(View.GONE);
                    vGpsStatus.setVisibility(View.GONE);
                    if(checkGPSTimer != null) {
                        checkGPSTimer.cancel();
                    }
                    ivActivateMapMode.setVisibility(View.GONE);
                    rlFilter.setVisibility(View.GONE);
                    rlDimBackground.setVisibility(View.GONE);
                    tvSpeed.setVisibility(View.INVISIBLE);
                    OnTrackManager.getInstance().setSelectedRouteSchedule(null);
                    OnTrackManager.getInstance().setSelectedVehicle(null);
                    tvTitle.setText("");
                    lvObjects.setAdapter(new RoutesAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getValidRouteSchedules(this)));
                    // Reads the dimension in pixels for the divider height.
                    int dividerHeight = getResources().getDimensionPixelSize(R.dimen.main_activity_lv_objects_divider_height);
                    lvObjects.setDividerHeight(dividerHeight);
                    llInformation.setVisibility(View.GONE);
                    llRouteType.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, R.string.main_activity_trackables_loading, Toast.LENGTH_SHORT).show();
                }
            } else {
                if(!OnTrackManager.getInstance().hasActiveRoutes()) {
                    PusherManager.getInstance().unsubscribeFromPersonalChannel();
                    super.onBackPressed();
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_active_routes), getString(R.string.accept), false);
                }
            }
        } else {
            smSideMenu.toggle(true);
        }
    }

    /**
     * Called from the timer's background thread, so the color change is posted to the UI thread.
     * Green means a location change within the last 20 seconds, red means older.
     */
    public void checkGPSStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Versions before Jelly Bean (API 16) lack setBackground and use the older
                // setBackgroundDrawable.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    vGpsStatus.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, System.currentTimeMillis() - OnTrackManager.getInstance().getLastLocationChangedUpdate() <= 20000 ? R.drawable.drawable_green_circle : R.drawable.drawable_red_circle));
                } else {
                    vGpsStatus.setBackground(ContextCompat.getDrawable(MainActivity.this, System.currentTimeMillis() - OnTrackManager.getInstance().getLastLocationChangedUpdate() <= 20000 ? R.drawable.drawable_green_circle : R.drawable.drawable_red_circle));
                }
            }
        });
    }

    /**
     * Compares the built-in version with the store version part by part as integers. A lower
     * installed version shows the update dialog; an equal or higher one, or no known store
     * version, goes on to setOrganizations. Both strings must have three numeric dot-separated
     * parts.
     */
    public void checkVersion() {
        if(OnTrackManager.getInstance().getCurrentStoreAppVersion() != null) {
            int result = 0;

            String[] currentVersion = "1.11.20".split("\\.");
            String[] storeVersion = OnTrackManager.getInstance().getCurrentStoreAppVersion().split("\\.");

            // Parts are compared as numbers, not as text. For example, 1.11.20 against store
            // 1.12.0 differs at the minor part, 11 < 12, giving -1 and the update dialog; against
            // store 1.11.3, patch 20 >= 3 gives 1 and the flow continues.
            if(Integer.parseInt(currentVersion[0]) == Integer.parseInt(storeVersion[0])) {
                if(Integer.parseInt(currentVersion[1]) == Integer.parseInt(storeVersion[1])) {
                    if(Integer.parseInt(currentVersion[2]) == Integer.parseInt(storeVersion[2])) {
                        result = 0;
                    } else {
                        result = Integer.parseInt(currentVersion[2]) >= Integer.parseInt(storeVersion[2]) ? 1 : -1;
                    }
                } else {
                    result = Integer.parseInt(currentVersion[1]) >= Integer.parseInt(storeVersion[1]) ? 1 : -1;
                }
            } else {
                result = Integer.parseInt(currentVersion[0]) >= Integer.parseInt(storeVersion[0]) ? 1 : -1;
            }

            if(result < 0) {
                Dialogs.getInstance().showUpdateVersionDialog(this);
            } else {
                setOrganizations();
            }
        } else {
            setOrganizations();
        }
    }

    /**
     * Loads the saved route statuses and attendance statuses first, then shows the organization
     * picker for several organizations or auto-selects a single one; with none, the list is left
     * unchanged.
     */
    public void setOrganizations() {
        LastRouteTrackableStatusManager.getInstance().load(this);
        TrackableAssistanceStatusManager.getInstance().load();
        if(OnTrackManager.getInstance().getOrganizations().size() > 1) {
            tvTitle.setText(getString(R.string.main_activity_select_organization));
            lvObjects.setAdapter(new OrganizationsAdapter(this, OnTrackManager.getInstance().getOrganizations()));
        } else if(OnTrackManager.getInstance().getOrganizations().size() == 1) {
            OnTrackManager.getInstance().setSelectedOrganization(OnTrackManager.getInstance().getOrganizations().get(0));
            setUserInformation();
        }
    }

    /**
     * Applies the selected organization. With service it sets up the topics, badge, personal
     * channel, menu header and route list, checks phone-as-GPS and then menu permissions. Without
     * service it offers another organization or logout. The permission-driven menu options, the
     * map GPS check and the daily health check run in both cases.
     */
    public void setUserInformation() {
        if(OnTrackManager.getInstance().getSelectedOrganization().hasService()) {
            // Topic subscriptions are rebuilt for all organizations, not only the selected one.
            setupOrganizationTopics();

            User user = OnTrackManager.getInstance().getSelectedOrganization().getUser();

            if(user.getUnreadAnnouncements() > 0) {
                tvPendingItems.setVisibility(View.VISIBLE);
                if(user.getUnreadAnnouncements() > 9) {
                    tvPendingItems.setText("+9");
                } else {
                    tvPendingItems.setText(String.valueOf(user.getUnreadAnnouncements()));
                }
            } else {
                tvPendingItems.setVisibility(View.GONE);
            }

            // The personal channel is keyed by the user id, and onBackPressed unsubscribes from it
            // when the screen is left.
            PusherManager.getInstance().subscribeToPersonalChannel(user.getId());
            ivHamburger.setVisibility(View.VISIBLE);
            tvTitle.setText("");
            smSideMenu.setSlidingEnabled(true);
            // An empty image URL falls back to the default user picture; any other value goes to
            // ImageLoader.
            if (user.getImageURL().equals("")) {
                civUserImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_user));
            } else {
                ImageLoader.getInstance().displayImage(user.getImageURL(), civUserImage);
            }
            tvUserName.setText(user.getFirstName() + " " + user.getLastName());
            tvUserRole.setText(getString(R.string.driver));
            tvOrganizationName.setText(OnTrackManager.getInstance().getSelectedOrganization().getName());
            tvOrganizationType.setText(OnTrackManager.getInstance().getSelectedOrganization().getStringType(this));
            // Without vehicles the list is left as it was and a no-vehicles message is shown.
            if(OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicles().size() == 0) {
                tvNoObjects.setVisibility(View.VISIBLE);
                tvNoObjects.setText(getString(R.string.main_activity_no_vehicles));
            } else {
                // Only the first vehicle's tracking device is checked; if it has none, a warning
                // is shown and the routes list is not loaded.
                if(OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicles().get(0).getTrackingDevice() != null) {
                    tvTitle.setText("");
                    lvObjects.setAdapter(new RoutesAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getValidRouteSchedules(this)));
                    llRouteType.setVisibility(View.VISIBLE);
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_vehicle_without_tracking_device), getString(R.string.accept), false);
                }
                if(user.getUnreadAnnouncements() > 0) {
                    // Unread announcements trigger a one-time reminder dialog each time an
                    // organization is applied.
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_unread_announcements), getString(R.string.accept), false);
                }

                if(OnTrackManager.getInstance().getSelectedOrganization().isDeviceAsGPS()) {
                    String imei = DeviceManager.getInstance().getImei();
                    // The phone IMEI counts as valid when it has exactly 15 characters and parses
                    // as a number. For example, a 15-digit value passes, while 14 digits or any
                    // letter shows the without-IMEI dialog.
                    if(imei.length() == 15) {
                        boolean valid = true;
                        try {
                            Double.parseDouble(imei);
                        } catch (Exception e) {
                            valid = false;
                        }

                        if(valid) {
                            int mode = DeviceManager.getInstance().getGPSMode();

                            // Modes 0 to 2 ask for location settings under code 4; other modes
                            // start the phone's location services at once.
                            if(mode == 0 || mode == 1 || mode == 2) {
                                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                    @Override
                                    public void onDialogButtonClick(int buttonIndex) {
                                        if(buttonIndex == 0) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, 4);
                                        }
                                    }
                                });
                                Dialogs.getInstance().showAcceptDialogWithEvent(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_device_as_gps), getString(R.string.main_activity_activate_gps), false);
                            } else {
                                trackingService.startLocationServices();
                                trackingService.updateNotification(getString(R.string.main_activity_using_device));
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_device_as_gps_device_without_imei), getString(R.string.accept), false);
                        }
                    } else {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_device_as_gps_device_without_imei), getString(R.string.accept), false);
                    }
                }
            }
        } else {
            // With several organizations, accept returns to the picker through setOrganizations
            // and cancel logs out; with one, the only button logs out.
            if(OnTrackManager.getInstance().getOrganizations().size() > 1) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            setOrganizations();
                        } else {
                            new LogoutTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    "ws/api/web/v1/w-s-authentication/logout",
                                    "token", OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN"));
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_organization_without_service,
                        OnTrackManager.getInstance().getSelectedOrganization().getName()), getString(R.string.main_activity_select_organization), getString(R.string.menu_log_out), false);
            } else {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        new LogoutTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "ws/api/web/v1/w-s-authentication/logout",
                                "token", OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN"));
                    }
                });
                Dialogs.getInstance().showAcceptDialogWithEvent(this, getString(R.string.ontrack_says), getString(R.string.main_activity_organization_without_service,
                        OnTrackManager.getInstance().getSelectedOrganization().getName()), getString(R.string.menu_log_out), false);
            }
        }

        // Each permission code adds or removes one numbered top-menu option: PE-RE option 2, PE-EV
        // 3, PE-DN 7, PE-WA 0, PE-ML 6, PE-MA 4, PE-EP 8 and PE-SR 10. hasMenuOption guards each
        // add, so switching organizations never adds the same option twice.
        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-RE")) {
            OnTrackManager.getInstance().removeMenuOption(2);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(2)) {
                OnTrackManager.getInstance().addMenuOption(2);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-EV")) {
            OnTrackManager.getInstance().removeMenuOption(3);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(3)) {
                OnTrackManager.getInstance().addMenuOption(3);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-DN")) {
            OnTrackManager.getInstance().removeMenuOption(7);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(7)) {
                OnTrackManager.getInstance().addMenuOption(7);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-WA")) {
            OnTrackManager.getInstance().removeMenuOption(0);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(0)) {
                OnTrackManager.getInstance().addMenuOption(0);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-ML")) {
            OnTrackManager.getInstance().removeMenuOption(6);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(6)) {
                OnTrackManager.getInstance().addMenuOption(6);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MA")) {
            OnTrackManager.getInstance().removeMenuOption(4);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(4)) {
                OnTrackManager.getInstance().addMenuOption(4);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-EP")) {
            OnTrackManager.getInstance().removeMenuOption(8);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(8)) {
                OnTrackManager.getInstance().addMenuOption(8);
            }
        }

        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-SR")) {
            OnTrackManager.getInstance().removeMenuOption(10);
        } else {
            if(!OnTrackManager.getInstance().hasMenuOption(10)) {
                OnTrackManager.getInstance().addMenuOption(10);
            }
        }

        // Unless the organization has PE-MM without PE-MRS, GPS must be on: modes 0 to 2 prompt
        // under request code 7, and other modes start the phone's location services.
        if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MM") || OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MRS")) {
            int mode = DeviceManager.getInstance().getGPSMode();

            if(mode == 0 || mode == 1 || mode == 2) {
                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                    @Override
                    public void onDialogButtonClick(int buttonIndex) {
                        if(buttonIndex == 0) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 7);
                        }
                    }
                });
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_map), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
            } else {
                trackingService.startLocationServices();
                trackingService.updateNotification(getString(R.string.main_activity_using_device));
            }
        }

        // Runs last, after the menu is set, so the health dialogs appear on top of any dialog
        // shown above.
        checkDailyHealthAndShow();
    }

    /**
     * Applies a confirmed start locally. It clears the route's saved attendance statuses, sets
     * schedule status 1, shows the running controls, starts the GPS timer when the phone tracks,
     * and records the start as a saved status or, in training mode, as a local event. The schedule
     * id must parse as an int.
     */
    public void routeStarted(String... extras) {
        TrackableAssistanceStatusManager.getInstance().removeAllTrackableAssistanceStatusesOfRoute(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()));
        OnTrackManager.getInstance().getSelectedRouteSchedule().setStatus(1);

        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            // Estimates are generated only for real routes, not in training mode.
            FirebaseFirestoreManager.getInstance().generateEstimates();
        }

        if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MA") && !OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MM")) {
            ivActivateMapMode.setVisibility(View.VISIBLE);
        }
        ivStartFinishRoute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.end_route));
        rlDimBackground.setVisibility(View.GONE);
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
            tvEmergencyModeOn.setVisibility(View.VISIBLE);
        } else {
            tvEmergencyModeOn.setVisibility(View.GONE);
        }
        if(OnTrackManager.getInstance().getSelectedOrganization().isDeviceAsGPS() || OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
            // The timer reference is replaced without cancelling an earlier one; the check decides
            // whether the GPS dot is needed at all.
            checkGPSTimer = new Timer();
            vGpsStatus.setVisibility(View.VISIBLE);
            checkGPSTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkGPSStatus();
                }
            }, 0, 5000);
        }
        // PE-MRS opens the map as soon as the route starts, unless trackables are still loading.
        if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MRS") && !OnTrackManager.getInstance().loadingTrackables()) {
            startMapActivity();
        }
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), null, 1, extras);
        } else {
            // Training mode keeps events in the schedule's incident list, using the image of the
            // user's notification with the same abbreviation, instead of saving statuses.
            Event event = new Event("EV-RS", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-RS").getImageURL(), null, null);
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
    }

    /**
     * Applies a confirmed finish: schedule status 2, dimmed list, start icon back, emergency label
     * and GPS timer stopped. Type 0 routes with PE-ML and attendance then open the attendance
     * dialog.
     */
    public void routeEnded(String... extras) {
        OnTrackManager.getInstance().getSelectedRouteSchedule().setStatus(2);
        ivActivateMapMode.setVisibility(View.GONE);
        rlDimBackground.setVisibility(View.VISIBLE);
        rlDimBackground.setAlpha(0.6f);
        ivStartFinishRoute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.start_route));
        tvEmergencyModeOn.setVisibility(View.GONE);
        if(checkGPSTimer != null) {
            checkGPSTimer.cancel();
        }
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 && OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-ML") && OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().hasAttendance()) {
            Dialogs.getInstance().showTrackablesAssistanceDialog(this);
        }
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            // Status 2 recorded for the whole route, with a null trackable id, matching the 1
            // saved in routeStarted.
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), null, 2, extras);
        } else {
            Event event = new Event("EV-RF", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-RF").getImageURL(), null, null);
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
    }

    /**
     * Records a pickup: outside training mode it saves status 1 for the trackable and, for the
     * first mark at a stop, the stop hour; in training mode it adds an EV-TP incident. The
     * trackable is then set to status 1 and the list refreshed, which requires the trackables
     * adapter to be showing.
     */
    public void trackablePickedUp(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            // Stop number 1000 never records a stop hour; other stops record one only for the
            // first trackable marked there.
            if(trackable.getStopNumber() != 1000 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackable.getStopNumber())) {
                FirebaseFirestoreManager.getInstance().addStopHour(trackable.getStopNumber(), trackable.getStopLatitude(), trackable.getStopLongitude(), Convertions.parseDateFormat(DateTime.now()));
            }
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 1, extras);
        } else {
            Event event = new Event("EV-TP", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TP").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
        // The status and the loading flag change after the save, so the refreshed row shows the
        // result instead of a spinner.
        trackable.setStatus(1);
        trackable.setLoading(false);
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Bulk version for trackables marked together. Only the first element's stop is checked for
     * the stop hour, so the list must be non-empty, and this method saves no per-trackable status
     * and no training event.
     */
    public void trackablesPickedUp(ArrayList<Trackable> trackables) {
        if(trackables.get(0).getStopNumber() != 1000 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackables.get(0).getStopNumber())) {
            FirebaseFirestoreManager.getInstance().addStopHour(trackables.get(0).getStopNumber(), trackables.get(0).getStopLatitude(), trackables.get(0).getStopLongitude(), Convertions.parseDateFormat(DateTime.now()));
        }

        for(Trackable trackable : trackables) {
            trackable.setStatus(1);
            trackable.setLoading(false);
        }

        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Same flow as trackablePickedUp with saved status 2, training event EV-TD and trackable
     * status 2.
     */
    public void trackableDelivered(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            if(trackable.getStopNumber() != 1000 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackable.getStopNumber())) {
                FirebaseFirestoreManager.getInstance().addStopHour(trackable.getStopNumber(), trackable.getStopLatitude(), trackable.getStopLongitude(), Convertions.parseDateFormat(DateTime.now()));
            }

            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 2, extras);
        } else {
            Event event = new Event("EV-TD", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TD").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
        trackable.setStatus(2);
        trackable.setLoading(false);
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    public void trackablesDelivered(ArrayList<Trackable> trackables) {
        if(trackables.get(0).getStopNumber() != 1000 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackables.get(0).getStopNumber())) {
            FirebaseFirestoreManager.getInstance().addStopHour(trackables.get(0).getStopNumber(), trackables.get(0).getStopLatitude(), trackables.get(0).getStopLongitude(), Convertions.parseDateFormat(DateTime.now()));
        }

        for (Trackable trackable : trackables) {
            trackable.setStatus(2);
            trackable.setLoading(false);
        }

        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Not-picked-up uses saved status 3, EV-TNP and trackable status 3; trackableNotDelivered
     * below uses 4, EV-TND and 4.
     */
    public void trackableNotPickedUp(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            if(trackable.getStopNumber() != 1000 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackable.getStopNumber())) {
                FirebaseFirestoreManager.getInstance().addStopHour(trackable.getStopNumber(), trackable.getStopLatitude(), trackable.getStopLongitude(), Convertions.parseDateFormat(DateTime.now()));
            }

            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 3, extras);
        } else {
            Event event = new Event("EV-TNP", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TNP").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
        trackable.setStatus(3);
        trackable.setLoading(false);
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    public void trackableNotDelivered(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            if(trackable.getStopNumber() != 1000 && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasPreviousTrackableMarkedAtStop(trackable.getStopNumber())) {
                FirebaseFirestoreManager.getInstance().addStopHour(trackable.getStopNumber(), trackable.getStopLatitude(), trackable.getStopLongitude(), Convertions.parseDateFormat(DateTime.now()));
            }

            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 4, extras);
        } else {
            Event event = new Event("EV-TND", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TND").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
        trackable.setStatus(4);
        trackable.setLoading(false);
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Not-in-vehicle saves status 5 or adds EV-TNV but leaves the trackable's own status
     * unchanged; only the list is refreshed.
     */
    public void trackableNotInVehicle(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 5, extras);
        } else {
            Event event = new Event("EV-TNV", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TNV").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * In-vehicle saves status 7 or adds EV-TIV, and like trackableNotInVehicle it does not change
     * the trackable's status.
     */
    public void trackableInVehicle(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 7, extras);
        } else {
            Event event = new Event("EV-TIV", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TIV").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }

        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The morning variant saves status 6 or adds EV-TLV, again leaving the trackable's status as
     * it was.
     */
    public void trackableNotInVehicleMorning(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), 6, extras);
        } else {
            Event event = new Event("EV-TLV", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-TLV").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }

        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    public void trackableEventCanceled(Trackable trackable, String... extras) {
        if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
            // Cancelling saves status 0 for the trackable, or 1 when its current status is 6.
            LastRouteTrackableStatusManager.getInstance().saveLastTrackableStatus(Integer.parseInt(OnTrackManager.getInstance().getSelectedRouteSchedule().getId()), trackable.getId(), trackable.getStatus() != 6 ? 0 : 1, extras);
        } else {
            Event event = new Event("EV-EC", DateTime.now(), 0, 0, OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation("EV-EC").getImageURL(), trackable.getId(), trackable.getName());
            OnTrackManager.getInstance().getSelectedRouteSchedule().getIncidents().add(event);
        }
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Clears the spinner after a failed or finished request without changing the status.
     */
    public void stopLoadingTrackable(Trackable trackable) {
        trackable.setLoading(false);
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    public void stopLoadingTrackables(ArrayList<Trackable> trackables) {
        for(Trackable t : trackables) {
            t.setLoading(false);
        }

        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    public void refreshTrackablesList() {
        ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Rebuilds the trackables list from the selected schedule, pushes the list to an open
     * attendance dialog, and sets the dim layer and start/finish icon from the schedule's status,
     * where 1 counts as running.
     */
    public void refreshRouteScheduleInfo() {
        RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();

        if(routeSchedule != null) {
            lvObjects.setAdapter(new TrackablesAdapter(this, routeSchedule.getTrackables()));
        }

        // The attendance dialog, when open, gets the new list so it does not keep showing old
        // statuses.
        if(getTrackablesAssistanceDialogFragment() != null) {
            getTrackablesAssistanceDialogFragment().updateTrackables(routeSchedule.getTrackables());
        }

        rlDimBackground.setVisibility(routeSchedule.getStatus() == 1 ? View.GONE : View.VISIBLE);
        ivStartFinishRoute.setImageDrawable(ContextCompat.getDrawable(this, routeSchedule.getStatus() == 1 ? R.drawable.end_route : R.drawable.start_route));
    }

    public void showReloadButton() {
        tvReload.setVisibility(View.VISIBLE);
    }

    public void hideReloadButton() {
        tvReload.setVisibility(View.INVISIBLE);
    }

    //Services

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called only when the service's process dies unexpectedly; a normal unbind in onStop
        // clears serviceBound itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is TrackingService's own OnTrackBinder, which works only because the
            // service runs in this process.
            TrackingService.OnTrackBinder onTrackBinder = (TrackingService.OnTrackBinder) service;
            trackingService = onTrackBinder.getService();

            serviceBound = true;
        }
    };

    /**
     * Starts phone-based tracking: shows the emergency label for a running route, then, once the
     * service is bound, starts location services, switches the notification text, starts
     * DeviceManager's services and turns on location updates.
     */
    public void startTrackingService() {
        if(OnTrackManager.getInstance().getSelectedRouteSchedule().isRunning()) {
            tvEmergencyModeOn.setVisibility(View.VISIBLE);
        }

        if(trackingService != null) {
            trackingService.startLocationServices();
            trackingService.updateNotification(getString(R.string.main_activity_using_device));
            DeviceManager.getInstance().startServices();
            trackingService.activateLocationUpdates();
        }
    }

    /**
     * Reverses startTrackingService on the service side and leaves DeviceManager's services
     * running.
     */
    public void stopTrackingService() {
        if(trackingService != null) {
            trackingService.stopLocationServices();
            trackingService.updateNotification(getString(R.string.main_activity_using_gps));
            trackingService.disableLocationUpdates();
        }
    }

    /**
     * Shows a notification in the top bar for 5 seconds with a sound and a vibration. If the bar
     * is already visible, the notification is queued and shown after the current one hides.
     */
    public void showNotification(final ShowableNotification notification) {
        if(rlNotificationBar.getVisibility() == View.GONE) {
            playSound(R.raw.new_notification);
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            rlNotificationBar.setVisibility(View.VISIBLE);

            if(notification.getNotification() != null) {
                String abbreviation = notification.getNotification().getAbbreviation();

                // Bar color by abbreviation: route and trackable progress is blue, negative
                // outcomes and AL alerts are red, CH-M and FA-AFI are green, RE reports and AN-GA
                // are orange. Any other abbreviation keeps the previous color.
                if(abbreviation.equals("EV-RS") || abbreviation.equals("EV-RF") || abbreviation.equals("EV-TP") || abbreviation.equals("EV-TD")) {
                    rlNotificationBar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_notification));
                } else if(abbreviation.equals("EV-TNP") || abbreviation.equals("EV-TND") || abbreviation.equals("EV-TNV") || abbreviation.equals("FA-AFO") || abbreviation.startsWith("AL")) {
                    rlNotificationBar.setBackgroundColor(ContextCompat.getColor(this, R.color.red_notification));
                } else if(abbreviation.equals("CH-M") || abbreviation.equals("FA-AFI")) {
                    rlNotificationBar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_notification));
                } else if(abbreviation.startsWith("RE") || abbreviation.equals("AN-GA")) {
                    rlNotificationBar.setBackgroundColor(ContextCompat.getColor(this, R.color.orange_notification));
                }

                // An empty image URL shows the default organization picture.
                if (notification.getNotification().getImageURL().equals("")) {
                    civNotificationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_organization));
                } else {
                    ImageLoader.getInstance().displayImage(notification.getNotification().getImageURL(), civNotificationImage);
                }
            }

            tvNotificationTitle.setText(notification.getTitle());
            tvNotificationMessage.setText(notification.getMessage());

            // The Handler is created on the UI thread, so hiding the bar and pulling the next
            // queued item both run there after 5000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rlNotificationBar.setVisibility(View.GONE);
                    checkPendingNotifications();
                }
            }, 5000);
        } else {
            // The bar is busy, so the notification waits in arrival order.
            pendingNotifications.add(notification);
        }
    }

    /**
     * Shows the oldest queued notification 200 ms after the bar hides; showNotification then
     * schedules the next pull, so the queue drains one item per cycle.
     */
    private void checkPendingNotifications() {
        if(!pendingNotifications.isEmpty()) {
            final ShowableNotification notification = pendingNotifications.get(0);
            pendingNotifications.remove(0);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(notification);
                }
            }, 200);
        }
    }

    /**
     * Plays a raw sound resource; each call gets its own player, which releases itself when
     * playback completes.
     */
    private void playSound(int resId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, resId);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    /**
     * Rebuilds the routes list from the selected organization's valid route schedules.
     */
    public void updateRouteSchedules() {
        lvObjects.setAdapter(new RoutesAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getValidRouteSchedules(this)));
    }

    /**
     * Handles the top menu options by their numeric type. Options other than 1 and 9 need the
     * trackables level and otherwise show the select-a-route message, and several also require the
     * route to be started, not ended, of a given type, or with attendance.
     */
    public void menuOptionSelected(MenuOption menuOption) {
        switch (menuOption.getType()) {
            case 0:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    try {
                        // Option 0 requests the last point of the tracking device and hands it to
                        // OpenWazeTask; a JSONException while building the request shows a JSON
                        // error dialog.
                        new OpenWazeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "ws/api/web/v1/w-s-location/last-points",
                                "devices", JSONManager.getTrackingDeviceId(),
                                "quantity", String.valueOf(1));
                    } catch (JSONException e) {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ws_json_error_title), getString(R.string.ws_json_error_message), getString(R.string.accept), false);
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 1:
                startActivity(new Intent(this, CommonProblemsActivity.class));
                break;
            case 2:
                // With isShowC19, option 2 lets the user choose classic or health reports;
                // otherwise it opens the classic reports directly.
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    if(OnTrackManager.getInstance().getSelectedOrganization().isShowC19()) {
                        final CharSequence [] items = {getString(R.string.main_activity_report_classic_mode), getString(R.string.main_activity_report_covid_mode), getString(R.string.cancel) };

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.main_activity_report_title));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The choice is made by comparing the tapped item's text with the
                                // same string resources used to build the list.
                                if (items[item].equals(getString(R.string.main_activity_report_classic_mode))) {
                                    Intent intent = new Intent(MainActivity.this, ReportsActivity.class);
                                    startActivity(intent);
                                } else if (items[item].equals(getString(R.string.main_activity_report_covid_mode))) {
                                    Intent intent = new Intent(MainActivity.this, HealthReportActivity.class);
                                    startActivity(intent);
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        startActivity(new Intent(this, ReportsActivity.class));
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 3:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    startActivity(new Intent(this, IncidentsActivity.class));
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 4:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    // Option 4 opens the map only for a route that has started and not ended, and
                    // only when trackables are not loading.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                        if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                            if (!OnTrackManager.getInstance().loadingTrackables()) {
                                startMapActivity();
                            } else {
                                Toast.makeText(this, R.string.main_activity_trackables_loading, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_ended), getString(R.string.accept), false);
                        }
                    } else {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_must_start), getString(R.string.accept), false);
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 5:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    // Option 5 opens attendance on type 1 routes that have started, and option 6
                    // on type 0 routes that have ended, both only when the route has attendance.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1) {
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().hasAttendance()) {
                                Dialogs.getInstance().showTrackablesAssistanceDialog(this);
                            } else {
                                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_no_attendance), getString(R.string.accept), false);
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_must_start), getString(R.string.accept), false);
                        }
                    } else {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_only_delivery), getString(R.string.accept), false);
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 6:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().hasAttendance()) {
                                Dialogs.getInstance().showTrackablesAssistanceDialog(this);
                            } else {
                                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_no_attendance), getString(R.string.accept), false);
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_must_end), getString(R.string.accept), false);
                        }
                    } else {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_only_pick_up), getString(R.string.accept), false);
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 7:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    // Option 7 switches emergency mode. Entering it needs a valid 15-digit phone
                    // IMEI and then, depending on the GPS mode, the new-vehicle dialog (mode 3) or
                    // the location settings under code 5 (modes 0 to 2). Leaving it is allowed
                    // only before the route starts.
                    if (!OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                        String imei = DeviceManager.getInstance().getImei();

                        if(imei.length() == 15) {
                            boolean valid = true;
                            try {
                                Double.parseDouble(imei);
                            } catch (Exception e) {
                                valid = false;
                            }

                            if(valid) {
                                int mode = DeviceManager.getInstance().getGPSMode();

                                if(mode == 3) {
                                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                        @Override
                                        public void onDialogButtonClick(int buttonIndex) {
                                            if(buttonIndex == 0) {
                                                Dialogs.getInstance().showNewVehicleDialog(MainActivity.this);
                                            }
                                        }
                                    });
                                    Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.main_activity_emergency_mode_title), getString(R.string.main_activity_emergency_mode_message), getString(R.string.accept), getString(R.string.cancel), true);
                                } else if(mode == 0 || mode == 1 || mode == 2) {
                                    Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                        @Override
                                        public void onDialogButtonClick(int buttonIndex) {
                                            if(buttonIndex == 0) {
                                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivityForResult(intent, 5);
                                            }
                                        }
                                    });
                                    Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_emergency_mode), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
                                }
                            } else {
                                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_emergency_mode_device_without_imei), getString(R.string.accept), false);
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_emergency_mode_device_without_imei), getString(R.string.accept), false);
                        }
                    } else {
                        if(!OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                            // Turning emergency mode off here only clears the schedule flags;
                            // nothing was started yet, so no tracking has to be stopped.
                            OnTrackManager.getInstance().getSelectedRouteSchedule().setInEmergencyMode(false);
                            OnTrackManager.getInstance().getSelectedRouteSchedule().setNewVehiclePlate(null);
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_disable_emergency_mode_route_running), getString(R.string.accept), false);
                        }
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 8:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    // Option 8 opens the extra passengers screen for type 0 routes only while they
                    // run; other route types open it without that check.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                            if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                                startActivity(new Intent(this, ExtraPassengersActivity.class));
                            } else {
                                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_ended), getString(R.string.accept), false);
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_must_start), getString(R.string.accept), false);
                        }
                    } else {
                        startActivity(new Intent(this, ExtraPassengersActivity.class));
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 9:
                // stopForeground(true) removes the tracking service's foreground notification
                // before the announcements screen opens; trackingService must be bound.
                trackingService.stopForeground(true);
                startActivity(new Intent(this, AnnouncementsActivity.class));
                break;
            case 10:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    Dialogs.getInstance().showStreetReportsDialog(this);
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 11:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    if(OnTrackManager.getInstance().getSelectedRouteSchedule().getFirstBusStop() != null) {
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                            if (!OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                                Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                    @Override
                                    public void onDialogButtonClick(int buttonIndex) {
                                        if (buttonIndex == 0) {
                                            try {
                                                // Option 11 builds a navigation URL from the first
                                                // bus stop's latitude and longitude; if no activity
                                                // handles the navigation URL, a store link for the
                                                // navigation app opens instead.
                                                String url = "waze://?ll=" + OnTrackManager.getInstance().getSelectedRouteSchedule().getFirstBusStop().getLatitude() + "," + OnTrackManager.getInstance().getSelectedRouteSchedule().getFirstBusStop().getLongitude();
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException ex) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                });
                                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_first_stop_waze_message), getString(R.string.accept), getString(R.string.cancel), false);
                            } else {
                                Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_ended), getString(R.string.accept), false);
                            }
                        } else {
                            Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_route_must_start), getString(R.string.accept), false);
                        }
                    } else {
                        Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_no_stops), getString(R.string.accept), false);
                    }
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
            case 12:
                if (lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    startActivity(new Intent(this, ScannerActivity.class));
                } else {
                    Dialogs.getInstance().showAcceptDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_top_menu_select_route), getString(R.string.accept), false);
                }
                break;
        }
    }

    /**
     * Lets other classes see which list level is showing.
     */
    public ListAdapter getAdapter() {
        return lvObjects.getAdapter();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Applies the filter text to the trackables adapter; the filter box is shown only with the
        // trackables level, where the cast holds.
        if(lvObjects != null && lvObjects.getAdapter() != null && ((TrackablesAdapter) lvObjects.getAdapter()).getFilter() != null) {
            ((TrackablesAdapter) lvObjects.getAdapter()).getFilter().filter(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void animate() {
        if(Build.VERSION.SDK_INT >= 16) {
            // The dot scales up by 0.6 over 500 ms, then back down by 0.6 over 500 ms, and the end
            // action calls animate again, so the pulse repeats for as long as the activity exists.
            // The relative scaleXBy and scaleYBy keep each cycle back at the original size.
            vGpsStatus.animate().scaleXBy(.6f).scaleYBy(.6f).withEndAction(() -> vGpsStatus.animate().
                    scaleXBy(-0.6f).scaleYBy(-0.6f).setDuration(500).withEndAction(() -> animate())).setDuration(500);
        }
    }

    @Override
    public void updateSpeed(final double speed) {
        // "#.#" with CEILING keeps at most one decimal and rounds up. For example, 12.31 shows as
        // 12.4 and 12.0 as 12. The labels are updated on the UI thread because speed updates can
        // come from other threads.
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSpeed.setText(getString(R.string.main_activity_speed, df.format(speed)));
                tvRlSpeed.setText(getString(R.string.main_activity_speed, df.format(speed)));
            }
        });
    }

    /**
     * Opens the map when GPS allows. Modes 0 to 2 ask for location settings under code 6, which
     * calls back here. Other modes start the phone's location services and then open MapActivity
     * unless trackables are loading.
     */
    @Override
    public void startMapActivity() {
        int mode = DeviceManager.getInstance().getGPSMode();

        if(mode == 0 || mode == 1 || mode == 2) {
            Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                @Override
                public void onDialogButtonClick(int buttonIndex) {
                    if(buttonIndex == 0) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 6);
                    }
                }
            });
            Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_gps_map), getString(R.string.main_activity_activate_gps), getString(R.string.cancel), false);
        } else {
            trackingService.startLocationServices();
            trackingService.updateNotification(getString(R.string.main_activity_using_device));

            if(!OnTrackManager.getInstance().loadingTrackables()) {
                startActivity(new Intent(this, MapActivity.class));
            }
        }
    }

    @Override
    public void showNotificationMessage(final ShowableNotification notification) {
        // Notifications can arrive off the UI thread, so showing them is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotification(notification);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds only when bound, since unbinding an unbound connection throws. The flag is
        // cleared here because onServiceDisconnected is not called for a normal unbind.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Works only at the routes level. It highlights the chosen tab, stores route type 0 for AM or
     * 1 for PM, and then rebuilds the routes list after the type is stored.
     */
    public void routeTypeSelected(boolean am) {
        if(lvObjects != null && lvObjects.getAdapter() instanceof RoutesAdapter) {
            tvAm.setBackgroundColor(ContextCompat.getColor(this, am ? R.color.blue_light_logo : R.color.gray_light_text));
            tvPm.setBackgroundColor(ContextCompat.getColor(this, am ? R.color.gray_light_text : R.color.blue_light_logo));
            OnTrackManager.getInstance().setSelectedRouteType(am ? 0 : 1);
            lvObjects.setAdapter(new RoutesAdapter(this, OnTrackManager.getInstance().getSelectedOrganization().getUser().getValidRouteSchedules(this)));
        }
    }

    /**
     * True when any trackable of the selected schedule is preparing or loading; false when no
     * schedule is selected.
     */
    public boolean loading() {
        RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();

        if(routeSchedule != null) {
            for(Trackable trackable : routeSchedule.getTrackables()) {
                if(trackable.isPreparing() || trackable.isLoading()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Offers emergency mode; accepting opens the new-vehicle dialog, the same entry used by menu
     * option 7.
     */
    public void suggestEmergencyMode() {
        Dialogs.getInstance().setListener(buttonIndex -> {
            if(buttonIndex == 0) {
                Dialogs.getInstance().showNewVehicleDialog(this);
            }
        });
        Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.main_activity_emergency_mode_suggestion), getString(R.string.accept), getString(R.string.cancel), false);
    }

    /**
     * Returns the first attendance dialog fragment among those added to the support fragment
     * manager, or null when none is open.
     */
    private TrackablesAssistanceDialogFragment getTrackablesAssistanceDialogFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if(fragments != null) {
            for(Fragment fragment : fragments) {
                if(fragment instanceof TrackablesAssistanceDialogFragment) {
                    return (TrackablesAssistanceDialogFragment) fragment;
                }
            }
        }

        return null;
    }

    @Override
    public void healthFormFilled(String trackableCode, int risk) {
        // Refreshes the trackables list when a health form is filled, posted to the UI thread, so
        // the row reflects the new state.
        if(getAdapter() instanceof TrackablesAdapter) {
            runOnUiThread(() -> ((TrackablesAdapter) getAdapter()).notifyDataSetChanged());
        }
    }

    @Override
    public void onNewEvent(int routeScheduleId, String trackableCode, int status) {
        System.out.println("YAY on new event");
        Trackable trackable;

        RouteSchedule selectedRouteSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();

        // Applies a status pushed from elsewhere only when it belongs to the selected schedule
        // (ids compared as strings) and the code matches one of its trackables. The status is set
        // and the trackable is marked as not manual.
        if(selectedRouteSchedule != null && selectedRouteSchedule.getId().equals(String.valueOf(routeScheduleId)) && (trackable = selectedRouteSchedule.getTrackableByCode(trackableCode)) != null) {
            trackable.setStatus(status);
            trackable.setManual(false);

            runOnUiThread(() -> {
                if(lvObjects.getAdapter() instanceof TrackablesAdapter) {
                    ((TrackablesAdapter) lvObjects.getAdapter()).notifyDataSetChanged();

                    // Status 1 shows the picked-up message and any other status the delivered
                    // message, both with the trackable's name.
                    String message = status == 1 ?
                            getString(R.string.main_activity_temperature_picked_up, trackable.getName()) :
                            getString(R.string.main_activity_temperature_delivered, trackable.getName());
                    // Duration 0 is Snackbar.LENGTH_LONG; the text view allows up to 5 lines so
                    // long names are not cut.
                    Snackbar snackbar = Snackbar.make(rlMainLayout, message, 0);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);

                    textView.setMaxLines(5);
                    snackbar.show();
                }
            });
        }
    }

    /**
     * Keeps FCM topic subscriptions in step with the organizations. Topics saved last time are
     * unsubscribed, every current organization's "<id>-assistant" topic is subscribed, and the new
     * list is saved joined by "&".
     */
    private void setupOrganizationTopics() {
        String organizationTopics = OnTrackManager.getInstance().getSharedPreference("ORGANIZATION_TOPICS");

        if(organizationTopics != null && !organizationTopics.isEmpty()) {
            // Stored topics are separated by "&", the same separator written below.
            String [] topics = organizationTopics.split("&");

            for(String topic : topics) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        }

        organizationTopics = "";

        for(Organization organization : OnTrackManager.getInstance().getOrganizations()) {
            FirebaseMessaging.getInstance().subscribeToTopic(organization.getId() + "-assistant");

            // For example, organizations 12 and 40 build "12-assistant&40-assistant&", and the
            // last "&" is removed before saving.
            organizationTopics += organization.getId() + "-assistant&";
        }

        // With no organizations nothing is saved, so the earlier preference value stays stored.
        if(!organizationTopics.isEmpty()) {
            organizationTopics = organizationTopics.substring(0, organizationTopics.length() - 1);

            OnTrackManager.getInstance().setSharedPreference("ORGANIZATION_TOPICS", organizationTopics);
        }
    }
}
