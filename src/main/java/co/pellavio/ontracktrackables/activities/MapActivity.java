/*
 * Shows the selected route schedule on a map. It draws the stops and a route line, moves a vehicle
 * marker as location updates arrive, and shows and speaks an alert when the vehicle comes within
 * 30 metres of a stop that still has pending passengers. It can also place street report markers
 * whose images are loaded on worker threads. Shared state lives in the OnTrackManager singleton:
 * the selected schedule, map stops, tracked points and the focus flag. The setup order is
 * onCreate, then loadActivity, which calls getMapAsync. onMapReady then stores googleMap and
 * registers onMapLoaded, which either requests stop information or draws data that is already
 * loaded. When told to mark remaining passengers, onResume sends automatic events for them or, in
 * training mode, marks them locally.
 */
package co.pellavio.ontracktrackables.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Incident;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.StreetReport;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.fragments.SelectDateTimeDialogFragment;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetDirectionsTask;
import co.pellavio.ontracktrackables.tasks.GetStopsInformationTask;
import co.pellavio.ontracktrackables.tasks.GetStreetReportsTask;
import co.pellavio.ontracktrackables.tasks.SendMultipleEventsTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Handles the map ready and map loaded callbacks, clicks on every tagged view, and marker clicks,
 * and overrides the location, speed and stop callbacks declared by BaseActivity. Most methods read
 * and write OnTrackManager state directly instead of holding their own copies.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Stays null until onMapReady runs. locationChanged checks for null, but getStops, setStops,
     * focus and the drawing methods assume the map is already set.
     */
    private GoogleMap googleMap;
    private MapView mvMap;
    /**
     * Vehicle marker. It is created on the first location update or focus change and only moved
     * after that.
     */
    private Marker marker;
    private TextView tvRouteName;
    private TextView tvRemainingPassengersTitle;
    private TextView tvRemainingPassengers;
    private ImageView ivFocus;
    private RelativeLayout mainLayout;
    private RelativeLayout rlSpeed;
    /**
     * Filled in onResume with the available, undefined trackables at the current stop.
     * checkMultiEvent consumes it and clears it.
     */
    private ArrayList<Trackable> trackables;
    /**
     * Last position delivered to locationChanged. focus() re-centres on it before falling back to
     * the manager's location.
     */
    private LatLng lastLatLng;
    private LinearLayout llStopProximity;
    private TextView tvStop;
    private TextView tvStopPassengers;
    private TextView tvSpeed;
    private TextView tvRlSpeed;
    private TextToSpeech textToSpeech;
    /**
     * Views set up in loadActivity carry these strings as tags, and onClick compares against them,
     * so each value must stay distinct.
     */
    private static final String STREET_REPORTS = "STREET_REPORTS";
    private static final String CREATE_STREET_REPORT = "CREATE_STREET_REPORT";
    private static final String MISSING_STOP = "MISSING_STOP";
    private static final String BACK = "BACK";
    private static final String FOCUS = "FOCUS";
    private static final String SELECT_DATE = "SELECT_DATE";
    private static final String SPEED = "SPEED";
    private static final String SPEED_VIEW = "SPEED_VIEW";
    private static final String LATER = "LATER";
    private static final String SEE_LIST = "SEE_LIST";
    /**
     * Street report markers added on the UI thread by MapThread. paintStreetReports removes them
     * before drawing a new batch.
     */
    private ArrayList<Marker> streetReportsMarkers;
    /**
     * Bitmap cache keyed by image URL, shared by every MapThread. Access is guarded by the
     * MapActivity.this monitor, which is used both by the synchronized block in MapThread and by
     * the synchronized hasBitmap.
     */
    private TreeMap<String, Bitmap> map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Initialises the maps library before any BitmapDescriptorFactory or marker work.
        MapsInitializer.initialize(getApplicationContext());
        // Loads the icons before any marker needs a stop or vehicle icon.
        OnTrackManager.getInstance().loadIcons(this);
        loadActionBar();
        // Must come after setContentView, because it looks up the views and passes
        // savedInstanceState to the MapView.
        loadActivity(savedInstanceState);
        // Text to speech starts asynchronously. The language is set in onInit whatever status it
        // reports, and the engine is used later for stop proximity announcements.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                textToSpeech.setLanguage(Locale.getDefault());
            }
        });
        // Both collections are created here, after loadActivity has already requested the map
        // asynchronously.
        streetReportsMarkers = new ArrayList<Marker>();
        map = new TreeMap<>();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. It behaves like the back button, and every other
        // item goes to the superclass.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView needs each lifecycle event forwarded from its host activity.
        mvMap.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mvMap.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mvMap.onResume();
        // The header is refreshed on every resume, so changes made in other screens show up here.
        tvRouteName.setText(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getName());
        // Route type 0 uses the pick-up title, and any other type uses the delivery title.
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
            tvRemainingPassengersTitle.setText(getString(R.string.map_activity_remaining_pick_up_passengers));
        }
        else {
            tvRemainingPassengersTitle.setText(getString(R.string.map_activity_remaining_delivery_passengers));
        }
        // Displays "remaining / total", for example "3 / 10" when three of ten counted passengers
        // still have status 0.
        tvRemainingPassengers.setText(getRemainingPassengers() + " / " + getTotalPassengers());
        // The flag is reset at once, so later resumes do not send the same batch again.
        if (OnTrackManager.getInstance().isMarkRemainingTrackables()) {
            OnTrackManager.getInstance().setMarkRemainingTrackables(false);
            trackables = new ArrayList<Trackable>();
            // Queries undefined trackables using the current stop's number minus one, for example
            // stop 3 passes 2. Only available trackables are kept.
            for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getUndefinedTrackablesAtStop(OnTrackManager.getInstance().getCurrentStop().getNumber() - 1)) {
                if (trackable.isAvailable()) {
                    trackables.add(trackable);
                }
            }
            // With no available trackables nothing is sent, but the current stop is still cleared
            // below.
            if (!trackables.isEmpty()) {
                String abbr;
                String imei;
                // In emergency mode the IMEI comes from DeviceManager. Otherwise it comes from the
                // selected vehicle's tracking device. In both branches the abbreviation depends
                // only on the route type.
                if (OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                    imei = DeviceManager.getInstance().getImei();
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                        abbr = "EV-TP";
                    }
                    else {
                        abbr = "EV-TD";
                    }
                }
                else {
                    imei = OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                        abbr = "EV-TP";
                    }
                    else {
                        abbr = "EV-TD";
                    }
                }
                String abbreviations = null;
                try {
                    // JSONManager builds the events payload. A JSONException is only logged, and
                    // nothing is sent or marked.
                    abbreviations = JSONManager.getAbbreviationsForTrackables(trackables, abbr, imei);
                    // Outside training mode the events are posted to the server. In training mode
                    // checkMultiEvent updates statuses locally instead.
                    if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                        new SendMultipleEventsTask(this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-events/new-events", "events", abbreviations);
                    }
                    else {
                        checkMultiEvent();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the current stop ends this marking round whether or not anything was sent.
            OnTrackManager.getInstance().setCurrentStop(null);
        }
    }

    @Override
    protected void onDestroy() {
        // The map is cleared and speech shut down before the superclass and MapView teardown.
        if (googleMap != null) {
            googleMap.clear();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
        mvMap.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView saves its own state into the same bundle that onCreate later passes to
        // mvMap.onCreate.
        mvMap.onSaveInstanceState(outState);
    }

    // ----------------------------- CUSTOM FUNCTIONS START -----------------------------

    private void loadActionBar() {
        // The action bar is hidden, and the custom back image (tag BACK) handles navigation
        // instead.
        getSupportActionBar().hide();
    }

    /**
     * Binds the views and tags the clickable ones for onClick. mvMap.onCreate must run before
     * getMapAsync, whose callback is onMapReady.
     */
    private void loadActivity(Bundle savedInstanceState) {
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main_layout);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setTag(BACK);
        ivBack.setOnClickListener(this);
        TextView tvRoute = (TextView) findViewById(R.id.tv_route);
        tvRouteName = (TextView) findViewById(R.id.tv_route_name);
        tvRemainingPassengersTitle = (TextView) findViewById(R.id.tv_remaining_passengers_title);
        tvRemainingPassengers = (TextView) findViewById(R.id.tv_remaining_passengers);
        mvMap = (MapView) findViewById(R.id.mv_map);
        mvMap.onCreate(savedInstanceState);
        mvMap.getMapAsync(this);
        ivFocus = (ImageView) findViewById(R.id.iv_focus);
        ivFocus.setTag(FOCUS);
        ivFocus.setOnClickListener(this);
        ImageView ivStreetReports = (ImageView) findViewById(R.id.iv_street_reports);
        ivStreetReports.setTag(STREET_REPORTS);
        ivStreetReports.setOnClickListener(this);
        ImageView ivCreateStreetReport = (ImageView) findViewById(R.id.iv_create_street_report);
        ivCreateStreetReport.setTag(CREATE_STREET_REPORT);
        ivCreateStreetReport.setOnClickListener(this);
        ImageView ivMissingStop = (ImageView) findViewById(R.id.iv_missing_stop);
        ivMissingStop.setTag(MISSING_STOP);
        ivMissingStop.setOnClickListener(this);
        llStopProximity = (LinearLayout) findViewById(R.id.ll_stop_proximity);
        tvStop = (TextView) findViewById(R.id.tv_stop);
        tvStopPassengers = (TextView) findViewById(R.id.tv_stop_passengers);
        Button bSeeList = (Button) findViewById(R.id.b_see_list);
        bSeeList.setTag(SEE_LIST);
        bSeeList.setOnClickListener(this);
        Button bLater = (Button) findViewById(R.id.b_later);
        bLater.setTag(LATER);
        bLater.setOnClickListener(this);
        rlSpeed = (RelativeLayout) findViewById(R.id.rl_speed);
        rlSpeed.setTag(SPEED_VIEW);
        rlSpeed.setOnClickListener(this);
        tvRlSpeed = (TextView) findViewById(R.id.tv_speed);
        RelativeLayout rlSpeedOval = (RelativeLayout) findViewById(R.id.rl_speed_oval);
        rlSpeedOval.setTag(SPEED);
        rlSpeedOval.setOnClickListener(this);
        tvSpeed = (TextView) findViewById(R.id.tv_speed_small);
        // With focus on, the no_focus drawable is shown, and the other way round, matching what
        // focus() and onMapReady set.
        if (OnTrackManager.getInstance().getFocus()) {
            ivFocus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_focus));
        }
        else {
            ivFocus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.focus));
        }
        // Fonts are loaded from the app's assets each time the activity is created.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
        tvSpeed.setTypeface(typeface);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
        tvRoute.setTypeface(typeface);
        tvStop.setTypeface(typeface);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        tvRouteName.setTypeface(typeface);
        tvStopPassengers.setTypeface(typeface);
    }

    /**
     * Clears every marker and polyline on the map, then requests footprint information for the
     * chosen date. The task receives alternating key and value strings after the endpoint path.
     */
    public void getStops(DateTime dateTime) {
        googleMap.clear();
        new GetStopsInformationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-route/footprint-info", "date", Convertions.parseDateServerFormat(dateTime), "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
    }

    /**
     * Adds one marker per stop. The counter i starts at 1, and the icon index is i - 1 for
     * predefined schedules and i otherwise. For example, the third stop uses icon 2 when
     * predefined and 3 when not.
     */
    public void setStops() {
        if (OnTrackManager.getInstance().getMapStops() != null) {
            int i = 0;
            for (Stop stop : OnTrackManager.getInstance().getMapStops()) {
                i++;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(stop.getLocation());
                markerOptions.icon(OnTrackManager.getInstance().getStopMarker(OnTrackManager.getInstance().getSelectedRouteSchedule().isPredefined() ? (i - 1) : i));
                // Bottom-centre anchor, so the tip of the pin sits on the stop location.
                markerOptions.anchor(0.5f, 1.0f);
                googleMap.addMarker(markerOptions);
            }
        }
    }

    /**
     * With tracked points it draws the blue polyline and fits the camera to them. With an empty
     * list and at least two stops, it requests directions through the stops instead. A null list
     * draws nothing.
     */
    public void setTrackedPoints() {
        if (OnTrackManager.getInstance().getMapTrackedPoints() != null) {
            if (!OnTrackManager.getInstance().getMapTrackedPoints().isEmpty()) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(ContextCompat.getColor(this, R.color.blue_ontrack));
                polylineOptions.width(6);
                for (TrackedPoint trackedPoint : OnTrackManager.getInstance().getMapTrackedPoints()) {
                    polylineOptions.add(trackedPoint.getLocation());
                }
                googleMap.addPolyline(polylineOptions);
                // The bounds come from the extreme latitude and longitude of the points, each
                // padded by 0.007 degrees by the getters below.
                LatLng bottomLeft = new LatLng(getBottomLatitude(), getLeftLongitude());
                LatLng topRight = new LatLng(getTopLatitude(), getRightLongitude());
                LatLngBounds latLngBounds = new LatLngBounds.Builder().include(bottomLeft).include(topRight).build();
                // Zero padding in pixels, animated over 500 ms.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0), 500, null);
            }
            else {
                // Fewer than two stops gives no route to request, so nothing is drawn.
                if (OnTrackManager.getInstance().getMapStops() != null && OnTrackManager.getInstance().getMapStops().size() >= 2) {
                    ArrayList<Stop> tempList = new ArrayList<Stop>();
                    for (Stop stop : OnTrackManager.getInstance().getMapStops()) {
                        // && binds tighter than ||. A stop is kept when it is stop 1 of a
                        // predefined schedule, or when it has pending passengers.
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().isPredefined() && stop.getNumber() == 1 || getStopPassengers(stop) > 0) {
                            tempList.add(stop);
                        }
                    }
                    new GetDirectionsTask(this, tempList, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Draws the same polyline and camera fit as setTrackedPoints, with no fallback to directions.
     * Nothing happens when the points are null or empty.
     */
    public void setTrackedPointsAfterLoadingDirections() {
        if (OnTrackManager.getInstance().getMapTrackedPoints() != null && !OnTrackManager.getInstance().getMapTrackedPoints().isEmpty()) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(ContextCompat.getColor(this, R.color.blue_ontrack));
            polylineOptions.width(6);
            for (TrackedPoint trackedPoint : OnTrackManager.getInstance().getMapTrackedPoints()) {
                polylineOptions.add(trackedPoint.getLocation());
            }
            googleMap.addPolyline(polylineOptions);
            LatLng bottomLeft = new LatLng(getBottomLatitude(), getLeftLongitude());
            LatLng topRight = new LatLng(getTopLatitude(), getRightLongitude());
            LatLngBounds latLngBounds = new LatLngBounds.Builder().include(bottomLeft).include(topRight).build();
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0), 500, null);
        }
    }

    /**
     * Returns the highest latitude among the tracked points plus 0.007. Starting from
     * -Double.MAX_VALUE lets the first point always replace it. For latitudes 4.60 and 4.65 the
     * result is 4.657. The list must not be null.
     */
    public double getTopLatitude() {
        double topLatitude = -Double.MAX_VALUE;
        for (TrackedPoint trackedPoint : OnTrackManager.getInstance().getMapTrackedPoints()) {
            double currentLatitude = trackedPoint.getLocation().latitude;
            if (currentLatitude > topLatitude) {
                topLatitude = currentLatitude;
            }
        }
        return topLatitude + 0.007;
    }

    /**
     * Returns the lowest latitude minus 0.007. For latitudes 4.60 and 4.65 the result is 4.593.
     */
    public double getBottomLatitude() {
        double bottomLatitude = Double.MAX_VALUE;
        for (TrackedPoint trackedPoint : OnTrackManager.getInstance().getMapTrackedPoints()) {
            double currentLatitude = trackedPoint.getLocation().latitude;
            if (currentLatitude < bottomLatitude) {
                bottomLatitude = currentLatitude;
            }
        }
        return bottomLatitude - 0.007;
    }

    /**
     * Returns the largest longitude plus 0.007. For example, -74.10 and -74.05 give -74.043.
     */
    public double getRightLongitude() {
        double rightLongitude = -Double.MAX_VALUE;
        for (TrackedPoint trackedPoint : OnTrackManager.getInstance().getMapTrackedPoints()) {
            double currentLongitude = trackedPoint.getLocation().longitude;
            if (currentLongitude > rightLongitude) {
                rightLongitude = currentLongitude;
            }
        }
        return rightLongitude + 0.007;
    }

    /**
     * Returns the smallest longitude minus 0.007. For example, -74.10 and -74.05 give -74.107.
     */
    public double getLeftLongitude() {
        double leftLongitude = Double.MAX_VALUE;
        for (TrackedPoint trackedPoint : OnTrackManager.getInstance().getMapTrackedPoints()) {
            double currentLongitude = trackedPoint.getLocation().longitude;
            if (currentLongitude < leftLongitude) {
                leftLongitude = currentLongitude;
            }
        }
        return leftLongitude - 0.007;
    }

    // ----------------------------- CUSTOM FUNCTIONS END -----------------------------

    // ----------------------------- GOOGLE MAPS FUNCTION START -----------------------------

    public void onMapReady(GoogleMap map) {
        // Each time the map becomes ready, focus is forced on and the icon is set to match,
        // whatever was stored before.
        OnTrackManager.getInstance().setFocus(true);
        ivFocus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_focus));
        this.googleMap = map;
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // onMapLoaded is registered here, so stop loading waits until the map has finished
        // rendering.
        googleMap.setOnMapLoadedCallback(this);
        // The my-location layer is enabled only when both fine and coarse location permissions are
        // granted. Otherwise it stays off silently.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onMapLoaded() {
        // When neither stops nor tracked points are loaded, it requests them. Predefined schedules
        // send predefined=1, and other schedules send the schedule's template date. When both are
        // loaded, the route is drawn before the stop markers. If only one is loaded, nothing is
        // drawn.
        if (OnTrackManager.getInstance().getMapStops() == null && OnTrackManager.getInstance().getMapTrackedPoints() == null) {
            GetStopsInformationTask task = new GetStopsInformationTask(this);
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().isPredefined()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-route/footprint-info", "predefined", "1", "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
            }
            else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-route/footprint-info", "date", Convertions.parseDateServerFormat(OnTrackManager.getInstance().getSelectedRouteSchedule().getTemplateDate()), "fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
            }
        }
        else {
            if (OnTrackManager.getInstance().getMapStops() != null && OnTrackManager.getInstance().getMapTrackedPoints() != null) {
                setTrackedPoints();
                setStops();
            }
        }
    }

    public void onClick(View view) {
        // Every view registered with this listener must have a tag, or toString throws. An unknown
        // tag does nothing.
        String tag = view.getTag().toString();
        if (tag.equals(BACK)) {
            finish();
        }
        else {
            if (tag.equals(FOCUS)) {
                focus();
            }
            else {
                if (tag.equals(SELECT_DATE)) {
                    Dialogs.getInstance().showSelectDateTimeDialog(this, SelectDateTimeDialogFragment.MAP_ACTIVITY);
                }
                else {
                    // The small speed oval opens the larger speed view, and tapping that larger
                    // view hides it again.
                    if (tag.equals(SPEED)) {
                        rlSpeed.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (tag.equals(SPEED_VIEW)) {
                            rlSpeed.setVisibility(View.INVISIBLE);
                        }
                        else {
                            if (tag.equals(SEE_LIST)) {
                                // Sets the flag before finishing, so the screen underneath reads
                                // it and shows the stop's trackables.
                                OnTrackManager.getInstance().setShowStopTrackables(true);
                                finish();
                            }
                            else {
                                if (tag.equals(STREET_REPORTS)) {
                                    // Online, it requests street reports from one week ago to now,
                                    // page 1 with up to 1000 items. The mode is 0 when the
                                    // organisation has the PE-SRV permission and 1 otherwise. In
                                    // training mode it paints the user's locally stored reports
                                    // directly.
                                    if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                        new GetStreetReportsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/street-report/like-street-report", "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId(), "start_date", Convertions.parseDateServerFormat(DateTime.now().minusWeeks(1)), "end_date", Convertions.parseDateServerFormat(DateTime.now()), "role", "-1", "abbreviation", "-1", "page", "1", "pageSize", "1000", "mode", OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-SRV") ? "0" : "1");
                                    }
                                    else {
                                        paintStreetReports(OnTrackManager.getInstance().getSelectedOrganization().getUser().getStreetReports());
                                    }
                                }
                                else {
                                    if (tag.equals(CREATE_STREET_REPORT)) {
                                        Dialogs.getInstance().showStreetReportsDialog(this);
                                    }
                                    else {
                                        if (tag.equals(MISSING_STOP)) {
                                            // The shared Dialogs listener must be set before the
                                            // dialog is shown. Button index 0, the "yes" answer,
                                            // opens the trackable selection for a missing stop.
                                            Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                                                @Override
                                                public void onDialogButtonClick(int buttonIndex) {
                                                    if (buttonIndex == 0) {
                                                        Dialogs.getInstance().showSelectTrackablesForMissingStopDialog(MapActivity.this);
                                                    }
                                                }
                                            });
                                            Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.map_activity_missing_stop_message), getString(R.string.yes), getString(R.string.no), false);
                                        }
                                        else {
                                            if (tag.equals(LATER)) {
                                                // Hides the proximity banner. The stop stays marked
                                                // as notified, so it will not pop up again.
                                                llStopProximity.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void locationChanged(final LatLng latLng, final int bearing) {
        // Location callbacks can come from another thread, so all map and view work is posted to
        // the UI thread. Updates that arrive before the map is ready are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null) {
                    lastLatLng = latLng;
                    // The marker icon follows the vehicle type: 2 is bus, 0 is small bus, 1 is
                    // van, 4 is truck, and anything else is car. The focus flag picks the icon
                    // variant.
                    if (marker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 2) {
                            markerOptions.icon(OnTrackManager.getInstance().getBus(OnTrackManager.getInstance().getFocus()));
                        }
                        else {
                            if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 0) {
                                markerOptions.icon(OnTrackManager.getInstance().getSmallBus(OnTrackManager.getInstance().getFocus()));
                            }
                            else {
                                if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 1) {
                                    markerOptions.icon(OnTrackManager.getInstance().getVan(OnTrackManager.getInstance().getFocus()));
                                }
                                else {
                                    if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 4) {
                                        markerOptions.icon(OnTrackManager.getInstance().getTruck(OnTrackManager.getInstance().getFocus()));
                                    }
                                    else {
                                        markerOptions.icon(OnTrackManager.getInstance().getCar(OnTrackManager.getInstance().getFocus()));
                                    }
                                }
                            }
                        }
                        markerOptions.position(latLng);
                        marker = googleMap.addMarker(markerOptions);
                    }
                    else {
                        marker.setPosition(latLng);
                    }
                    // While focused, the camera follows the vehicle at zoom 18 with a 60 degree
                    // tilt, rotated to the reported bearing.
                    if (OnTrackManager.getInstance().getFocus()) {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(latLng);
                        builder.zoom(18.0f);
                        builder.tilt(60.0f);
                        builder.bearing(bearing);
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 1000, null);
                    }
                    if (OnTrackManager.getInstance().getMapStops() != null && !OnTrackManager.getInstance().getMapStops().isEmpty()) {
                        float[] result = new float[1];
                        double minDistance = 0;
                        Stop closestStop = null;
                        // Linear scan for the nearest stop. minDistance starts at 0, but the
                        // closestStop == null test forces the first stop to be taken.
                        // distanceBetween writes metres into result[0].
                        for (Stop stop : OnTrackManager.getInstance().getMapStops()) {
                            Location.distanceBetween(lastLatLng.latitude, lastLatLng.longitude, stop.getLocation().latitude, stop.getLocation().longitude, result);
                            if (closestStop == null || result[0] < minDistance) {
                                minDistance = result[0];
                                closestStop = stop;
                            }
                        }
                        // Only a stop within 30 metres triggers the banner. For example, a nearest
                        // stop 25 m away qualifies and one 31 m away does not.
                        if (minDistance <= 30) {
                            // A stop alerts once. setNotified runs only when there are pending
                            // passengers, so a stop with none is checked again on later updates.
                            if (!closestStop.wasNotified()) {
                                if (getStopPassengers(closestStop) > 0) {
                                    llStopProximity.setVisibility(View.VISIBLE);
                                    // Predefined schedules show the number minus one, for example
                                    // stop number 4 shows as 3. Special stops get a suffix.
                                    tvStop.setText(getString(R.string.map_activity_stop, OnTrackManager.getInstance().getSelectedRouteSchedule().isPredefined() ? closestStop.getNumber() - 1 : closestStop.getNumber()) + (closestStop.isSpecial() ? " (" + getString(R.string.map_activity_special_stop) + ")" : ""));
                                    tvStopPassengers.setText(getString(R.string.map_activity_passengers, getStopPassengers(closestStop)));
                                    String textToSpeechMessage = getString(R.string.map_activity_stop_closing_by, OnTrackManager.getInstance().getSelectedRouteSchedule().isPredefined() ? closestStop.getNumber() - 1 : closestStop.getNumber()) + " " + getStopPassengersMessage(closestStop);
                                    // API 21 and later use the speak overload that takes a Bundle
                                    // and an utterance id, and older versions use the
                                    // three-argument form. QUEUE_FLUSH drops any speech still
                                    // queued.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        textToSpeech.speak(textToSpeechMessage, TextToSpeech.QUEUE_FLUSH, null, null);
                                    }
                                    else {
                                        textToSpeech.speak(textToSpeechMessage, TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                    closestStop.setNotified();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateSpeed(final double speed) {
        // "#.#" with CEILING keeps at most one decimal and rounds up, for example 12.31 becomes
        // "12.4" and 12.0 becomes "12". The formatter is built on the caller's thread and only
        // used inside the UI runnable.
        final DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSpeed.setText(df.format(speed));
                tvRlSpeed.setText(getString(R.string.main_activity_speed, df.format(speed)));
            }
        });
    }

    /**
     * Counts schedule trackables with no twin route name that either have no novelty or have one
     * of these novelty types: NT-RC, NT-RCA or NT-RCE whose destination route is the current
     * route; NT-GC, NT-SCA or NT-SC regardless of route; or NT-AN whose selected route is the
     * current route. Status is not checked here.
     */
    public int getTotalPassengers() {
        int totalPassengers = 0;
        for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
            if (trackable.getTwinRouteName() == null && (trackable.getNovelty() == null || trackable.getNovelty() != null && (trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackable.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || (trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackable.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && trackable.getNovelty().getSelectedRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                totalPassengers++;
            }
        }
        return totalPassengers;
    }

    /**
     * Uses the same novelty rule as getTotalPassengers, but also requires status 0, so passengers
     * already marked drop out. Both conditions and the two stop counters must be changed together.
     */
    public int getRemainingPassengers() {
        int remainingPassengers = 0;
        for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
            if (trackable.getTwinRouteName() == null && (trackable.getStatus() == 0 && trackable.getNovelty() == null || trackable.getStatus() == 0 && trackable.getNovelty() != null && (trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackable.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || (trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackable.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && trackable.getNovelty().getSelectedRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                remainingPassengers++;
            }
        }
        return remainingPassengers;
    }

    /**
     * Matches the stop's trackables to the schedule's by id. The twin route name is read from the
     * stop's copy, while status and novelty come from the schedule's copy. Duplicate ids in the
     * schedule count more than once.
     */
    public String getStopPassengersMessage(Stop stop) {
        int stopPassengers = 0;
        for (Trackable trackable1 : stop.getTrackables()) {
            for (Trackable trackable2 : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                if (trackable1.getId().equals(trackable2.getId()) && trackable1.getTwinRouteName() == null && (trackable2.getStatus() == 0 && trackable2.getNovelty() == null || trackable2.getStatus() == 0 && trackable2.getNovelty() != null && (trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackable2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || (trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackable2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && trackable2.getNovelty().getSelectedRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                    stopPassengers++;
                }
            }
        }
        // Route type 0 picks the pick-up plural and any other type the delivery plural, both
        // filled with the count.
        return OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 ? getResources().getQuantityString(R.plurals.map_activity_stop_remaining_pick_up_passengers, stopPassengers, stopPassengers) : getResources().getQuantityString(R.plurals.map_activity_stop_remaining_delivery_passengers, stopPassengers, stopPassengers);
    }

    /**
     * Uses the same matching and condition as getStopPassengersMessage but returns the raw count.
     * It decides whether a stop gets a proximity alert and whether it joins a directions request.
     */
    public int getStopPassengers(Stop stop) {
        int stopPassengers = 0;
        for (Trackable trackable1 : stop.getTrackables()) {
            for (Trackable trackable2 : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                if (trackable1.getId().equals(trackable2.getId()) && trackable1.getTwinRouteName() == null && (trackable2.getStatus() == 0 && trackable2.getNovelty() == null || trackable2.getStatus() == 0 && trackable2.getNovelty() != null && (trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackable2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || (trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackable2.getNovelty().getSelectedDestinationRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId() || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC") || trackable2.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") && trackable2.getNovelty().getSelectedRoute().getId() == OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()))) {
                    stopPassengers++;
                }
            }
        }
        return stopPassengers;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Requires the PE-WA permission and a marker without a title. Street report markers always
        // have a title, so only stop and vehicle markers get here.
        if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-WA") && marker.getTitle() == null) {
            // The listener is replaced even when no stop matches below and no dialog appears.
            Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                @Override
                public void onDialogButtonClick(int buttonIndex) {
                    if (buttonIndex == 0) {
                        try {
                            String url = "waze://?ll=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            startActivity(intent);
                        }
                    }
                }
            });
            int stopNumber = -1;
            if (OnTrackManager.getInstance().getMapStops() != null) {
                for (Stop stop : OnTrackManager.getInstance().getMapStops()) {
                    // Stops are matched by exact coordinate equality with the marker. The stop
                    // number shown is always number - 1, whatever the schedule type.
                    if (stop.getLocation().latitude == marker.getPosition().latitude && stop.getLocation().longitude == marker.getPosition().longitude) {
                        stopNumber = stop.getNumber() - 1;
                    }
                }
            }
            if (stopNumber != -1) {
                Dialogs.getInstance().showAcceptCancelDialog(this, getString(R.string.ontrack_says), getString(R.string.map_activity_waze_message, stopNumber), getString(R.string.accept), getString(R.string.cancel), false);
            }
        }
        // Returning false keeps the map's default marker click behaviour.
        return false;
    }

    private void focus() {
        // Turning focus off zooms out to level 13 flat on the manager's location. When tracked
        // points exist, a second animation fits their bounds and replaces the first.
        if (OnTrackManager.getInstance().getFocus()) {
            ivFocus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.focus));
            OnTrackManager.getInstance().setFocus(false);
            if (OnTrackManager.getInstance().getLocation() != null) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(new LatLng(OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude()));
                builder.zoom(13.0f);
                builder.tilt(0.0f);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 500, null);
            }
            if (OnTrackManager.getInstance().getMapTrackedPoints() != null) {
                LatLng bottomLeft = new LatLng(getBottomLatitude(), getLeftLongitude());
                LatLng topRight = new LatLng(getTopLatitude(), getRightLongitude());
                LatLngBounds latLngBounds = new LatLngBounds.Builder().include(bottomLeft).include(topRight).build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0), 1000, null);
            }
        }
        else {
            ivFocus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_focus));
            OnTrackManager.getInstance().setFocus(true);
            // Turning focus on centres at zoom 18 with a 60 degree tilt on the last update, or
            // else on the manager's location. A marker created here starts with the default icon
            // until the block below sets it.
            if (lastLatLng != null) {
                if (marker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(lastLatLng);
                    marker = googleMap.addMarker(markerOptions);
                }
                else {
                    marker.setPosition(lastLatLng);
                }
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(lastLatLng);
                builder.zoom(18.0f);
                builder.tilt(60.0f);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 1000, null);
            }
            else {
                if (OnTrackManager.getInstance().getLocation() != null) {
                    if (marker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude()));
                        marker = googleMap.addMarker(markerOptions);
                    }
                    else {
                        marker.setPosition(new LatLng(OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude()));
                    }
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(new LatLng(OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude()));
                    builder.zoom(18.0f);
                    builder.tilt(60.0f);
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 1000, null);
                }
            }

        }
        // Refreshes the vehicle icon to match the new focus state, using the same type mapping as
        // locationChanged.
        if (marker != null) {
            if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 2) {
                marker.setIcon(OnTrackManager.getInstance().getBus(OnTrackManager.getInstance().getFocus()));
            }
            else {
                if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 0) {
                    marker.setIcon(OnTrackManager.getInstance().getSmallBus(OnTrackManager.getInstance().getFocus()));
                }
                else {
                    if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 1) {
                        marker.setIcon(OnTrackManager.getInstance().getVan(OnTrackManager.getInstance().getFocus()));
                    }
                    else {
                        if (OnTrackManager.getInstance().getSelectedVehicle().getType() == 4) {
                            marker.setIcon(OnTrackManager.getInstance().getTruck(OnTrackManager.getInstance().getFocus()));
                        }
                        else {
                            marker.setIcon(OnTrackManager.getInstance().getCar(OnTrackManager.getInstance().getFocus()));
                        }
                    }
                }
            }
        }
    }

    // ----------------------------- GOOGLE MAPS FUNCTION END -----------------------------

    // ----------------------------- INTERFACE IMPLEMENTATION STARTS -----------------------------

    @Override
    public void stopMapActivity() {
        // Other components can close the map through this BaseActivity callback.
        finish();
    }

    // ----------------------------- INTERFACE IMPLEMENTATION ENDS -----------------------------

    public class MapThread extends Thread {

        Context context;
        /**
         * The report, the target map and the shared marker list are captured when the thread is
         * created.
         */
        StreetReport streetReport;
        GoogleMap googleMap;
        ArrayList<Marker> streetReportsMarkers;

        public MapThread(Context context, StreetReport streetReport, GoogleMap googleMap, ArrayList<Marker> streetReportsMarkers) {
            this.context = context;
            this.streetReport = streetReport;
            this.googleMap = googleMap;
            this.streetReportsMarkers = streetReportsMarkers;
        }

        public void run() {
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(streetReport.getLatitude(), streetReport.getLongitude()));
            // The non-null title is what makes onMarkerClick ignore these markers.
            markerOptions.title(OnTrackManager.getInstance().getStreetReportTitleByAbbreviation(streetReport.getAbbreviation(), context));
            markerOptions.snippet(streetReport.getCreator());
            // The unsynchronized hasBitmap check is a fast path. Inside the lock the cache is read
            // again, so two threads with the same URL load the image only once.
            if (!hasBitmap(streetReport.getImageURL())) {
                synchronized(MapActivity.this) {
                    Bitmap bitmap = map.get(streetReport.getImageURL());
                    // Loads the image once when it is not cached yet
                    if (bitmap == null) {
                        // The load runs while holding the lock, so image loads across threads run
                        // one at a time. A failed load stores null, and a later thread for that
                        // URL tries again.
                        bitmap = ImageLoader.getInstance().loadImageSync(streetReport.getImageURL());
                        map.put(streetReport.getImageURL(), bitmap);

                    }
                    // Without a bitmap the marker keeps the default icon.
                    if (bitmap != null) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                }
            }
            else {
                // This read is outside the lock. It relies on hasBitmap having just returned true
                // for this URL.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(map.get(streetReport.getImageURL())));
            }
            // Centre anchor, so the image sits on the report position.
            markerOptions.anchor(0.5f, 0.5f);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The marker is added and recorded on the UI thread, so paintStreetReports can
                    // remove it on the next refresh.
                    Marker marker = googleMap.addMarker(markerOptions);
                    streetReportsMarkers.add(marker);
                }
            });

        }

    }

    /**
     * Removes the previous batch, then starts one MapThread per report. Each Incident must be a
     * StreetReport or the cast throws. Markers appear as the threads finish, in no fixed order. An
     * empty list just clears the old markers.
     */
    public void paintStreetReports(ArrayList<Incident> streetReports) {
        for (Marker marker : streetReportsMarkers) {
            marker.remove();
        }
        streetReportsMarkers.clear();
        for (Incident streetReport : streetReports) {
            MapThread mapThread = new MapThread(this, (StreetReport) streetReport, googleMap, streetReportsMarkers);
            mapThread.start();
        }
    }

    /**
     * Marks each collected trackable with status 1 on route type 0, or status 2 otherwise. Either
     * value takes them out of the remaining count. For example, with 3 trackables the counter
     * drops by 3 and the toast reports 3. The list is then cleared.
     */
    public void checkMultiEvent() {
        int i = 0;
        for (Trackable trackable : trackables) {
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                trackable.setStatus(1);
            }
            else {
                trackable.setStatus(2);
            }
            i++;
        }
        trackables.clear();
        tvRemainingPassengers.setText(getRemainingPassengers() + " / " + getTotalPassengers());
        Toast.makeText(this, getResources().getQuantityString(R.plurals.map_activity_passengers_marked_automatically, i, i), Toast.LENGTH_LONG).show();
    }

    /**
     * Synchronized on the same monitor as the block in MapThread. It returns false both for an
     * unknown URL and for one whose load stored null.
     */
    public synchronized boolean hasBitmap(String imageURL) {
        return map.get(imageURL) != null;
    }

}
