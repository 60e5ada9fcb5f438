/*
 * Keeps the app's shared session state in one lazily created singleton: a wrapper over a private
 * preferences file, the user's current selections (organization, vehicle, route schedule, stop,
 * profile items, health data), map caches, map marker icons and the menu option list. Other code
 * reads and writes these selections between screens, so setters with side effects matter. Setting
 * a vehicle subscribes to its device channel, and setting a route schedule drops the map caches.
 * logout clears stored session keys, broadcasts a local event, resets this object and the push
 * manager, unsubscribes messaging topics and opens the login screen. A demo thread replays the
 * selected schedule's demo points, sleeping between them by their timestamps.
 */
package co.pellavio.ontracktrackables.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.LoginActivity;
import co.pellavio.ontracktrackables.entities.CommonProblem;
import co.pellavio.ontracktrackables.entities.HealthFormTarget;
import co.pellavio.ontracktrackables.entities.HealthTerms;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.entities.MenuOption;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.entities.Vehicle;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class OnTrackManager {

    /**
     * Created on the first getInstance call and then shared; getPureInstance reads it without
     * creating it.
     */
    private static OnTrackManager instance;
    private SharedPreferences sharedPreferences;
    private ArrayList<CommonProblem> commonProblems;
    private ArrayList<IssueTicket> issueTickets;

    private CommonProblem selectedCommonProblem;
    private IssueTicket selectedIssueTicket;

    private ArrayList<Organization> organizations;
    private ArrayList<MenuOption> menuOptions;

    private boolean trainingModeEnabled;

    /**
     * Starts at 0 and is only changed through its setter; callers give the value its meaning.
     */
    private int selectedRouteType = 0;

    private Organization selectedOrganization;
    private Vehicle selectedVehicle;
    private RouteSchedule selectedRouteSchedule;

    /**
     * Holds a color resource id, not a color value, so callers must resolve it through resources.
     */
    private int actionBarColor = R.color.blue_action_bar;

    private Vehicle selectedProfileVehicle;
    private RouteSchedule selectedProfileRouteSchedule;
    private Trackable selectedProfileTrackable;

    private Novelty selectedNovelty;

    private String imei;

    /**
     * The running replay thread, or null when no demo is running. demoIndex is the position in the
     * selected schedule's demo points of the next point to send.
     */
    private DemoThread demoThread;
    private int demoIndex;

    /**
     * Filled by loadIcons with 51 descriptors, index 0 to 50, one per numbered marker drawable.
     */
    private ArrayList<BitmapDescriptor> stopMarkers;
    private ArrayList<Stop> mapStops;
    private ArrayList<TrackedPoint> mapTrackedPoints;

    private BitmapDescriptor iconBus;
    private BitmapDescriptor iconPerspectiveBus;
    private BitmapDescriptor iconSmallBus;
    private BitmapDescriptor iconPerspectiveSmallBus;
    private BitmapDescriptor iconVan;
    private BitmapDescriptor iconPerspectiveVan;
    private BitmapDescriptor iconCar;
    private BitmapDescriptor iconPerspectiveCar;
    private BitmapDescriptor iconTruck;
    private BitmapDescriptor iconPerspectiveTruck;

    /**
     * Starts true; only the setter changes it.
     */
    private boolean mapModeActivated = true;
    private String currentStoreAppVersion;

    private Stop selectedStop;
    private long lastDriverInformationLoad;

    /**
     * Counter behind getNotificationId; it lives only in memory, so a new process starts again
     * from 0.
     */
    private int notificationId;
    private boolean focus;
    private long lastLocationChangedUpdate;
    private boolean showStopTrackables;
    private boolean markRemainingTrackables;
    private Stop currentStop;
    private RouteSchedule selectedRouteScheduleForTemplate;

    private Location location;

    private HealthTerms healthTerms;
    private HealthFormTarget selectedHealthFormTarget;
    private double lastTemperature;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OnTrackManager getInstance(){
        if (instance == null)
            instance = new OnTrackManager();

        return instance;
    }

    /**
     * Returns null if getInstance has not yet been called, since this method never creates the
     * instance.
     */
    public static OnTrackManager getPureInstance(){
        return instance;
    }

    /**
     * Seeds the menu with thirteen options in this fixed order, and getMenuOptions returns that
     * list in that order. The constructor is public, so an instance built directly is separate
     * from the shared one.
     */
    public OnTrackManager(){
        menuOptions = new ArrayList<>();
        menuOptions.add(new MenuOption(4));
        menuOptions.add(new MenuOption(7));
        menuOptions.add(new MenuOption(2));
        menuOptions.add(new MenuOption(9));
        menuOptions.add(new MenuOption(3));
        menuOptions.add(new MenuOption(11));
        menuOptions.add(new MenuOption(5));
        menuOptions.add(new MenuOption(6));
        menuOptions.add(new MenuOption(8));
        menuOptions.add(new MenuOption(10));
        menuOptions.add(new MenuOption(0));
        menuOptions.add(new MenuOption(1));
        menuOptions.add(new MenuOption(12));
    }

    /**
     * Opens the "OnTrack" preferences file only once, on the first call. Every accessor below
     * calls this first, so none of them needs an explicit setup step, but each one needs
     * ApplicationManager to already hold a context.
     */
    public void createSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = ApplicationManager.getContext().getSharedPreferences("OnTrack", Context.MODE_PRIVATE);
        }
    }

    /**
     * apply makes the new value visible to reads at once and writes it to disk in the background.
     */
    public void setSharedPreference(String key, String value) {
        createSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setSharedPreference(String key, boolean value) {
        createSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setSharedPreference(String key, int value) {
        createSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns true for a key stored under any value type, not only strings.
     */
    public boolean hasSharedPreference(String key) {
        createSharedPreferences();
        return sharedPreferences.contains(key);
    }

    /**
     * Returns null when the key is missing. SharedPreferences throws ClassCastException if the key
     * holds a non-string value.
     */
    public String getSharedPreference(String key) {
        createSharedPreferences();
        return sharedPreferences.getString(key, null);
    }

    /**
     * A missing key reads as false, the same as a stored false; hasSharedPreference tells the two
     * apart.
     */
    public boolean getSharedPreferenceBoolean(String key) {
        createSharedPreferences();
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    public int getSharedPreferenceInt(String key) {
        createSharedPreferences();
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * Used by logout to drop the session token and organization logos.
     */
    private void removeSharedPrefrence(String key) {
        createSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public ArrayList<CommonProblem> getCommonProblems() {
        return commonProblems;
    }

    public void setCommonProblems(ArrayList<CommonProblem> commonProblems) {
        this.commonProblems = commonProblems;
    }

    public ArrayList<IssueTicket> getIssueTickets() {
        return issueTickets;
    }

    public void setIssueTickets(ArrayList<IssueTicket> issueTickets) {
        this.issueTickets = issueTickets;
    }

    public CommonProblem getSelectedCommonProblem() {
        return selectedCommonProblem;
    }

    public void setSelectedCommonProblem(CommonProblem selectedCommonProblem) {
        this.selectedCommonProblem = selectedCommonProblem;
    }

    public IssueTicket getSelectedIssueTicket() {
        return selectedIssueTicket;
    }

    public void setSelectedIssueTicket(IssueTicket selectedIssueTicket) {
        this.selectedIssueTicket = selectedIssueTicket;
    }

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(ArrayList<Organization> organizations) {
        this.organizations = organizations;
    }

    public Organization getSelectedOrganization() {
        return selectedOrganization;
    }

    public void setSelectedOrganization(Organization selectedOrganization) {
        this.selectedOrganization = selectedOrganization;
    }

    public Vehicle getSelectedVehicle() {
        return selectedVehicle;
    }

    /**
     * A non-null vehicle subscribes the push manager to the channel named by its tracking device's
     * IMEI, so the vehicle must have a tracking device. Passing null only clears the field and
     * makes no push call.
     */
    public void setSelectedVehicle(Vehicle selectedVehicle) {
        this.selectedVehicle = selectedVehicle;
        if (selectedVehicle!=null)
            PusherManager.getInstance().subscribeToDeviceChannel(selectedVehicle.getTrackingDevice().getImei());
    }

    public RouteSchedule getSelectedRouteSchedule() {
        return selectedRouteSchedule;
    }

    /**
     * Clears the incidents list on the schedule object passed in, so any other holder of that same
     * object sees the cleared list too. The map's stops and line are dropped, so the map loads them
     * for this schedule.
     */
    public void setSelectedRouteSchedule(RouteSchedule selectedRouteSchedule) {
        this.selectedRouteSchedule = selectedRouteSchedule;
        mapStops = null;
        mapTrackedPoints = null;
        // A null schedule is accepted and clears the selection without touching any incident list.
        if (selectedRouteSchedule!=null)
            selectedRouteSchedule.getIncidents().clear();
    }

    public Vehicle getSelectedProfileVehicle() {
        return selectedProfileVehicle;
    }

    public void setSelectedProfileVehicle(Vehicle selectedProfileVehicle) {
        this.selectedProfileVehicle = selectedProfileVehicle;
    }

    public RouteSchedule getSelectedProfileRouteSchedule() {
        return selectedProfileRouteSchedule;
    }

    public void setSelectedProfileRouteSchedule(RouteSchedule selectedProfileRouteSchedule) {
        this.selectedProfileRouteSchedule = selectedProfileRouteSchedule;
    }

    public Trackable getSelectedProfileTrackable() {
        return selectedProfileTrackable;
    }

    public void setSelectedProfileTrackable(Trackable selectedProfileTrackable) {
        this.selectedProfileTrackable = selectedProfileTrackable;
    }

    public Stop getSelectedStop() {
        return selectedStop;
    }

    public void setSelectedStop(Stop selectedStop) {
        this.selectedStop = selectedStop;
    }

    /**
     * The listener is set on the shared Dialogs instance before the dialog is shown, so pressing
     * the accept button runs logout with the same context.
     */
    public void invalidSession(final Context context){
        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
            @Override
            public void onDialogButtonClick(int button) {
                logout(context);
            }
        });
        Dialogs.getInstance().showAcceptDialogWithEvent(context, context.getString(R.string.ws_invalid_session_title), context.getString(R.string.ws_invalid_session_message), context.getString(R.string.accept), false);
    }

    /**
     * Removes the stored token and logos first, then broadcasts "event_logout" so open screens can
     * react. After that it clears in-memory state and the push manager and stops messaging topics
     * before it starts LoginActivity. The "ORGANIZATION_TOPICS" preference is read here but never
     * removed.
     */
    public void logout(Context context){
        removeSharedPrefrence("SESSION_TOKEN");
        removeSharedPrefrence("ORGANIZATION_LOGOS");
        Intent intent = new Intent("event_logout");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        reset();
        PusherManager.getInstance().reset();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("assistant");
        String topics = OnTrackManager.getInstance().getSharedPreference("ORGANIZATION_TOPICS");
        if (topics != null && !topics.isEmpty()) {
            // Topics are stored as one ampersand-joined string, so "a&b" unsubscribes from topic
            // "a" and then from topic "b".
            String[] topicList = topics.split("&");
            for (String topic : topicList) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        }
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public Novelty getSelectedNovelty() {
        return selectedNovelty;
    }

    public void setSelectedNovelty(Novelty selectedNovelty) {
        this.selectedNovelty = selectedNovelty;
    }

    /**
     * Searches each organization's user's schedules in order and returns the first whose id equals
     * the argument. It returns null when organizations are not loaded or nothing matches. Each
     * schedule id must be non-null, because equals is called on it.
     */
    public RouteSchedule getRouteScheduleById(String routeScheduleId) {
        if (organizations!=null) {
            for (Organization organization : organizations) {
                for (RouteSchedule routeSchedule : organization.getUser().getAllRouteSchedules()) {
                    if (routeSchedule.getId().equals(routeScheduleId)) {
                        return routeSchedule;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps a report code to its localized title, and any unlisted code gives "". The abbreviation
     * must be non-null, because equals is called on it.
     */
    public String getReportTitleByAbbreviation(String abbreviation, Context context) {
        if (abbreviation.equals("RE-ACC")){
            return context.getString(R.string.report_accident);
        }
        else if (abbreviation.equals("RE-MF")){
            return context.getString(R.string.report_mechanical_failure);
        }
        else if (abbreviation.equals("RE-BEH")){
            return context.getString(R.string.report_behaviour);
        }
        else if (abbreviation.equals("RE-HEA")){
            return context.getString(R.string.report_health);
        }
        else if (abbreviation.equals("RE-WR")){
            return context.getString(R.string.report_wrong_route);
        }
        else if (abbreviation.equals("RE-TR")){
            return context.getString(R.string.report_traffic);
        }
        else if (abbreviation.equals("RE-OT")){
            return context.getString(R.string.report_other);
        }
        else
            return "";
    }

    /**
     * Same lookup as getReportTitleByAbbreviation but for street report codes: an unknown code
     * gives "" and a null code throws.
     */
    public String getStreetReportTitleByAbbreviation(String abbreviation, Context context) {
        if (abbreviation.equals("SR-POT")){
            return context.getString(R.string.street_report_pothole);
        }
        else if (abbreviation.equals("SR-DRA")){
            return context.getString(R.string.street_report_drain);
        }
        else if (abbreviation.equals("SR-CRO")){
            return context.getString(R.string.street_report_crossroads);
        }
        else if (abbreviation.equals("SR-TRA")){
            return context.getString(R.string.street_report_traffic_light);
        }
        else if (abbreviation.equals("SR-TUR")){
            return context.getString(R.string.street_report_turn);
        }
        else if (abbreviation.equals("SR-WAV")){
            return context.getString(R.string.street_report_undulations);
        }
        else if (abbreviation.equals("SR-HAR")){
            return context.getString(R.string.street_report_hard_access);
        }
        else if (abbreviation.equals("SR-STO")){
            return context.getString(R.string.street_report_congested_stop);
        }
        else if (abbreviation.equals("SR-STR")){
            return context.getString(R.string.street_report_bad_street);
        }
        else if (abbreviation.equals("SR-REV")){
            return context.getString(R.string.street_report_dangerous_reverse);
        }
        else if (abbreviation.equals("SR-SLI")){
            return context.getString(R.string.street_report_slim_road);
        }
        else if (abbreviation.equals("SR-DOW")){
            return context.getString(R.string.street_report_down_hill);
        }
        else if (abbreviation.equals("SR-LAN")){
            return context.getString(R.string.street_report_train_lane);
        }
        else if (abbreviation.equals("SR-HEI")){
            return context.getString(R.string.street_report_height_restriction);
        }
        else if (abbreviation.equals("SR-WOR")){
            return context.getString(R.string.street_report_workers_on_road);
        }
        else if (abbreviation.equals("SR-FAL")){
            return context.getString(R.string.street_report_falling_rocks);
        }
        else if (abbreviation.equals("SR-BUS")){
            return context.getString(R.string.street_report_buses_parking_on_turn);
        }
        else if (abbreviation.equals("SR-WPA")){
            return context.getString(R.string.street_report_wrong_parking);
        }
        else if (abbreviation.equals("SR-TRE")){
            return context.getString(R.string.street_report_trees_on_road);
        }
        else if (abbreviation.equals("SR-CLO")){
            return context.getString(R.string.street_report_close_road);
        }
        else if (abbreviation.equals("SR-LIG")){
            return context.getString(R.string.street_report_bad_visibility);
        }
        else if (abbreviation.equals("SR-SIG")){
            return context.getString(R.string.street_report_no_signals);
        }
        else if (abbreviation.equals("SR-DAM")){
            return context.getString(R.string.street_report_damages);
        }
        else if (abbreviation.equals("SR-TDA")){
            return context.getString(R.string.street_report_dangerous_turn);
        }
        else if (abbreviation.equals("SR-ANI")){
            return context.getString(R.string.street_report_animals);
        }
        else if (abbreviation.equals("SR-TRU")){
            return context.getString(R.string.street_report_entrance_and_exit_big_vehicles);
        }
        else if (abbreviation.equals("SR-ISS")){
            return context.getString(R.string.street_report_dangerous_spot);
        }
        else if (abbreviation.equals("SR-SB")){
            return context.getString(R.string.street_report_speed_bump);
        }
        else
            return "";
    }

    public String getCurrentStoreAppVersion() {
        return currentStoreAppVersion;
    }

    public void setCurrentStoreAppVersion(String currentStoreAppVersion) {
        this.currentStoreAppVersion = currentStoreAppVersion;
    }

    public long getLastDriverInformationLoad() {
        return lastDriverInformationLoad;
    }

    public void setLastDriverInformationLoad(long lastDriverInformationLoad) {
        this.lastDriverInformationLoad = lastDriverInformationLoad;
    }

    /**
     * Increments before returning, so the first call gives 1, the next 2, and each call gives a
     * fresh id.
     */
    public int getNotificationId() {
        notificationId++;
        return notificationId;
    }

    /**
     * Signals any running replay to stop before starting a new one. The old thread exits once its
     * current sleep ends, because the loop checks the flag only between sleeps.
     */
    public void demo(){
        if (demoThread != null)
            demoThread.stopDemo();
        demoThread = new DemoThread();
        demoThread.start();
    }

    /**
     * Sends the point at demoIndex to DemoManager and moves the index forward, wrapping to 0 after
     * the last point. It returns the gap in milliseconds to the next point. For example, points
     * stamped 3 seconds apart return 3000. With no selected schedule, or a gap of zero or less
     * (such as when the list wraps from last to first), it returns the default 5000. The demo
     * point list must hold at least one point.
     */
    private long sendDemoPoint(){
        long wait = 5000;
        // Reads the field once so the whole step uses one schedule even if the selection changes
        // while this runs.
        RouteSchedule routeSchedule = selectedRouteSchedule;
        if (routeSchedule != null) {
            // Resets a stale index, for example one left over from a longer list on a previously
            // selected schedule.
            if (demoIndex >= routeSchedule.getDemoPoints().size())
                demoIndex = 0;
            TrackedPoint lastPointSent = routeSchedule.getDemoPoints().get(demoIndex);
            TrackedPoint currentPoint;
            if (demoIndex == routeSchedule.getDemoPoints().size() - 1)
                demoIndex = 0;
            else
                demoIndex++;

            currentPoint = routeSchedule.getDemoPoints().get(demoIndex);
            DemoManager.getInstance().onLocationChanged(lastPointSent);
            // With a single demo point the index wraps back to that same point, the gap is 0 and
            // the wait stays 5000.
            if (currentPoint.getDate().getMillis() - lastPointSent.getDate().getMillis() > 0) {
                wait = currentPoint.getDate().getMillis() - lastPointSent.getDate().getMillis();
            }
        }

        return wait;
    }

    /**
     * Also resets demoIndex, so the next demo starts from the first point. reset and demo do not
     * reset the index.
     */
    public void stopDemo(){
        if (demoThread != null) {
            demoThread.stopDemo();
            demoThread = null;
        }
        demoIndex = 0;
    }

    public boolean isMapModeActivated() {
        return mapModeActivated;
    }

    public void setMapModeActivated(boolean mapModeActivated) {
        this.mapModeActivated = mapModeActivated;
    }

    public ArrayList<Stop> getMapStops() {
        return mapStops;
    }

    public void setMapStops(ArrayList<Stop> mapStops) {
        this.mapStops = mapStops;
    }

    public ArrayList<TrackedPoint> getMapTrackedPoints() {
        return mapTrackedPoints;
    }

    public void setMapTrackedPoints(ArrayList<TrackedPoint> mapTrackedPoints) {
        this.mapTrackedPoints = mapTrackedPoints;
    }

    public boolean getFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    /**
     * Loads the icons only once; a non-null iconBus marks that they are already loaded. Stop
     * markers are looked up by name, marker_0 to marker_50, through getIdentifier, so all 51
     * drawables must exist in the app package. The context is used only for that lookup.
     */
    public void loadIcons(Context context){
        if (iconBus == null) {
            iconBus = BitmapDescriptorFactory.fromResource(R.drawable.bus);
            iconPerspectiveBus = BitmapDescriptorFactory.fromResource(R.drawable.p_bus);
            iconSmallBus = BitmapDescriptorFactory.fromResource(R.drawable.small_bus);
            iconPerspectiveSmallBus = BitmapDescriptorFactory.fromResource(R.drawable.p_small_bus);
            iconVan = BitmapDescriptorFactory.fromResource(R.drawable.van);
            iconPerspectiveVan = BitmapDescriptorFactory.fromResource(R.drawable.p_van);
            iconCar = BitmapDescriptorFactory.fromResource(R.drawable.car);
            iconPerspectiveCar = BitmapDescriptorFactory.fromResource(R.drawable.p_car);
            iconTruck = BitmapDescriptorFactory.fromResource(R.drawable.truck);
            iconPerspectiveTruck = BitmapDescriptorFactory.fromResource(R.drawable.p_truck);

            stopMarkers = new ArrayList<>();
            for (int i = 0; i<= 50; i++){
                stopMarkers.add(BitmapDescriptorFactory.fromResource(context.getResources().getIdentifier("marker_"+i, "drawable", context.getPackageName())));
            }
        }
    }

    /**
     * Each vehicle icon getter returns null until loadIcons has run; the flag picks the
     * perspective drawable when true.
     */
    public BitmapDescriptor getBus(boolean isPerspective){
        return !isPerspective ? iconBus : iconPerspectiveBus;
    }

    public BitmapDescriptor getSmallBus(boolean isPerspective){
        return !isPerspective ? iconSmallBus : iconPerspectiveSmallBus;
    }

    public BitmapDescriptor getVan(boolean isPerspective){
        return !isPerspective ? iconVan : iconPerspectiveVan;
    }

    public BitmapDescriptor getCar(boolean isPerspective){
        return !isPerspective ? iconCar : iconPerspectiveCar;
    }

    public BitmapDescriptor getTruck(boolean isPerspective){
        return !isPerspective ? iconTruck : iconPerspectiveTruck;
    }

    /**
     * Numbers above 50 are clamped, so stop 73 gets marker_50. loadIcons must have run first, and
     * the number must not be negative.
     */
    public BitmapDescriptor getStopMarker(int number){
        if (number > 50)
            number = 50;

        return stopMarkers.get(number);
    }

    public long getLastLocationChangedUpdate() {
        return lastLocationChangedUpdate;
    }

    public void setLastLocationChangedUpdate(long lastLocationChangedUpdate) {
        System.out.println("YAY pffff");
        this.lastLocationChangedUpdate = lastLocationChangedUpdate;
    }

    public boolean mustShowStopTrackables() {
        return showStopTrackables;
    }

    public void setShowStopTrackables(boolean showStopTrackables) {
        this.showStopTrackables = showStopTrackables;
    }

    public boolean isMarkRemainingTrackables() {
        return markRemainingTrackables;
    }

    public void setMarkRemainingTrackables(boolean markRemainingTrackables) {
        this.markRemainingTrackables = markRemainingTrackables;
    }

    public Stop getCurrentStop() {
        return currentStop;
    }

    public void setCurrentStop(Stop currentStop) {
        this.currentStop = currentStop;
    }

    public ArrayList<MenuOption> getMenuOptions() {
        return menuOptions;
    }

    /**
     * Linear scan that compares each option's type with the given id.
     */
    public boolean hasMenuOption(int optionId){
        for (MenuOption menuOption : menuOptions){
            if (menuOption.getType() == optionId)
                return true;
        }
        return false;
    }

    /**
     * Appends without checking for duplicates, so the same option can appear twice.
     * removeMenuOption then removes only one copy per call.
     */
    public void addMenuOption(int optionId){
        menuOptions.add(new MenuOption(optionId));
    }

    /**
     * Removes only the first option of that type. The break is needed because continuing a
     * for-each over a list just modified would throw ConcurrentModificationException.
     */
    public void removeMenuOption(int optionId){
        for (MenuOption menuOption : menuOptions){
            if (menuOption.getType() == optionId){
                menuOptions.remove(menuOption);
                break;
            }
        }
    }

    /**
     * True as soon as any trackable on the selected schedule is preparing or loading. It returns
     * false when no schedule is selected.
     */
    public boolean loadingTrackables() {
        if (selectedRouteSchedule != null){
            for (Trackable trackable : selectedRouteSchedule.getTrackables()){
                if (trackable.isPreparing() || trackable.isLoading())
                    return  true;
            }
        }
        return false;
    }

    public RouteSchedule getSelectedRouteScheduleForTemplate() {
        return selectedRouteScheduleForTemplate;
    }

    public void setSelectedRouteScheduleForTemplate(RouteSchedule selectedRouteScheduleForTemplate) {
        this.selectedRouteScheduleForTemplate = selectedRouteScheduleForTemplate;
    }

    /**
     * Checks every schedule of every vehicle of each organization's user and returns true at the
     * first running one. It returns false when organizations are not loaded.
     */
    public boolean hasActiveRoutes() {
        if (organizations!= null){
            for (Organization organization : organizations){
                for (Vehicle vehicle : organization.getUser().getVehicles()) {
                    for (RouteSchedule routeSchedule: vehicle.getRouteSchedules()){
                        if (routeSchedule.isRunning())
                            return true;
                    }
                }
            }
        }

        return false;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getSelectedRouteType() {
        return selectedRouteType;
    }

    public void setSelectedRouteType(int selectedRouteType) {
        this.selectedRouteType = selectedRouteType;
    }

    /**
     * Stops the demo and clears the organizations and the three main selections. The profile
     * selections, map caches, menu options, icons, demoIndex and stored preferences are kept.
     * selectedVehicle is cleared directly, so no push subscription call is made.
     */
    public void reset() {
        if (demoThread != null) {
            demoThread.stopDemo();
            demoThread = null;
        }

        organizations = null;
        selectedOrganization = null;
        selectedVehicle = null;
        selectedRouteSchedule = null;
    }

    public boolean isTrainingModeEnabled() {
        return trainingModeEnabled;
    }

    public void setTrainingModeEnabled(boolean trainingModeEnabled) {
        this.trainingModeEnabled = trainingModeEnabled;
    }

    public int getActionBarColor() {
        return actionBarColor;
    }

    public void setActionBarColor(int actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public HealthTerms getHealthTerms() {
        return healthTerms;
    }

    /**
     * Terms count as accepted when none are held. Setting terms makes this false, and
     * acceptHealthTerms drops them so it turns true again.
     */
    public boolean areHealthTermsAccepted() {
        return this.getHealthTerms() == null;
    }

    public void acceptHealthTerms() {
        this.setHealthTerms(null);
    }

    public void setHealthTerms(HealthTerms healthTerms) {
        this.healthTerms = healthTerms;
    }

    public HealthFormTarget getSelectedHealthFormTarget() {
        return selectedHealthFormTarget;
    }

    public void setSelectedHealthFormTarget(HealthFormTarget selectedHealthFormTarget) {
        this.selectedHealthFormTarget = selectedHealthFormTarget;
    }

    public double getLastTemperature() {
        return lastTemperature;
    }

    public void setLastTemperature(double lastTemperature) {
        this.lastTemperature = lastTemperature;
    }

    /**
     * An inner class, so each loop calls the outer sendDemoPoint and follows whatever schedule is
     * selected on the manager at that moment.
     */
    public class DemoThread extends Thread{

        /**
         * Volatile so a stop request made from another thread is seen by the loop without extra
         * locking.
         */
        private volatile boolean runDemo = true;

        @Override
        public void run() {
            long wait;
            // An interrupt only cuts the current sleep short and is printed. The loop keeps going
            // until the flag is cleared.
            while (runDemo){
                wait = sendDemoPoint();
                try {
                    sleep(wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Private, but still callable from the enclosing manager because the class is nested. It
         * only clears the flag and does not interrupt the sleep.
         */
        private void stopDemo(){
            runDemo = false;
        }
    }
}
