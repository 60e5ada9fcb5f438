/*
 * Runs as a foreground service that requests high-accuracy location fixes every five seconds and
 * feeds each one through onLocationChanged. That method updates the shared OnTrackManager state
 * and drives the current OnTrackListener screen by opening or closing the map and showing speed.
 * When tracking is live, it also streams the fix over TCPConnectionManager and reports geofence
 * crossings with background tasks. Activities bind through OnTrackBinder to reach the instance and
 * call startLocationServices, stopLocationServices and the emergency-mode toggles. onCreate must
 * run first, since it creates the location client that startLocationServices uses, and onDestroy
 * removes the updates. Fenced flags on Area and RouteArea objects carry state between fixes, so a
 * crossing is reported once until the point crosses back.
 */
package co.pellavio.ontracktrackables.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.entities.Area;
import co.pellavio.ontracktrackables.entities.Caretaker;
import co.pellavio.ontracktrackables.entities.RouteArea;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.managers.TCPConnectionManager;
import co.pellavio.ontracktrackables.tasks.CreateFencedAreaIncidentTask;
import co.pellavio.ontracktrackables.tasks.CreateRouteFencedAreaIncidentTask;
import co.pellavio.ontracktrackables.util.Convertions;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrackingService extends Service {

    /**
     * Returned for every bind, so all clients get the same binder and through it this same service
     * instance.
     */
    private IBinder onTrackBinder = new OnTrackBinder();

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Wall-clock time in milliseconds of the last processed fix; it starts at 0, so the first fix
     * always passes the five-second throttle.
     */
    private long lastLocationDate;
    /**
     * When true, fixes are streamed under this device's own IMEI even if the organization does not
     * use the device as GPS; set and cleared only by the two toggle methods below.
     */
    private boolean emergencyMode;
    private LocationCallback mLocationCallback;
    /**
     * Configured in onCreate and reused by every requestLocationUpdates call, so its interval and
     * priority apply to all later subscriptions.
     */
    private LocationRequest mLocationRequest = new LocationRequest();

    @Override
    public IBinder onBind(Intent intent) {
        return onTrackBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again after all had unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // deliver a null intent, which this method does not read.
        return START_STICKY;
    }


    @Override
    public void onCreate() {


        // Puts the service in the foreground with a notification before any location work starts,
        // so it keeps running while it receives updates.
        updateNotification(getString(R.string.main_activity_using_gps));

        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Matches the throttle in onLocationChanged, so a fix arriving even slightly under 5000 ms
        // after the last processed one is dropped there.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(TrackingService.this);
        // Checks that device location settings satisfy the request; the listener below runs only
        // on success, so with settings off no last location is fetched here.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                // Either fine or coarse permission is enough; with neither, the last-known
                // location is not read and no callback is created.
                if (ActivityCompat.checkSelfPermission(TrackingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(TrackingService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Seeds the shared location with the cached fix before fresh
                                    // updates arrive; this fix can be null when the device has
                                    // none cached.
                                    OnTrackManager.getInstance().setLocation(location);
                                }
                            });

                    // Built only when absent, and startLocationServices has the same guard, so
                    // both paths share one callback object, which is the one stopLocationServices
                    // removes.
                    if (mLocationCallback == null) mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                return;
                            }

                            Location location = locationResult.getLastLocation();

                            onLocationChanged(location);


                        }

                    };
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationServices();
    }

    /**
     * Turns on emergency streaming; it takes effect on the next processed fix and does not itself
     * start location updates.
     */
    public void activateLocationUpdates()
    {
        emergencyMode=true;
    }

    /**
     * Clears emergency mode and closes the TCP socket right away instead of waiting for the next
     * fix.
     */
    public void disableLocationUpdates()
    {
        emergencyMode=false;
        TCPConnectionManager.getInstance().closeSocket();
    }

    /**
     * Treats the area as a circle: the point is inside only when its distance from the center is
     * strictly less than the radius, so a point exactly on the edge counts as outside; the
     * distance and getRadius must share a unit.
     */
    public boolean pointInsideNewArea(double latitude, double longitude, Area area)
    {
        double distance = Convertions.coordinatesToDistance(latitude, area.getLatitude(), longitude, area.getLongitude(), 0,0);
        return distance < area.getRadius();
    }

    /**
     * Processes one fix: throttles, stores it, updates the screen, then streams and checks fences
     * only while a route without demo points is running.
     */
    private void onLocationChanged(Location location) {

        System.out.println("YAY on location changed");


        // Example: with the last processed fix at 10000 ms, a fix at 14999 ms is dropped and one
        // at 15000 ms is processed.
        if ((System.currentTimeMillis() - lastLocationDate) >= 5000) {


            // With no route selected, or one without demo points, the real fix becomes the shared
            // location; for a route with demo points the fix is not stored and all later steps are
            // skipped.
            if(OnTrackManager.getInstance().getSelectedRouteSchedule()==null
                    || (OnTrackManager.getInstance().getSelectedRouteSchedule()!=null && OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty())) {
                OnTrackManager.getInstance().setLocation(location);
            }

            lastLocationDate = System.currentTimeMillis();

            if(OnTrackManager.getInstance().getSelectedRouteSchedule()!=null &&
                    OnTrackManager.getInstance().getSelectedRouteSchedule().getDemoPoints().isEmpty()) {
                // Only MapActivity gets the position and heading; the bearing's fraction is
                // truncated, e.g. 271.8 becomes 271.
                if (ApplicationManager.getOnTrackListener() instanceof MapActivity) {
                    ApplicationManager.getOnTrackListener().locationChanged(new LatLng(location.getLatitude(), location.getLongitude()), (int) location.getBearing());
                }

                // Organizations without the PE-MRS permission switch screens by movement; those
                // with it switch by distance from the current stop.
                if(!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MRS")) {
                    if (!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MM")
                            && OnTrackManager.getInstance().getSelectedRouteSchedule() != null &&
                            OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()
                            && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()
                            && OnTrackManager.getInstance().isMapModeActivated()) {
                        // Any nonzero speed counts as moving and opens the map from the main
                        // screen; a speed of exactly 0 closes the map if it is showing.
                        if (location.getSpeed() != 0) {
                            if (ApplicationManager.getOnTrackListener() instanceof MainActivity) {
                                ApplicationManager.getOnTrackListener().startMapActivity();
                            }
                        } else {
                            if (ApplicationManager.getOnTrackListener() instanceof MapActivity) {
                                ApplicationManager.getOnTrackListener().stopMapActivity();
                            }
                        }
                    }
                }else{
                    if(OnTrackManager.getInstance().getCurrentStop()!=null){
                        if (ApplicationManager.getOnTrackListener() instanceof MainActivity) {
                            float[] results = new float[1];
                            // results[0] receives the distance in meters between the current stop
                            // and this fix.
                            Location.distanceBetween(OnTrackManager.getInstance().getCurrentStop().getLocation().latitude, OnTrackManager.getInstance().getCurrentStop().getLocation().longitude,
                                    new LatLng(location.getLatitude(), location.getLongitude()).latitude, new LatLng(location.getLatitude(), location.getLongitude()).longitude,
                                    results);
                            // Open the map once the vehicle is at least 30 m away from a regular stop
                            if(!OnTrackManager.getInstance().getCurrentStop().isSpecial()){
                                if(results[0] >= 30){
                                    ApplicationManager.getOnTrackListener().startMapActivity();
                                }
                            }

                        }
                    }


                }

                // Example: 10 m/s is shown as 36 km/h.
                if (ApplicationManager.getOnTrackListener()!=null){
                    // m/s to km/h
                    ApplicationManager.getOnTrackListener().updateSpeed(location.getSpeed() * 3.6);
                }


                // Streaming and fence checks need the route running, training mode off, and either
                // emergency mode or an organization that uses the device as GPS.
                if ((emergencyMode || OnTrackManager.getInstance().getSelectedOrganization().isDeviceAsGPS()) &&
                        OnTrackManager.getInstance().getSelectedRouteSchedule().isRunning() &&
                        !OnTrackManager.getInstance().isTrainingModeEnabled()) {
                    // Emergency fixes go out under this device's IMEI, others under the selected
                    // vehicle's tracking device IMEI; the same value is sent with route-area
                    // incidents below.
                    String imei = emergencyMode ? DeviceManager.getInstance().getImei() : OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                    TCPConnectionManager.getInstance().onLocationChanged(location, imei);

                    // Caretakers already reported during this fix; each caretaker gets at most one
                    // incident per fix, even across several trackables or areas.
                    ArrayList<Caretaker> caretakers = new ArrayList<>();


                    for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                        if (trackable.isAvailable()) {
                            for (Caretaker caretaker : trackable.getCaretakers()) {
                                for (Area area : caretaker.getAreas()) {
                                    boolean fenceTriggered = false;
                                    // A fence-in area alerts on entry and a fence-out area alerts
                                    // on exit; the fenced flag records the alert so later fixes on
                                    // the same side do not repeat it.
                                    boolean pointInsideArea = pointInsideNewArea(location.getLatitude(), location.getLongitude(), area);
                                    if ((pointInsideArea && area.isFenceIn() && !area.isFenced())) {
                                        fenceTriggered = true;
                                        area.setFenced(true);
                                    } else {
                                        if (!pointInsideArea && !area.isFenceIn() && !area.isFenced()) {
                                            fenceTriggered = true;
                                            area.setFenced(true);
                                        } else {
                                            // Crossing back re-arms the area: a fence-in area
                                            // left, or a fence-out area re-entered, clears the
                                            // flag so the next crossing alerts again.
                                            if (!pointInsideArea && area.isFenceIn() && area.isFenced()) {
                                                area.setFenced(false);
                                            } else if (pointInsideArea && !area.isFenceIn() && area.isFenced()) {
                                                area.setFenced(false);
                                            }
                                        }

                                    }

                                    boolean exists = false;

                                    for (Caretaker caretaker1 : caretakers) {
                                        if (caretaker1.getId().equals(caretaker.getId())) {
                                            exists = true;
                                        }
                                    }

                                    // Example: one caretaker with two fence-in areas entered in
                                    // the same fix sends an incident for the first area only; the
                                    // second is still marked fenced, so it will not alert until
                                    // the point leaves it.
                                    if (!exists && fenceTriggered) {
                                        caretakers.add(caretaker);

                                        // Runs on the shared thread pool to keep the request off
                                        // the main thread; the arguments are the endpoint path
                                        // followed by key and value pairs, with the time in UTC.
                                        new CreateFencedAreaIncidentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                "ws/api/web/v1/w-s-events/new-fenced-area-route",
                                                "date_generated",
                                                Convertions.parseDateFormat(DateTime.now().withZone(DateTimeZone.UTC)),
                                                "id_route",
                                                String.valueOf(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()),
                                                "id_area",
                                                area.getId(),
                                                "fence_in",
                                                area.isFenceIn() ? "1" : "0",
                                                "latitude",
                                                String.valueOf(location.getLatitude()),
                                                "longitude",
                                                String.valueOf(location.getLongitude())
                                        );
                                    }

                                }
                            }

                        }
                    }

                    // Route areas report only entries: entering an unfenced area sends one
                    // incident with entered set to 1, and leaving just clears the flag without a
                    // request.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRouteAreas() != null &&
                            !OnTrackManager.getInstance().getSelectedRouteSchedule().getRouteAreas().isEmpty()) {
                        for (RouteArea routeArea : OnTrackManager.getInstance().getSelectedRouteSchedule().getRouteAreas()) {
                            boolean pointInsideArea = routeArea.pointInsideArea(location.getLatitude(), location.getLongitude());
                            if (pointInsideArea && !routeArea.isFenced()) {
                                routeArea.setFenced(true);
                                new CreateRouteFencedAreaIncidentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        "ws/api/web/v1/w-s-events/fenced-route-area",
                                        "date",
                                        Convertions.parseDateFormat(DateTime.now().withZone(DateTimeZone.UTC)),
                                        "fk_area",
                                        String.valueOf(routeArea.getId()),
                                        "latitude",
                                        String.valueOf(location.getLatitude()),
                                        "longitude",
                                        String.valueOf(location.getLongitude()),
                                        "fk_device",
                                        imei,
                                        "entered",
                                        "1"
                                );
                            } else if (!pointInsideArea && routeArea.isFenced()) {
                                routeArea.setFenced(false);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Subscribes the shared callback using mLocationRequest and does nothing without location
     * permission; it must follow onCreate, which creates mFusedLocationClient.
     */
    public void startLocationServices() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (mLocationCallback == null) {
                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }

                        Location location = locationResult.getLastLocation();


                        onLocationChanged(location);
                    }
                };
            }

            // A null looper means callbacks run on the calling thread's looper, so this is meant
            // to be called from a thread that has one, such as the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
    }

    /**
     * Removes only the current callback's updates; the callback object is kept, so a later
     * startLocationServices resubscribes the same one.
     */
    public void stopLocationServices() {
        if (mFusedLocationClient != null) {
            if (mLocationCallback != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    /**
     * Posts or replaces the foreground notification; the fixed id 1 makes each call update the
     * same notification instead of adding another.
     */
    public void updateNotification(String text) {


        PendingIntent pendingIntent;
        // Android 12 and later require an explicit mutability flag on every PendingIntent, and
        // FLAG_IMMUTABLE exists only from API 23, hence the three branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setOnlyAlertOnce keeps text updates from sounding or vibrating again; the channel id
        // comes from resources, and on Android 8 and later that channel must already exist.
        startForeground(1, new NotificationCompat.Builder(this, getString(R.string.notification_channels_location_channel))
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle("OnTrack")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build());
    }

    /**
     * Lets bound clients in the same process call the service's public methods directly through
     * getService.
     */
    public class OnTrackBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

}
