/*
 * Converts server JSON into the app's entity objects and builds the JSON strings the app sends
 * back. Parsing methods either return what they build or push it into the OnTrackManager
 * singleton, which holds the shared state. loadUserInformation stores the whole organization list.
 * Later calls read the selected organization, vehicle or route schedule from that singleton and
 * attach their results there, so those selections must exist before the calls run.
 * loadUserInformationPart2 fills one given route schedule with its areas and trackables. Most text
 * fields go through the private getString helper, which turns null into an empty string, and a
 * missing required key ends a parse with a JSONException.
 */
package co.pellavio.ontracktrackables.managers;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Alarm;
import co.pellavio.ontracktrackables.entities.Animal;
import co.pellavio.ontracktrackables.entities.Announcement;
import co.pellavio.ontracktrackables.entities.Area;
import co.pellavio.ontracktrackables.entities.Caretaker;
import co.pellavio.ontracktrackables.entities.Category;
import co.pellavio.ontracktrackables.entities.CommonProblem;
import co.pellavio.ontracktrackables.entities.CompletedHealthForm;
import co.pellavio.ontracktrackables.entities.Criteria;
import co.pellavio.ontracktrackables.entities.Event;
import co.pellavio.ontracktrackables.entities.ExtraPassenger;
import co.pellavio.ontracktrackables.entities.FirstBusStop;
import co.pellavio.ontracktrackables.entities.Health;
import co.pellavio.ontracktrackables.entities.HealthForm;
import co.pellavio.ontracktrackables.entities.HealthItem;
import co.pellavio.ontracktrackables.entities.HealthOption;
import co.pellavio.ontracktrackables.entities.HealthReportType;
import co.pellavio.ontracktrackables.entities.HealthSection;
import co.pellavio.ontracktrackables.entities.HealthTerms;
import co.pellavio.ontracktrackables.entities.Incident;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.entities.Item;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.NoveltyCategory;
import co.pellavio.ontracktrackables.entities.NoveltyDependency;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.entities.Permission;
import co.pellavio.ontracktrackables.entities.Person;
import co.pellavio.ontracktrackables.entities.Point;
import co.pellavio.ontracktrackables.entities.PredefinedMessage;
import co.pellavio.ontracktrackables.entities.Report;
import co.pellavio.ontracktrackables.entities.Route;
import co.pellavio.ontracktrackables.entities.RouteArea;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Schedule;
import co.pellavio.ontracktrackables.entities.SecondaryCaretaker;
import co.pellavio.ontracktrackables.entities.ShowableNotification;
import co.pellavio.ontracktrackables.entities.Spot;
import co.pellavio.ontracktrackables.entities.Stop;
import co.pellavio.ontracktrackables.entities.StreetReport;
import co.pellavio.ontracktrackables.entities.Template;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.entities.TrackingDevice;
import co.pellavio.ontracktrackables.entities.User;
import co.pellavio.ontracktrackables.entities.VaccinationCertificate;
import co.pellavio.ontracktrackables.entities.Vehicle;
import co.pellavio.ontracktrackables.fragments.CreateExtraPassengerDialogFragment;
import co.pellavio.ontracktrackables.util.Convertions;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own. Everything a call produces is either
 * returned or written into OnTrackManager, so the effect of calling the same loader twice depends
 * on whether that loader replaces its target or adds to it.
 */
public class JSONManager {

    /**
     * Builds the device registration body as a JSON object string. Each argument is stored as
     * given, so a null argument is simply left out of the object rather than written as a JSON
     * null. The caller decides which identifier goes into the imei key.
     */
    public static String getDeviceInformation(String deviceId, String pushId, String brand, String model, String version, String appVersion) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("imei", deviceId);
        result.put("device_token", pushId);
        result.put("brand", brand);
        result.put("model", model);
        // The operating system is fixed to Android here instead of being passed in, so every call
        // reports the same os value whatever the caller supplies for brand, model and version.
        result.put("os", "Android");
        result.put("version", version);
        result.put("app_version", appVersion);
        return result.toString();
    }

    /**
     * Stores the session token and the login email as shared preferences under SESSION_TOKEN and
     * USER_LOGIN. Both keys must be present in the response, or getString throws before anything
     * is stored. A JSON null for either one is stored as an empty string.
     */
    public static void setSessionToken(JSONObject json) throws JSONException {
        String sessionToken = getString(json, "token");
        String email = getString(json, "email");
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", sessionToken);
        OnTrackManager.getInstance().setSharedPreference("USER_LOGIN", email);
    }

    /**
     * Parses the login or profile response and replaces the whole organization list in
     * OnTrackManager. For each organization it builds the permissions, the user, that user's
     * health forms, vehicles, route schedules and checklist, and the notification types, in nested
     * order. It then stores the list and, when present, the health terms. Most keys are read with
     * getters that throw when absent. Only the keys guarded by has() are optional, so a single
     * missing required key aborts the whole load.
     */
    public static void loadUserInformation(JSONObject json) throws JSONException {
	    // The versions array is optional. For each entry that matches the conditions below, the
	    // store version is overwritten, so when several entries match, the last one wins.
	    if (json.has("versions")) {
            JSONArray versionsArray = json.getJSONArray("versions");
            for (int i = 0; i < versionsArray.length(); i++) {
                JSONObject jsonObject = versionsArray.getJSONObject(i);
                String appName = getString(jsonObject, "fk_app_name");
                String os = getString(jsonObject, "fk_os");
                String version = getString(jsonObject, "version");
                // mandatory counts as true only when the value is exactly 1. A value of 0 or 2
                // leaves the entry ignored.
                boolean mandatory = jsonObject.getInt("mandatory") == 1;
                if (appName.equals("otg_driver") && os.equalsIgnoreCase("Android") && version.split("\\.").length == 3 && mandatory) {
                    OnTrackManager.getInstance().setCurrentStoreAppVersion(version);
                }
            }
        }
        // fixed_imei is required and becomes the app's IMEI in OnTrackManager before any
        // organization is parsed.
        String deviceId = getString(json, "fixed_imei");
        OnTrackManager.getInstance().setImei(deviceId);
        JSONArray organizationsJson = json.getJSONArray("organizations");
        ArrayList<Organization> organizations = new ArrayList<>();
        // The logo list preference is reset before the loop, so it is rebuilt from this response.
        // Each organization with an app_image appends to it further down.
        OnTrackManager.getInstance().setSharedPreference("ORGANIZATION_LOGOS", null);
        for (int i = 0; i < organizationsJson.length(); i++) {
            JSONObject organizationJson = organizationsJson.getJSONObject(i);
            ArrayList<Permission> permissions = new ArrayList<>();
            String id = getString(organizationJson, "id");
            String idOrganization = getString(organizationJson, "id_organization");
            String name = getString(organizationJson, "name");
            int type = organizationJson.getInt("type");
            String description = getString(organizationJson, "description");
            String address = getString(organizationJson, "address");
            String phoneNumber = getString(organizationJson, "mobile_phone");
            String localPhone = getString(organizationJson, "local_phone");
            String supportEmail = getString(organizationJson, "email");
            double latitude = organizationJson.getDouble("latitude");
            double longitude = organizationJson.getDouble("longitude");
            String country = getString(organizationJson, "country");
            String city = getString(organizationJson, "city");
            String imageURL = getString(organizationJson, "image");
            // Any value other than 1 for without_service means the organization has routes. For
            // example, 0 gives true and 1 gives false.
            boolean hasRoutes = organizationJson.getInt("without_service") == 1 ? false : true;
            // This test is inverted compared with the one above: only 0 means not
            // external-device-based, and any other value gives true.
            boolean isExternalDeviceBased = organizationJson.getInt("external_device_based") == 0 ? false : true;
            // estimated_times_enabled is optional. A missing key and any value other than 1 both
            // give false.
            boolean isETimed = organizationJson.has("estimated_times_enabled") && organizationJson.getInt("estimated_times_enabled") == 1;
            String role = getString(organizationJson, "role");
            int notifyTrackablesInVehicle = organizationJson.getInt("in_vehicle_event_enabled");
            // app_image is optional and stays null when absent. The null matters later, because
            // only a non-null app_image is added to the stored logo list.
            String appImage = organizationJson.has("app_image") ? getString(organizationJson, "app_image") : null;
            boolean qrMarking = organizationJson.has("qr_marking") && organizationJson.getInt("qr_marking") == 1;
            // Each permission sits three levels deep: organization role permission, then
            // role_permission, then permission. The outer state is kept together with the
            // permission's id, abbreviation and the role it belongs to. All three levels are
            // required for every entry.
            JSONArray permissionsJSON = organizationJson.getJSONArray("organization_role_permissions");
            for (int j = 0; j < permissionsJSON.length(); j++) {
                JSONObject permissionJSON = permissionsJSON.getJSONObject(j);
                int state = permissionJSON.getInt("state");
                JSONObject permissionObject = permissionJSON.getJSONObject("role_permission");
                String roleId = getString(permissionObject, "fk_role");
                JSONObject permJSON = permissionObject.getJSONObject("permission");
                int permissionId = permJSON.getInt("id");
                String abbreviation = getString(permJSON, "abbreviation");
                permissions.add(new Permission(permissionId, abbreviation, roleId, state));
            }
            JSONObject userJSON = organizationJson.getJSONObject("person");
            String personId = getString(userJSON, "id");
            String firstName = getString(userJSON, "first_name");
            String lastName = getString(userJSON, "last_name");
            String userPhone = getString(userJSON, "mobile_phone");
            String userAddress = getString(userJSON, "address");
            String userImageURL = getString(userJSON, "image");
            String userCountry = getString(userJSON, "country");
            String userCity = getString(userJSON, "city");
            String neighborhood = getString(userJSON, "neighborhood");
            // new_announcements is a required count on the person object, so a response without it
            // fails the whole load.
            int numberOfAnnouncements = userJSON.getInt("new_announcements");
            // A person role of -1 marks that fk_person_role was absent. Unlike most fields here,
            // its absence does not throw.
            int personRoleId = userJSON.has("fk_person_role") ? userJSON.getInt("fk_person_role") : -1;
            JSONObject health = userJSON.getJSONObject("health");
            VaccinationCertificate vaccinationCertificate = null;
            // The vaccination certificate is optional. When it is present, url is required and
            // url_2 is optional and null when missing. Both are read with the raw getString, so a
            // JSON null arrives as the text null rather than an empty string.
            if (health.has("vaccination_certificate")){
                JSONObject jsonVaccinationCertificate = health.getJSONObject("vaccination_certificate");
                int certificateId = jsonVaccinationCertificate.getInt("id");
                String url = jsonVaccinationCertificate.getString("url");
                String url2 = jsonVaccinationCertificate.has("url_2") ? jsonVaccinationCertificate.getString("url_2") : null;
                vaccinationCertificate = new VaccinationCertificate(certificateId, url, url2);
            }
            // Each completed form keeps its daily and risk flags together with the date it was
            // filled in, converted to device-local time.
            JSONArray completedForms = health.getJSONArray("history");
            ArrayList<CompletedHealthForm> history = new ArrayList<>();
            for (int j = 0; j < completedForms.length(); j++) {
                JSONObject completedFormJSON = completedForms.getJSONObject(j);
                int daily = completedFormJSON.getInt("daily");
                int risk = completedFormJSON.getInt("risk");
                String dateString = getString(completedFormJSON, "date");
                // Joda's withZoneRetainFields keeps the parsed wall-clock fields and reinterprets
                // them as UTC, and withZone then moves that instant into the device's default
                // zone. For example, a server value of 10:00 on a device at UTC-5 becomes 05:00
                // local, at the same instant.
                DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC).withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
                history.add(new CompletedHealthForm(daily, risk, date));
            }
            // Builds each health form as form, then sections, then items, then options. The same
            // nesting is parsed again for the autodiagnostics list and for the optional
            // comorbidity and temperature forms below. Any change to the item keys has to be made
            // in all four places.
            JSONArray forms = health.getJSONArray("forms");
            ArrayList<HealthForm> healthForms = new ArrayList<>();
            for (int j = 0; j < forms.length(); j++) {
                JSONObject formObject = forms.getJSONObject(j);
                int formId = formObject.getInt("id");
                int formType = formObject.getInt("type");
                int daily = formObject.getInt("daily");
                String formName = getString(formObject, "name");
                JSONArray sections = formObject.getJSONArray("sections");
                HealthForm healthForm = new HealthForm(formId, formType, daily, formName);
                for (int k = 0; k < sections.length(); k++) {
                    JSONObject sectionObject = sections.getJSONObject(k);
                    int sectionId = sectionObject.getInt("id");
                    String sectionName = getString(sectionObject, "name");
                    JSONArray items = sectionObject.getJSONArray("items");
                    HealthSection healthSection = new HealthSection(sectionId, sectionName);
                    for (int l = 0; l < items.length(); l++) {
                        JSONObject itemObject = items.getJSONObject(l);
                        Integer itemId = itemObject.getInt("id");
                        String itemName = getString(itemObject, "name");
                        Integer mode = itemObject.getInt("mode");
                        // These optional item attributes use the private helpers, so a missing key
                        // becomes null instead of throwing. A key present with a JSON null still
                        // throws, because has() reports it as present.
                        Integer inputType = getInt(itemObject, "input_type", null);
                        Integer selectedOption = getInt(itemObject, "selected_option", null);
                        Integer requiredHealthItem = getInt(itemObject, "fk_required_health_item", null);
                        Integer requiredHealthOption = getInt(itemObject, "fk_required_health_option", null);
                        Double minValue = getDouble(itemObject, "min_value", null);
                        Double maxValue = getDouble(itemObject, "max_value", null);
                        HealthItem healthItem = new HealthItem(itemId, itemName, mode, inputType, selectedOption, requiredHealthItem, requiredHealthOption, minValue, maxValue);
                        // Only items with mode 1 carry an options array, and for them the array is
                        // required. Items with any other mode get no options, even if the JSON
                        // holds some.
                        if (healthItem.getMode().intValue() == 1) {
                            JSONArray options = itemObject.getJSONArray("options");
                            for (int m = 0; m < options.length(); m++) {
                                JSONObject option = options.getJSONObject(m);
                                Integer optionId = option.getInt("id");
                                String optionName = getString(option, "name");
                                // An option's risk is optional and stays null when absent, so
                                // consumers must allow for a missing risk.
                                Integer risk = getInt(option, "risk", null);
                                healthItem.addOption(new HealthOption(optionId, optionName, risk));
                            }
                        }
                        healthSection.addHealthItem(healthItem);
                    }
                    healthForm.addSection(healthSection);
                }
                healthForms.add(healthForm);
            }
            // Autodiagnostic forms use exactly the same structure as the regular forms but go into
            // a separate list, which is passed to Health as its own argument.
            JSONArray autodiagnostics = health.getJSONArray("autodiagnostics");
            ArrayList<HealthForm> autodiagnosticsForms = new ArrayList<>();
            for (int j = 0; j < autodiagnostics.length(); j++) {
                JSONObject formObject = autodiagnostics.getJSONObject(j);
                int formId = formObject.getInt("id");
                int formType = formObject.getInt("type");
                int daily = formObject.getInt("daily");
                String formName = getString(formObject, "name");
                JSONArray sections = formObject.getJSONArray("sections");
                HealthForm healthForm = new HealthForm(formId, formType, daily, formName);
                for (int k = 0; k < sections.length(); k++) {
                    JSONObject sectionObject = sections.getJSONObject(k);
                    int sectionId = sectionObject.getInt("id");
                    String sectionName = getString(sectionObject, "name");
                    JSONArray items = sectionObject.getJSONArray("items");
                    HealthSection healthSection = new HealthSection(sectionId, sectionName);
                    for (int l = 0; l < items.length(); l++) {
                        JSONObject itemObject = items.getJSONObject(l);
                        Integer itemId = itemObject.getInt("id");
                        String itemName = getString(itemObject, "name");
                        Integer mode = itemObject.getInt("mode");
                        Integer inputType = getInt(itemObject, "input_type", null);
                        Integer selectedOption = getInt(itemObject, "selected_option", null);
                        Integer requiredHealthItem = getInt(itemObject, "fk_required_health_item", null);
                        Integer requiredHealthOption = getInt(itemObject, "fk_required_health_option", null);
                        Double minValue = getDouble(itemObject, "min_value", null);
                        Double maxValue = getDouble(itemObject, "max_value", null);
                        HealthItem healthItem = new HealthItem(itemId, itemName, mode, inputType, selectedOption, requiredHealthItem, requiredHealthOption, minValue, maxValue);
                        if (healthItem.getMode().intValue() == 1) {
                            JSONArray options = itemObject.getJSONArray("options");
                            for (int m = 0; m < options.length(); m++) {
                                JSONObject option = options.getJSONObject(m);
                                Integer optionId = option.getInt("id");
                                String optionName = getString(option, "name");
                                Integer risk = getInt(option, "risk", null);
                                healthItem.addOption(new HealthOption(optionId, optionName, risk));
                            }
                        }
                        healthSection.addHealthItem(healthItem);
                    }
                    healthForm.addSection(healthSection);
                }
                autodiagnosticsForms.add(healthForm);
            }
            // filled is required, and getBoolean rejects anything that is not a boolean or the
            // text true/false.
            boolean filled = health.getBoolean("filled");
            HealthForm comorbidityForm = null;
            // This check needs both has() and isNull(). has() alone is true for an explicit JSON
            // null, and getJSONObject would then throw, so a null comorbidity_form leaves the form
            // as null instead of aborting the load.
            if (health.has("comorbidity_form") && !health.isNull("comorbidity_form")) {
                JSONObject formObject = health.getJSONObject("comorbidity_form");
                int formId = formObject.getInt("id");
                int formType = formObject.getInt("type");
                int daily = formObject.getInt("daily");
                String formName = getString(formObject, "name");
                JSONArray sections = formObject.getJSONArray("sections");
                comorbidityForm = new HealthForm(formId, formType, daily, formName);
                for (int k = 0; k < sections.length(); k++) {
                    JSONObject sectionObject = sections.getJSONObject(k);
                    int sectionId = sectionObject.getInt("id");
                    String sectionName = getString(sectionObject, "name");
                    JSONArray items = sectionObject.getJSONArray("items");
                    HealthSection healthSection = new HealthSection(sectionId, sectionName);
                    for (int l = 0; l < items.length(); l++) {
                        JSONObject itemObject = items.getJSONObject(l);
                        Integer itemId = itemObject.getInt("id");
                        String itemName = getString(itemObject, "name");
                        Integer mode = itemObject.getInt("mode");
                        Integer inputType = getInt(itemObject, "input_type", null);
                        Integer selectedOption = getInt(itemObject, "selected_option", null);
                        Integer requiredHealthItem = getInt(itemObject, "fk_required_health_item", null);
                        Integer requiredHealthOption = getInt(itemObject, "fk_required_health_option", null);
                        Double minValue = getDouble(itemObject, "min_value", null);
                        Double maxValue = getDouble(itemObject, "max_value", null);
                        HealthItem healthItem = new HealthItem(itemId, itemName, mode, inputType, selectedOption, requiredHealthItem, requiredHealthOption, minValue, maxValue);
                        if (healthItem.getMode().intValue() == 1) {
                            JSONArray options = itemObject.getJSONArray("options");
                            for (int m = 0; m < options.length(); m++) {
                                JSONObject option = options.getJSONObject(m);
                                Integer optionId = option.getInt("id");
                                String optionName = getString(option, "name");
                                Integer risk = getInt(option, "risk", null);
                                healthItem.addOption(new HealthOption(optionId, optionName, risk));
                            }
                        }
                        healthSection.addHealthItem(healthItem);
                    }
                    comorbidityForm.addSection(healthSection);
                }
            }
            HealthForm temperatureForm = null;
            // Handled like the comorbidity form: a missing or null temperature_form leaves it
            // null, and a present one is parsed with the same section, item and option rules.
            if (health.has("temperature_form") && !health.isNull("temperature_form")) {
                JSONObject formObject = health.getJSONObject("temperature_form");
                int formId = formObject.getInt("id");
                int formType = formObject.getInt("type");
                int daily = formObject.getInt("daily");
                String formName = getString(formObject, "name");
                JSONArray sections = formObject.getJSONArray("sections");
                temperatureForm = new HealthForm(formId, formType, daily, formName);
                for (int k = 0; k < sections.length(); k++) {
                    JSONObject sectionObject = sections.getJSONObject(k);
                    int sectionId = sectionObject.getInt("id");
                    String sectionName = getString(sectionObject, "name");
                    JSONArray items = sectionObject.getJSONArray("items");
                    HealthSection healthSection = new HealthSection(sectionId, sectionName);
                    for (int l = 0; l < items.length(); l++) {
                        JSONObject itemObject = items.getJSONObject(l);
                        Integer itemId = itemObject.getInt("id");
                        String itemName = getString(itemObject, "name");
                        Integer mode = itemObject.getInt("mode");
                        Integer inputType = getInt(itemObject, "input_type", null);
                        Integer selectedOption = getInt(itemObject, "selected_option", null);
                        Integer requiredHealthItem = getInt(itemObject, "fk_required_health_item", null);
                        Integer requiredHealthOption = getInt(itemObject, "fk_required_health_option", null);
                        Double minValue = getDouble(itemObject, "min_value", null);
                        Double maxValue = getDouble(itemObject, "max_value", null);
                        HealthItem healthItem = new HealthItem(itemId, itemName, mode, inputType, selectedOption, requiredHealthItem, requiredHealthOption, minValue, maxValue);
                        if (healthItem.getMode().intValue() == 1) {
                            JSONArray options = itemObject.getJSONArray("options");
                            for (int m = 0; m < options.length(); m++) {
                                JSONObject option = options.getJSONObject(m);
                                Integer optionId = option.getInt("id");
                                String optionName = getString(option, "name");
                                Integer risk = getInt(option, "risk", null);
                                healthItem.addOption(new HealthOption(optionId, optionName, risk));
                            }
                        }
                        healthSection.addHealthItem(healthItem);
                    }
                    temperatureForm.addSection(healthSection);
                }
            }
            // The regular forms, the filled flag, the history, the autodiagnostics, both optional
            // forms and the certificate are bundled into one Health object, which the User below
            // carries.
            Health userHealth = new Health(healthForms, filled, history, autodiagnosticsForms, comorbidityForm, temperatureForm, vaccinationCertificate);
            JSONArray vehiclesArray = userJSON.getJSONArray("vehicles");
            ArrayList<Vehicle> vehicles = new ArrayList<>();
            for (int j = 0; j < vehiclesArray.length(); j++) {
                JSONObject vehicleJSON = vehiclesArray.getJSONObject(j);
                String plate = JSONManager.getString(vehicleJSON, "plate");
                String alias = JSONManager.getString(vehicleJSON, "alias");
                String manufacturer = JSONManager.getString(vehicleJSON, "manufacturer");
                String model = JSONManager.getString(vehicleJSON, "model");
                String engine = JSONManager.getString(vehicleJSON, "engine");
                String year = JSONManager.getString(vehicleJSON, "year");
                int capacity = vehicleJSON.getInt("capacity");
                int type2 = vehicleJSON.getInt("type");
                String vImage = JSONManager.getString(vehicleJSON, "image");
                TrackingDevice trackingDevice = null;
                // The tracking device is optional. A vehicle without a device key gets a null
                // device. When the key is present, all five device fields, including max_speed,
                // are required.
                if (vehicleJSON.has("device")) {
                    JSONObject trackingDeviceJSON = vehicleJSON.getJSONObject("device");
                    String deviceImei = JSONManager.getString(trackingDeviceJSON, "imei");
                    String deviceBrand = JSONManager.getString(trackingDeviceJSON, "brand");
                    String deviceModel = JSONManager.getString(trackingDeviceJSON, "model");
                    String deviceImage = JSONManager.getString(trackingDeviceJSON, "image");
                    int maxSpeed = trackingDeviceJSON.getInt("max_speed");
                    trackingDevice = new TrackingDevice(deviceImei, deviceBrand, deviceModel, deviceImage, maxSpeed);
                }
                // Route schedules are built before their Vehicle exists, so they get no vehicle
                // reference here. The link is made after the organization is complete, further
                // down.
                JSONArray routeSchedulesArray = vehicleJSON.getJSONArray("route_schedules");
                ArrayList<RouteSchedule> routeSchedules = new ArrayList<>();
                for (int k = 0; k < routeSchedulesArray.length(); k++) {
                    JSONObject routeScheduleJSON = routeSchedulesArray.getJSONObject(k);
                    String routeScheduleId = JSONManager.getString(routeScheduleJSON, "id");
                    int routeScheduleStatus = routeScheduleJSON.getInt("status");
                    // Emergency mode defaults to false and is true only when emergency_mode is
                    // present and equals 1.
                    boolean isRouteScheduleInEmergency = false;
                    if (routeScheduleJSON.has("emergency_mode")) {
                        isRouteScheduleInEmergency = routeScheduleJSON.getInt("emergency_mode") == 1;
                    }
                    FirstBusStop firstBusStop = null;
                    if (routeScheduleJSON.has("first_bus_stop")) {
                        JSONObject firstStopJSON = routeScheduleJSON.getJSONObject("first_bus_stop");
                        double latitude2 = firstStopJSON.getDouble("latitude");
                        double longitude2 = firstStopJSON.getDouble("longitude");
                        firstBusStop = new FirstBusStop(latitude2, longitude2);
                    }

                    // replacement_plate stays null when the key is absent, but a present JSON null
                    // becomes an empty string through getString. Code reading it may need to
                    // handle both.
                    String replacementPlate = routeScheduleJSON.has("replacement_plate") ? JSONManager.getString(routeScheduleJSON, "replacement_plate") : null;
                    JSONObject routeJSONObject = routeScheduleJSON.getJSONObject("route");
                    int id3 = routeJSONObject.getInt("id");
                    String name2 = JSONManager.getString(routeJSONObject, "name");
                    String code = JSONManager.getString(routeJSONObject, "code");
                    int type3 = routeJSONObject.getInt("type");
                    // Attendance defaults to true: a route without has_attendance is treated as
                    // having attendance, and a present value counts only when it is 1.
                    boolean hasAttendance = !routeJSONObject.has("has_attendance") || routeJSONObject.getInt("has_attendance") == 1;
                    JSONObject scheduleJSONObject = routeScheduleJSON.getJSONObject("schedule");
                    String scheduleId = JSONManager.getString(scheduleJSONObject, "id");
                    String scheduleName = JSONManager.getString(scheduleJSONObject, "name");
                    // Every weekday flag is required and is true only for the value 1.
                    boolean monday = scheduleJSONObject.getInt("monday") == 1;
                    boolean tuesday = scheduleJSONObject.getInt("tuesday") == 1;
                    boolean wednesday = scheduleJSONObject.getInt("wednesday") == 1;
                    boolean thursday = scheduleJSONObject.getInt("thursday") == 1;
                    boolean friday = scheduleJSONObject.getInt("friday") == 1;
                    boolean saturday = scheduleJSONObject.getInt("saturday") == 1;
                    boolean sunday = scheduleJSONObject.getInt("sunday") == 1;
                    String startTimeJSON = JSONManager.getString(scheduleJSONObject, "start_time");
                    // Schedule start and end times are parsed with formatDateTime and kept as
                    // parsed. Unlike the event dates, they get no UTC-to-local conversion.
                    DateTime startTime = Convertions.formatDateTime(startTimeJSON);
                    String endTimeJSON = JSONManager.getString(scheduleJSONObject, "end_time");
                    DateTime endTime = Convertions.formatDateTime(endTimeJSON);
                    Schedule schedule = new Schedule(scheduleId, scheduleName, startTime, endTime, monday, tuesday, wednesday, thursday, friday, saturday, sunday);
                    Route route = new Route(id3, name2, code, type3, hasAttendance);
                    ArrayList<TrackedPoint> demoPoints = new ArrayList<>();
                    // Demo points are optional, and a route schedule without them gets an empty
                    // list, not null. Their dates are used as formatDate returns them, without the
                    // UTC reinterpretation.
                    if (routeScheduleJSON.has("demo_points")) {
                        JSONArray demoPointsJSON = routeScheduleJSON.getJSONArray("demo_points");
                        for (int demoPointIndex = 0; demoPointIndex < demoPointsJSON.length(); demoPointIndex++) {
                            JSONObject demoPointObject = demoPointsJSON.getJSONObject(demoPointIndex);
                            double latitude2 = demoPointObject.getDouble("latitude");
                            double longitude2 = demoPointObject.getDouble("longitude");
                            int speed = demoPointObject.getInt("speed");
                            int bearing = demoPointObject.getInt("bearing");
                            int numberOfSatellites = demoPointObject.getInt("number_of_satellites");
                            String dateString2 = JSONManager.getString(demoPointObject, "date");
                            demoPoints.add(new TrackedPoint(new LatLng(latitude2, longitude2), speed, bearing, numberOfSatellites, Convertions.formatDate(dateString2)));
                        }
                        // The list is reversed after it is built, so it runs opposite to the
                        // response order. For example, points A, B, C arrive and are stored as C,
                        // B, A.
                        Collections.reverse(demoPoints);
                    }
                    routeSchedules.add(new RouteSchedule(routeScheduleId, routeScheduleStatus, route, schedule, isRouteScheduleInEmergency, demoPoints, firstBusStop, replacementPlate));
                }
                // cantDrive is false when should_drive is absent. When the key is present, any
                // value other than 1 means the vehicle cannot be driven.
                boolean cantDrive = vehicleJSON.has("should_drive") ? vehicleJSON.getInt("should_drive") != 1 : false;
                Template checklist = null;
                // The checklist is optional. When present, every category needs a criterias array
                // and every criteria an items array, or the load fails.
                if (vehicleJSON.has("checklist")) {
                    JSONObject checklistJSON = vehicleJSON.getJSONObject("checklist");
                    String checklistName = getString(checklistJSON, "name");
                    ArrayList<Category> categories = new ArrayList<>();
                    JSONArray categoriesJSON = checklistJSON.getJSONArray("categories");
                    for (int categoryIndex = 0; categoryIndex < categoriesJSON.length(); categoryIndex++) {
                        JSONObject categoryJSON = categoriesJSON.getJSONObject(categoryIndex);
                        String categoryName = getString(categoryJSON, "name");
                        ArrayList<Criteria> criterias = new ArrayList<>();
                        JSONArray criteriasJSON = categoryJSON.getJSONArray("criterias");
                        int criteriaIndex;
                        for (criteriaIndex = 0; criteriaIndex < criteriasJSON.length(); criteriaIndex++) {
                            JSONObject criteriaJSON = criteriasJSON.getJSONObject(criteriaIndex);
                            String details = getString(criteriaJSON, "details");
                            ArrayList<Item> items = new ArrayList<>();
                            JSONArray itemsJSON = criteriaJSON.getJSONArray("items");
                            int itemIndex;
                            for(itemIndex = 0; itemIndex < itemsJSON.length(); itemIndex++) {
                                JSONObject itemJSON = itemsJSON.getJSONObject(itemIndex);
                                String itemName = getString(itemJSON, "name");
                                boolean required = itemJSON.getInt("required") == 1;
                                // Items are numbered by their 1-based position. The first number
                                // is the criteria's position in its category and the second is the
                                // item's position in that criteria. For example, the second item
                                // of the first criteria gets (1, 2). Numbering restarts for every
                                // category and every criteria.
                                Item item = new Item(criteriaIndex+1, itemIndex+1, itemName, required);
                                items.add(item);
                            }
                            // After the item loop, criteriaIndex still holds this criteria's
                            // position, so the criteria number matches the first number given to
                            // its items.
                            Criteria criteria = new Criteria(criteriaIndex+1, details, items);
                            criterias.add(criteria);
                        }
                        Category category = new Category(categoryName, criterias);
                        categories.add(category);
                    }
                    checklist = new Template(checklistName, categories);
                }
                Vehicle vehicle = new Vehicle(plate, alias, manufacturer, model, engine, year, capacity, type2, vImage, trackingDevice, routeSchedules, checklist, cantDrive);
                vehicles.add(vehicle);
            }
            // available_notifications is required. These entries are the notification types that
            // newAnnouncement later looks up by abbreviation.
            JSONArray notificationsArray = userJSON.getJSONArray("available_notifications");
            ArrayList<Notification> notifications = new ArrayList<>();
            for (int j = 0; j < notificationsArray.length(); j++) {
                JSONObject notificationJSON = notificationsArray.getJSONObject(j);
                String id4 = getString(notificationJSON, "id");
                String abbreviation2 = getString(notificationJSON, "abbreviation");
                String image = getString(notificationJSON, "image");
                notifications.add(new Notification(id4, abbreviation2, image));
            }
            // The user carries the vehicles, notification types and health parsed above.
            // Announcements are not part of this response and are set later by loadAnnouncements.
            User user = new User(personId, firstName, lastName, userPhone, userAddress, userImageURL, userCountry, userCity, neighborhood, numberOfAnnouncements, vehicles, notifications, userHealth, personRoleId);
            ArrayList<PredefinedMessage> predefinedReportMessages = new ArrayList<>();
            // Predefined report messages are optional, and an organization without them gets an
            // empty list.
            if (organizationJson.has("report_predefined_messages")) {
                JSONArray predefinedMessagesJSON = organizationJson.getJSONArray("report_predefined_messages");
                for (int j = 0; j < predefinedMessagesJSON.length(); j++) {
                    JSONObject jsonObject = predefinedMessagesJSON.getJSONObject(j);
                    int predefinedId = jsonObject.getInt("id");
                    String abbreviation = getString(jsonObject, "abbreviation");
                    String message = getString(jsonObject, "message");
                    predefinedReportMessages.add(new PredefinedMessage(predefinedId, abbreviation, message));
                }
            }

            // Health report types are optional, and an organization without them gets an empty
            // list. Each entry needs id, name and target_type.
            ArrayList<HealthReportType> healthReportTypes = new ArrayList<>();
            if (organizationJson.has("health_report_types")) {
                JSONArray reportTypesJSON = organizationJson.getJSONArray("health_report_types");
                for (int j = 0; j < reportTypesJSON.length(); j++) {
                    JSONObject jsonObject = reportTypesJSON.getJSONObject(j);
                    int reportId = jsonObject.getInt("id");
                    String name3 = getString(jsonObject, "name");
                    Integer targetType = jsonObject.getInt("target_type");
                    healthReportTypes.add(new HealthReportType(reportId, name3, targetType));
                }
            }
            // These three flags are required and count as enabled only for the value 1.
            boolean showDiseases = organizationJson.getInt("show_c19") == 1;
            boolean temperatureEnabled = organizationJson.getInt("temperature_enabled") == 1;
            boolean idCard = organizationJson.getInt("virtual_id_card") == 1;
            Organization organization = new Organization(id, idOrganization, name, type, description, address, phoneNumber, localPhone, supportEmail, latitude, longitude, country, city, imageURL, user, hasRoutes, permissions, isExternalDeviceBased, isETimed, role, notifyTrackablesInVehicle, predefinedReportMessages, healthReportTypes, showDiseases, temperatureEnabled, idCard, appImage, qrMarking);
            // Logos are joined with "<<" in organization order. For example, organizations with
            // app images a and b store "a<<b". When the stored value reads back as null, the first
            // image is stored alone with no separator.
            if (appImage != null) {
                String logos = OnTrackManager.getInstance().getSharedPreference("ORGANIZATION_LOGOS");
                if (logos == null) {
                    OnTrackManager.getInstance().setSharedPreference("ORGANIZATION_LOGOS", appImage);
                } else {
                    logos += "<<" + appImage;
                    OnTrackManager.getInstance().setSharedPreference("ORGANIZATION_LOGOS", logos);
                }
            }
            organizations.add(organization);
            // This links each route schedule back to the vehicle it was listed under. The link can
            // only be made here, once the Vehicle objects exist.
            for (Vehicle vehicle : organization.getUser().getVehicles()) {
                for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                    routeSchedule.setVehicle(vehicle);
                }
            }
        }
        // The list is stored only after every organization has parsed. If a JSONException occurs
        // part way, the previous organization list stays in place, even though ORGANIZATION_LOGOS
        // has already been cleared and partly rebuilt.
        OnTrackManager.getInstance().setOrganizations(organizations);

        // Health terms are optional. When the key is absent, setHealthTerms is not called, so any
        // terms stored earlier remain.
        if (json.has("health_terms")) {
            JSONObject healthTermsJson = json.getJSONObject("health_terms");
            String id = healthTermsJson.getString("id");
            String text = healthTermsJson.getString("text");
            String version = healthTermsJson.getString("version");
            HealthTerms terms = new HealthTerms(id, text, version);
            OnTrackManager.getInstance().setHealthTerms(terms);
        }
    }

    /**
     * Replaces the tracking device of the vehicle currently selected in OnTrackManager with the
     * one in the response. A vehicle must already be selected, and all five device fields must be
     * present.
     */
    public static void associateTrackingDeviceToVehicle(JSONObject json) throws JSONException {
        JSONObject deviceJSONObject = json.getJSONObject("device");
        String imei = JSONManager.getString(deviceJSONObject, "imei");
        String brand = JSONManager.getString(deviceJSONObject, "brand");
        String model = JSONManager.getString(deviceJSONObject, "model");
        String image = JSONManager.getString(deviceJSONObject, "image");
        int maxSpeed = deviceJSONObject.getInt("max_speed");
        TrackingDevice trackingDevice = new TrackingDevice(imei, brand, model, image, maxSpeed);
        OnTrackManager.getInstance().getSelectedVehicle().setTrackingDevice(trackingDevice);
    }

    /**
     * Reads only the first device and that device's first tracked point. An empty devices or
     * tracked_points array makes getJSONObject(0) throw a JSONException. The point's date is used
     * as formatDate returns it, without the UTC-to-local conversion that getLastStatusDate
     * applies.
     */
    public static TrackedPoint getLastTrackedPoint(JSONObject json) throws JSONException {
        JSONArray devicesArray = json.getJSONArray("devices");
        JSONObject deviceJSON = devicesArray.getJSONObject(0);
        JSONArray trackedPointsJSON = deviceJSON.getJSONArray("tracked_points");
        JSONObject pointJSON = trackedPointsJSON.getJSONObject(0);
        double latitude = pointJSON.getDouble("latitude");
        double longitude = pointJSON.getDouble("longitude");
        int speed = pointJSON.getInt("speed");
        int bearing = pointJSON.getInt("bearing");
        int numberOfSatellites = pointJSON.getInt("number_of_satellites");
        String dateString = JSONManager.getString(pointJSON, "date");
        return new TrackedPoint(new LatLng(latitude, longitude), speed, bearing, numberOfSatellites, Convertions.formatDate(dateString));
    }

    /**
     * Takes the last_status date of the first device, reads its wall-clock fields as UTC, and
     * converts it to the device's default zone. For example, 14:00 in the response becomes 09:00
     * on a device at UTC-5.
     */
    public static DateTime getLastStatusDate(JSONObject json) throws JSONException {
        JSONArray devicesArray = json.getJSONArray("devices");
        JSONObject deviceJSON = devicesArray.getJSONObject(0);
        JSONObject lastStatusJSON = deviceJSON.getJSONObject("last_status");
        String dateString = JSONManager.getString(lastStatusJSON, "date");
        DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
        date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
        return date;
    }

    /**
     * Packs the three error fields into one string with ":::" as separator. For example, service
     * S1, code E12 and message Denied become "S1:::E12:::Denied". A null field appears as an empty
     * segment, as in "S1::::::Denied".
     */
    public static String getErrorCode(JSONObject json) throws JSONException {
        String serviceId = JSONManager.getString(json, "service_id");
        String errorCode = JSONManager.getString(json, "error_code");
        String message = JSONManager.getString(json, "user_friendly");
        return serviceId + ":::" + errorCode + ":::" + message;
    }

    public static String getEventAbbreviation(JSONObject json) throws JSONException {
        return JSONManager.getString(json, "abbreviation");
    }

    /**
     * Boolean.parseBoolean is true only for the text true in any letter case. A JSON null, which
     * getString turns into an empty string, and values such as 1 or yes all give false.
     */
    public static boolean passwordWasReseted(JSONObject json) throws JSONException {
        String answer = JSONManager.getString(json, "validation");
        return Boolean.parseBoolean(answer);
    }

    /**
     * Wraps the selected vehicle's tracking device IMEI in a one-element array, such as
     * [{"imei":"..."}]. The selected vehicle must have a tracking device.
     */
    public static String getTrackingDeviceId() throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        object.put("imei", OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei());
        array.put(object);
        return array.toString();
    }

    /**
     * Same shape as getTrackingDeviceId, but uses the display form of the IMEI of the selected
     * profile vehicle (the one tapped in My vehicles).
     */
    public static String getTrackingDeviceDisplayId() throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        object.put("imei", OnTrackManager.getInstance().getSelectedProfileVehicle().getTrackingDevice().getDisplayImei());
        array.put(object);
        return array.toString();
    }

    /**
     * Rebuilds the selected route schedule's incident list from two arrays. Events are added first
     * and reports after them, so the list is grouped by kind, not merged by date. Both arrays are
     * required, and every date is converted from UTC to device-local time.
     */
    public static void loadIncidents(JSONObject json) throws JSONException {
        ArrayList<Incident> incidents = new ArrayList<>();
        JSONArray events = json.getJSONArray("event_incidents");
        for (int i = 0; i < events.length(); i++) {
            JSONObject eventJSON = events.getJSONObject(i);
            String abbreviation = JSONManager.getString(eventJSON, "abbreviation");
            String dateString = JSONManager.getString(eventJSON, "date");
            DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
            date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            double latitude = eventJSON.getDouble("latitude");
            double longitude = eventJSON.getDouble("longitude");
            String image = JSONManager.getString(eventJSON, "image");
            String trackableCode = JSONManager.getString(eventJSON, "fk_trackable_code");
            // The trackable name is optional for events and stays null when absent. A present JSON
            // null becomes an empty string.
            String trackableName = null;
            if (eventJSON.has("name")) {
                trackableName = JSONManager.getString(eventJSON, "name");
            }
            incidents.add(new Event(abbreviation, date, latitude, longitude, image, trackableCode, trackableName));
        }
        JSONArray reports = json.getJSONArray("report_incidents");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject reportJSON = reports.getJSONObject(i);
            String abbreviation = JSONManager.getString(reportJSON, "abbreviation");
            String dateString = JSONManager.getString(reportJSON, "date");
            DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
            date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            double latitude = reportJSON.getDouble("latitude");
            double longitude = reportJSON.getDouble("longitude");
            String image = JSONManager.getString(reportJSON, "image");
            String detail = JSONManager.getString(reportJSON, "detail");
            String trackableCode = JSONManager.getString(reportJSON, "fk_trackable_code");
            // Reports carry a detail text where events carry a trackable name. Both kinds go into
            // the same Incident list.
            incidents.add(new Report(abbreviation, date, latitude, longitude, image, detail, trackableCode));
        }
        // The new list replaces the previous incidents of the selected route schedule. It is not
        // added to them.
        OnTrackManager.getInstance().getSelectedRouteSchedule().setIncidents(incidents);
    }

    /**
     * Replaces the announcements of the selected organization's user with those in the response.
     * The announcements keep the response order, with dates converted from UTC to device-local
     * time.
     */
    public static void loadAnnouncements(JSONObject json) throws JSONException {
        ArrayList<Incident> announcements = new ArrayList<>();
        JSONArray array = json.getJSONArray("announcements");
        for (int i = 0; i < array.length(); i++) {
            JSONObject announcementJSON = array.getJSONObject(i);
            int id = announcementJSON.getInt("id");
            String dateString = JSONManager.getString(announcementJSON, "date");
            DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
            date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            String title = JSONManager.getString(announcementJSON, "title");
            String message = JSONManager.getString(announcementJSON, "message");
            // Any non-zero is_read value marks the announcement as read. Only 0 means unread.
            boolean haveRead = announcementJSON.getInt("is_read") != 0 ? true : false;
            announcements.add(new Announcement(id, date, title, message, haveRead));
        }
        OnTrackManager.getInstance().getSelectedOrganization().getUser().setAnnouncements(announcements);
    }

    /**
     * Parses the help topics and the user's issue tickets from one response. Both arrays are
     * required. Common problems are always replaced, while issue tickets are stored only outside
     * training mode.
     */
    public static void getCommonProblems(JSONObject json) throws JSONException {
        ArrayList<CommonProblem> commonProblems = new ArrayList<>();
        JSONArray commonProblemsJSON = json.getJSONArray("issues");
        for (int i = 0; i < commonProblemsJSON.length(); i++) {
            JSONObject commonProblemJSON = commonProblemsJSON.getJSONObject(i);
            int id = commonProblemJSON.getInt("id");
            String title = JSONManager.getString(commonProblemJSON, "name");
            String textMessage = JSONManager.getString(commonProblemJSON, "message");
            String videoName = JSONManager.getString(commonProblemJSON, "video_name");
            int type = commonProblemJSON.getInt("type");
            commonProblems.add(new CommonProblem(id, title, textMessage, videoName, type));
        }
        ArrayList<IssueTicket> issueTickets = new ArrayList<>();
        JSONArray issueTicketsJSON = json.getJSONArray("issue_tickets");
        for (int i = 0; i < issueTicketsJSON.length(); i++) {
            JSONObject issueTicketJSON = issueTicketsJSON.getJSONObject(i);
            int id = issueTicketJSON.getInt("id");
            String detail = JSONManager.getString(issueTicketJSON, "detail");
            String answer = JSONManager.getString(issueTicketJSON, "answer");
            int status = issueTicketJSON.getInt("status");
            String dateString = JSONManager.getString(issueTicketJSON, "creation_date");
            DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
            date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            DateTime answerDate = null;
            // answer_date is optional and stays null for tickets that have no answer date.
            // creation_date, in contrast, is required.
            if (issueTicketJSON.has("answer_date")) {
                dateString = JSONManager.getString(issueTicketJSON, "answer_date");
                answerDate = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
                answerDate = answerDate.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            }
            int fkIssue = issueTicketJSON.getInt("fk_issue");
            issueTickets.add(new IssueTicket(id, detail, answer, status, date, answerDate, fkIssue));
        }
        OnTrackManager.getInstance().setCommonProblems(commonProblems);
        // In training mode the parsed tickets are dropped, so whatever ticket list OnTrackManager
        // already holds stays in place.
        if (!OnTrackManager.getInstance().isTrainingModeEnabled())
            OnTrackManager.getInstance().setIssueTickets(issueTickets);
    }

    /**
     * One alarm message carries a single date and position that every alarm in its alarms array
     * shares. For example, a message with three entries yields three Alarm objects with the same
     * time and coordinates but their own status type, priority and value range.
     */
    public static ArrayList<Alarm> parseAlarmEvent(JSONObject message) throws JSONException {
        ArrayList<Alarm> alarms = new ArrayList<>();
        String dateString = JSONManager.getString(message, "date");
        DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
        date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
        double latitude = message.getDouble("latitude");
        double longitude = message.getDouble("longitude");

        JSONArray alarmsJSON = message.getJSONArray("alarms");
        for (int i = 0; i < alarmsJSON.length(); i++) {
            JSONObject alarmJSONObject = alarmsJSON.getJSONObject(i);
            String statusType = JSONManager.getString(alarmJSONObject, "status_type");
            int priority = alarmJSONObject.getInt("priority");
            int fromValue = alarmJSONObject.getInt("from_value");
            int toValue = alarmJSONObject.getInt("to_value");
            alarms.add(new Alarm(date, latitude, longitude, statusType, priority, fromValue, toValue));
        }
        return alarms;
    }

    /**
     * Turns a push message into a displayable notification only when its abbreviation matches one
     * of the selected user's notification types. Otherwise it returns null without reading the
     * title or message, so callers must handle null.
     */
    public static ShowableNotification newAnnouncement(JSONObject message) throws JSONException {
        String abbreviation = JSONManager.getString(message, "abbreviation");
        Notification type = OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation(abbreviation);
        if (type != null) {
            String title = JSONManager.getString(message, "title");
            String textMessage = JSONManager.getString(message, "message");
            ShowableNotification showableNotification = new ShowableNotification(type, title, textMessage);
            return showableNotification;
        }
        return null;
    }

    /**
     * Parses the stops in response order, each with its trackables. Every trackable gets a Health
     * holding only the filled flag and empty form lists.
     */
    public static ArrayList<Stop> getStops(JSONObject json) throws JSONException {
        ArrayList<Stop> stops = new ArrayList<>();
        JSONArray stopsJSONArray = json.getJSONArray("stops");
        for (int i = 0; i < stopsJSONArray.length(); i++) {
            JSONObject jsonObject = stopsJSONArray.getJSONObject(i);
            int id = jsonObject.getInt("id");
            String address = JSONManager.getString(jsonObject, "address");
            double latitude = jsonObject.getDouble("latitude");
            double longitude = jsonObject.getDouble("longitude");
            boolean special = jsonObject.getInt("special") == 1;
            ArrayList<Trackable> trackables = new ArrayList<>();
            JSONArray trackableJSONArray = jsonObject.getJSONArray("trackables");
            for (int j = 0; j < trackableJSONArray.length(); j++) {
                JSONObject jsonObject1 = trackableJSONArray.getJSONObject(j);
                String username = JSONManager.getString(jsonObject1, "code");
                String name = JSONManager.getString(jsonObject1, "name");
                String imageURL = JSONManager.getString(jsonObject1, "image");
                JSONObject healthJSON = jsonObject1.getJSONObject("health");
                boolean filled = healthJSON.getBoolean("filled");
                // Only filled is read from each trackable's health. The form lists are empty and
                // the optional forms and certificate are null, so this Health cannot drive form
                // screens.
                Health health = new Health(new ArrayList<HealthForm>(), filled, new ArrayList<CompletedHealthForm>(), new ArrayList<HealthForm>(), null, null, null);
                trackables.add(new Trackable(username, name, imageURL, health));
            }
            // The stop number is the 1-based position in the array. For example, the third stop in
            // the response gets number 3, whatever its id.
            stops.add(new Stop(id, i + 1, address, latitude, longitude, special, trackables));
        }
        return stops;
    }

    /**
     * Returns only the coordinates of each tracked point, in response order. Speed, bearing and
     * date are not read here.
     */
    public static ArrayList<TrackedPoint> getTrackedPoints(JSONObject json) throws JSONException {
        ArrayList<TrackedPoint> points = new ArrayList<>();
        JSONArray trackedPointJSONArray = json.getJSONArray("tracked_points");
        for (int i = 0; i < trackedPointJSONArray.length(); i++) {
            JSONObject jsonObject = trackedPointJSONArray.getJSONObject(i);
            double latitude = jsonObject.getDouble("latitude");
            double longitude = jsonObject.getDouble("longitude");
            points.add(new TrackedPoint(latitude, longitude));
        }
        return points;
    }

    /**
     * Replaces the extra passenger list on the route of the selected route schedule. person_id is
     * optional and stays null when absent. The date is converted from UTC to device-local time.
     */
    public static void getExtraPassengers(JSONObject json) throws JSONException {
        ArrayList<ExtraPassenger> extraPassengers = new ArrayList<>();
        JSONArray array = json.getJSONArray("extra_passengers");
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            int id = jsonObject.getInt("id");
            String name = JSONManager.getString(jsonObject, "full_name");
            String idTrackableCode = null;
            if (jsonObject.has("person_id")) {
                idTrackableCode = JSONManager.getString(jsonObject, "person_id");
            }
            String details = JSONManager.getString(jsonObject, "comments");
            String dateString = jsonObject.getString("date");
            DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
            date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            extraPassengers.add(new ExtraPassenger(id, name, idTrackableCode, details, date));
        }
        OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().setExtraPassengers(extraPassengers);
    }

    /**
     * Parses a single trackable and hands it to the dialog through updateInformation instead of
     * returning it. The fragment must be a CreateExtraPassengerDialogFragment, or the cast at the
     * end throws a ClassCastException. fullName and name both come from name, and code and
     * username both from code.
     */
    public static void getTrackable(DialogFragment fragment, JSONObject json) throws JSONException {
        JSONObject trackable = json.getJSONObject("trackable");

        String fullName = JSONManager.getString(trackable, "name");
        String code = JSONManager.getString(trackable, "code");

        String fkOrganization = JSONManager.getString(trackable, "fk_organization");
        String username = JSONManager.getString(trackable, "code");
        String name = JSONManager.getString(trackable, "name");
        String imageURL = JSONManager.getString(trackable, "image");
        // assisted is true only when needs_permission is 0. Any other value gives false.
        boolean assisted = trackable.getInt("needs_permission") == 0;
        String twinRouteName = null;
        if (trackable.has("twin_route_name")) {
            twinRouteName = JSONManager.getString(trackable, "twin_route_name");
        }
        Spot spot = null;
        // A spot is built only when both row and col are present. A spot object missing either key
        // leaves spot as null.
        if (trackable.has("spot")) {
            JSONObject spotJSON = trackable.getJSONObject("spot");
            if (spotJSON.has("row") && spotJSON.has("col")) {
                String row = JSONManager.getString(spotJSON, "row");
                String col = JSONManager.getString(spotJSON, "col");
                spot = new Spot(row, col);
            }
        }
        String course = null;
        if (trackable.has("course")) {
            course = JSONManager.getString(trackable, "course");
        }
        // track defaults to 0 when the key is absent, and course defaults to null.
        int track = 0;
        if (trackable.has("track")) {
            track = trackable.getInt("track");
        }
        ArrayList<Caretaker> caretakers = new ArrayList<>();
        if (trackable.has("caretakers")) {
            JSONArray caretakersArray = trackable.getJSONArray("caretakers");
            for (int j = 0; j < caretakersArray.length(); j++) {
                JSONObject caretakerJSON = caretakersArray.getJSONObject(j);
                String id = JSONManager.getString(caretakerJSON, "id");
                String firstName = JSONManager.getString(caretakerJSON, "first_name");
                String lastName = JSONManager.getString(caretakerJSON, "last_name");
                String phoneNumber = JSONManager.getString(caretakerJSON, "mobile_phone");
                String address = JSONManager.getString(caretakerJSON, "address");
                String caretakerImageURL = JSONManager.getString(caretakerJSON, "image");
                ArrayList<Area> areas = new ArrayList<>();
                // Only areas marked new with the value 1 are kept. Entries with any other value
                // are skipped without reading their other fields.
                if (caretakerJSON.has("areas")) {
                    JSONArray areasArray = caretakerJSON.getJSONArray("areas");
                    for (int k = 0; k < areasArray.length(); k++) {
                        JSONObject areaObject = areasArray.getJSONObject(k);
                        int areaNew = areaObject.getInt("new");
                        if (areaNew == 1) {
                            String areaId = JSONManager.getString(areaObject, "id");
                            String areaName = JSONManager.getString(areaObject, "name");
                            boolean fenceIn = areaObject.getInt("fence_in") == 1;
                            int radius = areaObject.getInt("radius");
                            double areaLatitude = areaObject.getDouble("latitude");
                            double areaLongitude = areaObject.getDouble("longitude");
                            areas.add(new Area(areaId, areaName, fenceIn, radius, areaLatitude, areaLongitude));
                        }
                    }
                }
                caretakers.add(new Caretaker(id, firstName, lastName, phoneNumber, address, caretakerImageURL, areas));
            }
        }
        ArrayList<SecondaryCaretaker> secondaryCaretakers = new ArrayList<>();
        // Secondary caretakers are optional. Each entry needs an identification and a nested
        // person with first and last names.
        if (trackable.has("secondary_caretakers")) {
            JSONArray caretakersJSONArray = trackable.getJSONArray("secondary_caretakers");
            for (int j = 0; j < caretakersJSONArray.length(); j++) {
                JSONObject secondaryCaretakerObject = caretakersJSONArray.getJSONObject(j);
                String identification = JSONManager.getString(secondaryCaretakerObject, "identification");
                JSONObject personObject = secondaryCaretakerObject.getJSONObject("person");
                String firstName = JSONManager.getString(personObject, "first_name");
                String lastName = JSONManager.getString(personObject, "last_name");
                secondaryCaretakers.add(new SecondaryCaretaker(identification, firstName, lastName));
            }
        }
        Health health = null;
        // Trackable health is optional. When present, filled and risk are required, a missing
        // temperature is stored as -1, and a missing second_check_filled as false.
        if (trackable.has("health")) {
            JSONObject healthObject = trackable.getJSONObject("health");
            boolean filled = healthObject.getBoolean("filled");
            int risk = healthObject.getInt("risk");
            double temperature = -1;
            if (healthObject.has("temperature")) {
                temperature = healthObject.getDouble("temperature");
            }
            boolean secondCheckFilled = false;
            if (healthObject.has("second_check_filled")) {
                secondCheckFilled = healthObject.getBoolean("second_check_filled");
            }
            health = new Health(filled, risk, secondCheckFilled, temperature);
        }
        int trackableType = trackable.getInt("type");
        int personId = trackable.getJSONObject("person").getInt("id");
        boolean showIcon = true;
        // showIcon stays true when source is absent and is true only for source 0 when it is
        // present.
        if (trackable.has("source")) {
            showIcon = trackable.getInt("source") == 0;
        }
        // The mere presence of gate_complete_last_status sets the flag, whatever value it holds,
        // even false or 0.
        boolean completeLastStatus = trackable.has("gate_complete_last_status");
        // Fields that this response lacks are filled with fixed values: null contact details,
        // status 0, no last-status date or novelty, stop number 1000 and coordinates 0,0.
        Person person = new Person(username, name, null, null, null, null, null, imageURL, caretakers, 0, null, null, 1000, 0.0d, 0.0d, twinRouteName, secondaryCaretakers, assisted, spot, course, track, health, personId, trackableType, showIcon, completeLastStatus);
        ((CreateExtraPassengerDialogFragment) fragment).updateInformation(fullName, fkOrganization, code, person);
    }

    /**
     * Builds a Person for every entry in trackables, using the same field rules as the dialog
     * overload above, and returns the list in response order instead of storing it.
     */
    public static ArrayList<Trackable> getTrackablesOfOrganization(JSONObject json) throws JSONException {
        ArrayList<Trackable> trackables = new ArrayList<>();
        JSONArray array = json.getJSONArray("trackables");
        for (int i = 0; i < array.length(); i++) {
            JSONObject trackable = array.getJSONObject(i);

            String fullName = JSONManager.getString(trackable, "name");
            String code = JSONManager.getString(trackable, "code");

            String fkOrganization = JSONManager.getString(trackable, "fk_organization");
            String username = JSONManager.getString(trackable, "code");
            String name = JSONManager.getString(trackable, "name");
            String imageURL = JSONManager.getString(trackable, "image");
            boolean assisted = trackable.getInt("needs_permission") == 0;
            String twinRouteName = null;
            if (trackable.has("twin_route_name")) {
                twinRouteName = JSONManager.getString(trackable, "twin_route_name");
            }
            Spot spot = null;
            if (trackable.has("spot")) {
                JSONObject spotJSON = trackable.getJSONObject("spot");
                if (spotJSON.has("row") && spotJSON.has("col")) {
                    String row = JSONManager.getString(spotJSON, "row");
                    String col = JSONManager.getString(spotJSON, "col");
                    spot = new Spot(row, col);
                }
            }
            String course = null;
            if (trackable.has("course")) {
                course = JSONManager.getString(trackable, "course");
            }
            int track = 0;
            if (trackable.has("track")) {
                track = trackable.getInt("track");
            }
            ArrayList<Caretaker> caretakers = new ArrayList<>();
            if (trackable.has("caretakers")) {
                JSONArray caretakersArray = trackable.getJSONArray("caretakers");
                for (int j = 0; j < caretakersArray.length(); j++) {
                    JSONObject caretakerJSON = caretakersArray.getJSONObject(j);
                    String id = JSONManager.getString(caretakerJSON, "id");
                    String firstName = JSONManager.getString(caretakerJSON, "first_name");
                    String lastName = JSONManager.getString(caretakerJSON, "last_name");
                    String phoneNumber = JSONManager.getString(caretakerJSON, "mobile_phone");
                    String address = JSONManager.getString(caretakerJSON, "address");
                    String caretakerImageURL = JSONManager.getString(caretakerJSON, "image");
                    ArrayList<Area> areas = new ArrayList<>();
                    if (caretakerJSON.has("areas")) {
                        JSONArray areasArray = caretakerJSON.getJSONArray("areas");
                        for (int k = 0; k < areasArray.length(); k++) {
                            JSONObject areaObject = areasArray.getJSONObject(k);
                            int areaNew = areaObject.getInt("new");
                            if (areaNew == 1) {
                                String areaId = JSONManager.getString(areaObject, "id");
                                String areaName = JSONManager.getString(areaObject, "name");
                                boolean fenceIn = areaObject.getInt("fence_in") == 1;
                                int radius = areaObject.getInt("radius");
                                double areaLatitude = areaObject.getDouble("latitude");
                                double areaLongitude = areaObject.getDouble("longitude");
                                areas.add(new Area(areaId, areaName, fenceIn, radius, areaLatitude, areaLongitude));
                            }
                        }
                    }
                    caretakers.add(new Caretaker(id, firstName, lastName, phoneNumber, address, caretakerImageURL, areas));
                }
            }
            ArrayList<SecondaryCaretaker> secondaryCaretakers = new ArrayList<>();
            if (trackable.has("secondary_caretakers")) {
                JSONArray caretakersJSONArray = trackable.getJSONArray("secondary_caretakers");
                for (int j = 0; j < caretakersJSONArray.length(); j++) {
                    JSONObject secondaryCaretakerObject = caretakersJSONArray.getJSONObject(j);
                    String identification = JSONManager.getString(secondaryCaretakerObject, "identification");
                    JSONObject personObject = secondaryCaretakerObject.getJSONObject("person");
                    String firstName = JSONManager.getString(personObject, "first_name");
                    String lastName = JSONManager.getString(personObject, "last_name");
                    secondaryCaretakers.add(new SecondaryCaretaker(identification, firstName, lastName));
                }
            }
            Health health = null;
            if (trackable.has("health")) {
                JSONObject healthObject = trackable.getJSONObject("health");
                boolean filled = healthObject.getBoolean("filled");
                int risk = healthObject.getInt("risk");
                double temperature = -1;
                if (healthObject.has("temperature")) {
                    temperature = healthObject.getDouble("temperature");
                }
                boolean secondCheckFilled = false;
                if (healthObject.has("second_check_filled")) {
                    secondCheckFilled = healthObject.getBoolean("second_check_filled");
                }
                health = new Health(filled, risk, secondCheckFilled, temperature);
            }
            int trackableType = trackable.getInt("type");
            int personId = trackable.getJSONObject("person").getInt("id");
            boolean showIcon = true;
            if (trackable.has("source")) {
                showIcon = trackable.getInt("source") == 0;
            }
            boolean completeLastStatus = trackable.has("gate_complete_last_status");
            // Every entry becomes a Person, so organization trackables parsed here never become
            // packages or animals. The placeholders match the dialog overload: status 0, stop 1000
            // and coordinates 0,0.
            Person person = new Person(username, name, null, null, null, null, null, imageURL, caretakers, 0, null, null, 1000, 0.0d, 0.0d, twinRouteName, secondaryCaretakers, assisted, spot, course, track, health, personId, trackableType, showIcon, completeLastStatus);
            trackables.add(person);
        }
        return trackables;
    }

    /**
     * Returns the street reports as incidents with dates converted from UTC to device-local time.
     * street_reports is required. Unlike loadIncidents, the result is returned rather than stored.
     */
    public static ArrayList<Incident> getStreetReports(JSONObject json) throws JSONException {
        ArrayList incidents = new ArrayList();
        JSONArray reports = json.getJSONArray("street_reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject reportJSON = reports.getJSONObject(i);
            String abbreviation = JSONManager.getString(reportJSON, "abbreviation");
            String dateString = JSONManager.getString(reportJSON, "date");
            DateTime date = Convertions.formatDate(dateString).withZoneRetainFields(DateTimeZone.UTC);
            date = date.withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
            double latitude = reportJSON.getDouble("latitude");
            double longitude = reportJSON.getDouble("longitude");
            String image = JSONManager.getString(reportJSON, "image");
            String firstName = JSONManager.getString(reportJSON, "first_name");
            String lastName = JSONManager.getString(reportJSON, "last_name");
            // The reporter name joins first and last name with one space. For example, Ana and
            // Ruiz become "Ana Ruiz", and a null first name gives " Ruiz" because getString turns
            // it into an empty string.
            incidents.add(new StreetReport(abbreviation, date, latitude, longitude, image, firstName + " " + lastName));
        }
        return incidents;
    }

    /**
     * Adds the route schedules in the response that the selected user does not already have to
     * that user's first vehicle. The new schedules get an empty demo point list and no replacement
     * plate.
     */
    public static void getAllRoutes(JSONObject json) throws JSONException {
        JSONArray routeSchedulesArray = json.getJSONArray("route_schedules");
        ArrayList<RouteSchedule> routeSchedules = new ArrayList<>();
        for (int i = 0; i < routeSchedulesArray.length(); i++) {
            JSONObject routeScheduleJSON = routeSchedulesArray.getJSONObject(i);
            String routeScheduleId = JSONManager.getString(routeScheduleJSON, "id");
            int routeScheduleStatus = routeScheduleJSON.getInt("status");
            String format = null;
            DateTime templateDate = null;
            // When format is present, template_date must also be present, or the read throws and
            // no schedules are added.
            if (routeScheduleJSON.has("format")) {
                format = JSONManager.getString(routeScheduleJSON, "format");
                String strTemplateDate = JSONManager.getString(routeScheduleJSON, "template_date");
                templateDate = Convertions.formatDateDate(strTemplateDate);
            }
            boolean predefined = false;
            if (routeScheduleJSON.has("predefined")) {
                predefined = routeScheduleJSON.getInt("predefined") == 1;
            }
            boolean isRouteScheduleInEmergency = false;
            if (routeScheduleJSON.has("emergency_mode")) {
                isRouteScheduleInEmergency = routeScheduleJSON.getInt("emergency_mode") == 1;
            }
            FirstBusStop firstBusStop = null;
            if (routeScheduleJSON.has("first_bus_stop")) {
                JSONObject firstStopJSON = routeScheduleJSON.getJSONObject("first_bus_stop");
                double latitude2 = firstStopJSON.getDouble("latitude");
                double longitude2 = firstStopJSON.getDouble("longitude");
                firstBusStop = new FirstBusStop(latitude2, longitude2);
            }
            JSONObject routeJSONObject = routeScheduleJSON.getJSONObject("route");
            int id3 = routeJSONObject.getInt("id");
            String name2 = JSONManager.getString(routeJSONObject, "name");
            String code = JSONManager.getString(routeJSONObject, "code");
            int type3 = routeJSONObject.getInt("type");
            boolean hasAttendance = !routeJSONObject.has("has_attendance") || routeJSONObject.getInt("has_attendance") == 1;
            JSONObject scheduleJSONObject = routeScheduleJSON.getJSONObject("schedule");
            String scheduleId = JSONManager.getString(scheduleJSONObject, "id");
            String scheduleName = JSONManager.getString(scheduleJSONObject, "name");
            boolean monday = scheduleJSONObject.getInt("monday") == 1;
            boolean tuesday = scheduleJSONObject.getInt("tuesday") == 1;
            boolean wednesday = scheduleJSONObject.getInt("wednesday") == 1;
            boolean thursday = scheduleJSONObject.getInt("thursday") == 1;
            boolean friday = scheduleJSONObject.getInt("friday") == 1;
            boolean saturday = scheduleJSONObject.getInt("saturday") == 1;
            boolean sunday = scheduleJSONObject.getInt("sunday") == 1;
            String startTimeJSON = JSONManager.getString(scheduleJSONObject, "start_time");
            DateTime startTime = Convertions.formatDateTime(startTimeJSON);
            String endTimeJSON = JSONManager.getString(scheduleJSONObject, "end_time");
            DateTime endTime = Convertions.formatDateTime(endTimeJSON);
            // Schedules the user already has are skipped, so calling this again with the same
            // response adds nothing twice.
            if (!OnTrackManager.getInstance().getSelectedOrganization().getUser().hasRouteSchedule(routeScheduleId)) {
                Schedule schedule = new Schedule(scheduleId, scheduleName, startTime, endTime, monday, tuesday, wednesday, thursday, friday, saturday, sunday);
                Route route = new Route(id3, name2, code, type3, hasAttendance);
                routeSchedules.add(new RouteSchedule(routeScheduleId, routeScheduleStatus, route, schedule, isRouteScheduleInEmergency, new ArrayList<TrackedPoint>(), firstBusStop, null));
            }
        }
        // The schedules are attached only when there is something new. The selected user must then
        // have at least one vehicle, since get(0) throws an IndexOutOfBoundsException on an empty
        // list.
        if (!routeSchedules.isEmpty()) {
            for (RouteSchedule schedule : routeSchedules) {
                schedule.setVehicle(OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicles().get(0));
            }
            OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicles().get(0).getRouteSchedules().addAll(routeSchedules);
        }
    }

    /**
     * Builds one event object per trackable whose status is 0, all tagged with the selected route
     * schedule, the selected organization and the given abbreviation and device id. An empty
     * input, or one with no status-0 trackables, yields "[]".
     */
    public static String getAbbreviationsForTrackables(ArrayList<Trackable> trackables, String abbreviation, String deviceId) throws JSONException {
        JSONArray array = new JSONArray();
        // The timestamp is taken once in UTC, so every object in one call carries the same
        // date_generated value.
        DateTime date = DateTime.now().withZone(DateTimeZone.UTC);
        for (Trackable trackable : trackables) {
            if (trackable.getStatus() == 0) {
                JSONObject object = new JSONObject();
                object.put("fk_route_schedule", OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                object.put("abbreviation", abbreviation);
                object.put("code", trackable.getId());
                object.put("id_device", deviceId);
                object.put("id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
                object.put("date_generated", Convertions.parseDateFormat(date));
                array.put(object);
            }
        }
        return array.toString();
    }

    /**
     * Serializes only the trackable ids, in list order, as a JSON array. For example, trackables
     * with ids A1 and B2 give ["A1","B2"].
     */
    public static String getTrackableCodes(ArrayList<Trackable> trackables) throws JSONException {
        JSONArray array = new JSONArray();
        for (Trackable trackable : trackables) {
            array.put(trackable.getId());
        }
        return array.toString();
    }

    /**
     * A lightweight overload that keeps only code, name and image. It returns a plain Trackable
     * with no caretakers, health or stop data.
     */
    public static Trackable getTrackable(JSONObject json) throws JSONException {
        JSONObject trackable = json.getJSONObject("trackable");

        String username = JSONManager.getString(trackable, "code");
        String name = JSONManager.getString(trackable, "name");
        String imageURL = JSONManager.getString(trackable, "image");

        return new Trackable(username, name, imageURL);
    }

    /**
     * Sets the selected user's image URL to the image_path in the response. A JSON null becomes an
     * empty string.
     */
    public static void getUserImagePath(JSONObject json) throws JSONException {
        OnTrackManager.getInstance().getSelectedOrganization().getUser().setImageURL(JSONManager.getString(json, "image_path"));
    }

    /**
     * Serializes a checklist back to the array shape loadUserInformation reads, adding each item's
     * meets_criteria. Booleans are written as 1 or 0. The position numbers given to items and
     * criteria on load are not written.
     */
    public static String getTemplate(Template checklist) throws JSONException {
        JSONArray array = new JSONArray();
        for (Category category : checklist.getCategories()) {
            JSONObject categoryJSON = new JSONObject();
            categoryJSON.put("name", category.getName());
            JSONArray criteriaArray = new JSONArray();
            for (Criteria criteria : category.getCriterias()) {
                JSONObject criteriaJSON = new JSONObject();
                criteriaJSON.put("details", criteria.getDetails());
                JSONArray itemsArray = new JSONArray();
                for (Item item : criteria.getItems()) {
                    JSONObject itemJSON = new JSONObject();
                    itemJSON.put("name", item.getName());
                    itemJSON.put("required", item.isRequired() ? 1 : 0);
                    itemJSON.put("meets_criteria", item.isMeetsCriteria() ? 1 : 0);
                    itemsArray.put(itemJSON);
                }
                criteriaJSON.put("items", itemsArray);
                criteriaArray.put(criteriaJSON);
            }
            categoryJSON.put("criterias", criteriaArray);
            array.put(categoryJSON);
        }
        return array.toString();
    }

    /**
     * Fills the given route schedule in place from its detail response and returns nothing. Route
     * areas, format, template date, predefined and the trackable list are always replaced.
     * Emergency mode, first stop and replacement plate change only when their keys are present.
     * Finally the schedule is marked current and the device subscribes to the route's push topic.
     */
    public static void loadUserInformationPart2(JSONObject json, RouteSchedule selectedRouteSchedule) throws JSONException {
	    ArrayList<RouteArea> areas = new ArrayList<>();
        // Route areas are optional, and a missing key clears the schedule's areas to an empty list
        // rather than keeping the old ones.
        if (json.has("route_areas")) {
            JSONArray areasArray = json.getJSONArray("route_areas");
            for (int i = 0; i < areasArray.length(); i++) {
                JSONObject areaObject = areasArray.getJSONObject(i);
                int id = areaObject.getInt("id");
                String name = JSONManager.getString(areaObject, "name");
                int fenceIn = areaObject.getInt("fence_in");
                RouteArea routeArea = new RouteArea(id, name, fenceIn);
                areas.add(routeArea);
                if (areaObject.has("points")) {
                    JSONArray points = areaObject.getJSONArray("points");
                    for (int j = 0; j < points.length(); j++) {
                        JSONObject pointObject = points.getJSONObject(j);
                        int order = pointObject.getInt("order");
                        double latitude = pointObject.getDouble("latitude");
                        double longitude = pointObject.getDouble("longitude");
                        // Points keep their server order value alongside the coordinates, so a
                        // consumer can order them by it rather than by array position.
                        routeArea.addPoint(new Point(order, latitude, longitude));
                    }
                }
            }
        }
        selectedRouteSchedule.setRouteAreas(areas);
       // status is required, and a response without it throws after the route areas have already
       // been replaced.
       selectedRouteSchedule.setStatus(json.getInt("status"));
        // When emergency_mode is absent, the schedule keeps its previous emergency state instead
        // of being reset to false. The first stop and replacement plate below behave the same way.
        if (json.has("emergency_mode")) {
            selectedRouteSchedule.setInEmergencyMode(json.getInt("emergency_mode") == 1);
        }
        if (json.has("first_bus_stop")) {
            JSONObject firstBusStopJSON = json.getJSONObject("first_bus_stop");
            double latitude2 = firstBusStopJSON.getDouble("latitude");
            double longitude2 = firstBusStopJSON.getDouble("longitude");
            selectedRouteSchedule.setFirstBusStop(new FirstBusStop(latitude2, longitude2));
        }
        if (json.has("replacement_plate")) {
            selectedRouteSchedule.setReplacementPlate(JSONManager.getString(json, "replacement_plate"));
        }
        // format, template date and predefined are written only after all trackables parse. Their
        // defaults are null, null and false when the keys are absent.
        String format = null;
        DateTime templateDate = null;
        if (json.has("format")) {
            format = JSONManager.getString(json, "format");
            String strTemplateDate = JSONManager.getString(json, "template_date");
            templateDate = Convertions.formatDateDate(strTemplateDate);
        }
        boolean predefined = false;
        if (json.has("predefined")) {
            predefined = json.getInt("predefined") == 1;
        }
        // trackables is required. Each entry needs code, name, image, status, stop_number, stop
        // coordinates, needs_permission and a caretakers array.
        JSONArray trackablesArray = json.getJSONArray("trackables");
        ArrayList<Trackable> trackables = new ArrayList<>();
        for (int i = 0; i < trackablesArray.length(); i++) {
            JSONObject trackableObject = trackablesArray.getJSONObject(i);
            String username = JSONManager.getString(trackableObject, "code");
            String name = JSONManager.getString(trackableObject, "name");
            String imageURL = JSONManager.getString(trackableObject, "image");
            int status = trackableObject.getInt("status");
            DateTime lastStatusDate = null;
            // The last status date is optional and, unlike the event dates, is kept as formatDate
            // returns it, without UTC reinterpretation.
            if (trackableObject.has("date_last_status")) {
                String lastStatusDateStr = JSONManager.getString(trackableObject, "date_last_status");
                lastStatusDate = Convertions.formatDate(lastStatusDateStr);
            }
            int stopNumber = trackableObject.getInt("stop_number");
            double stopLatitude = trackableObject.getDouble("stop_latitude");
            double stopLongitude = trackableObject.getDouble("stop_longitude");
            boolean assisted = trackableObject.getInt("needs_permission") == 0;
            String twinRouteName = null;
            if (trackableObject.has("twin_route_name")) {
                twinRouteName = JSONManager.getString(trackableObject, "twin_route_name");
            }
            Novelty novelty2 = null;
            // route changes without a destination route are not handed to people
            boolean withoutDestination = false;
            // The novelty is parsed inside a try block. Any exception, such as a missing required
            // key or a wrong type, discards the whole novelty instead of failing the route load.
            if (trackableObject.has("novelty")) {
                novelty2 = new Novelty();
                try {
                    JSONObject noveltyJSON = trackableObject.getJSONObject("novelty");
                    int noveltyId = noveltyJSON.getInt("id");
                    novelty2.setId(noveltyId);
                    System.out.println("YAY N " + noveltyId);
                    JSONObject noveltySubtypeJSON = noveltyJSON.getJSONObject("novelty_subtype");
                    int noveltySubtypeId = noveltySubtypeJSON.getInt("id");
                    String noveltySubtypeName = JSONManager.getString(noveltySubtypeJSON, "name");
                    String noveltyType = JSONManager.getString(noveltySubtypeJSON, "fk_novelty_type");
                    novelty2.setSelectedNoveltyCategory(new NoveltyCategory(noveltySubtypeId, noveltySubtypeName, noveltyType));
                    JSONObject routeObject = noveltyJSON.getJSONObject("route_origin");
                    int id2 = routeObject.getInt("id");
                    String name2 = JSONManager.getString(routeObject, "name");
                    String code = JSONManager.getString(routeObject, "code");
                    int type2 = routeObject.getInt("type");
                    boolean hasAttendance = !routeObject.has("has_attendance") || routeObject.getInt("has_attendance") == 1;
                    novelty2.setSelectedRoute(new Route(id2, name2, code, type2, hasAttendance));
                    if (noveltyJSON.has("dependency")) {
                        JSONObject dependencyObject = noveltyJSON.getJSONObject("dependency");
                        int id3 = dependencyObject.getInt("id");
                        String name3 = JSONManager.getString(dependencyObject, "name");
                        String phoneNumber = JSONManager.getString(dependencyObject, "phone_number");
                        novelty2.setSelectedDependency(new NoveltyDependency(id3, name3, phoneNumber));
                    } else {
                        // Without a dependency in the response, a placeholder is used, with id 0,
                        // phone "0" and a name from the string resources.
                        novelty2.setSelectedDependency(new NoveltyDependency(0, ApplicationManager.getContext().getString(R.string.novelty_transport_dependency), "0"));
                    }
                    // Which extra fields are read depends on the subtype's novelty type code. A
                    // code not listed in this chain reads nothing extra before the validity
                    // fields.
                    if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC")) {
                        if (noveltyJSON.has("route_destination")) {
                            JSONObject destinationRouteJSON = noveltyJSON.getJSONObject("route_destination");
                            int id4 = destinationRouteJSON.getInt("id");
                            String name4 = JSONManager.getString(destinationRouteJSON, "name");
                            String code2 = JSONManager.getString(destinationRouteJSON, "code");
                            int type4 = destinationRouteJSON.getInt("type");
                            boolean hasAttendance2 = !destinationRouteJSON.has("has_attendance") || destinationRouteJSON.getInt("has_attendance") == 1;
                            novelty2.setSelectedDestinationRoute(new Route(id4, name4, code2, type4, hasAttendance2));
                            // stop_address is read with the raw getString, so a JSON null is
                            // stored as the text null rather than an empty string.
                            novelty2.setStopAddress(noveltyJSON.getString("stop_address"));
                        } else {
                            withoutDestination = true;
                        }
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC")) {
                        novelty2.setStopAddress(noveltyJSON.getString("stop_address"));
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-PG")) {
                        novelty2.setPersonInCharge(noveltyJSON.getString("parent_name"));
                        novelty2.setPersonInChargeId(noveltyJSON.getString("parent_id"));
                        // The pickup time is parsed with formatDateTime, the same parser used for
                        // schedule times.
                        novelty2.setPickUpTime(Convertions.formatDateTime(noveltyJSON.getString("pickup_time")));
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC")) {
                        novelty2.setPersonInCharge(noveltyJSON.getString("parent_name"));
                        novelty2.setPersonInChargeId(noveltyJSON.getString("parent_id"));
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA")) {
                        if (noveltyJSON.has("route_destination")) {
                            JSONObject destinationRouteJSON = noveltyJSON.getJSONObject("route_destination");
                            int id5 = destinationRouteJSON.getInt("id");
                            String name5 = JSONManager.getString(destinationRouteJSON, "name");
                            String code3 = JSONManager.getString(destinationRouteJSON, "code");
                            int type5 = destinationRouteJSON.getInt("type");
                            boolean hasAttendance3 = !destinationRouteJSON.has("has_attendance") || destinationRouteJSON.getInt("has_attendance") == 1;
                            novelty2.setSelectedDestinationRoute(new Route(id5, name5, code3, type5, hasAttendance3));
                            novelty2.setStopAddress(noveltyJSON.getString("stop_address"));
                            // Whatever companion holds, a value or an empty string, becomes the
                            // person in charge. A missing companion or reason key throws, which
                            // drops the whole novelty.
                            String personInCharge = "";
                            if (!JSONManager.getString(noveltyJSON, "companion").equals("")) {
                                personInCharge = JSONManager.getString(noveltyJSON, "companion");
                            }
                            novelty2.setPersonInCharge(personInCharge);
                            novelty2.setReason(JSONManager.getString(noveltyJSON, "reason"));
                        } else {
                            withoutDestination = true;
                        }
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) {
                        if (noveltyJSON.has("route_destination")) {
                            JSONObject destinationRouteJSON = noveltyJSON.getJSONObject("route_destination");
                            int id6 = destinationRouteJSON.getInt("id");
                            String name6 = JSONManager.getString(destinationRouteJSON, "name");
                            String code4 = JSONManager.getString(destinationRouteJSON, "code");
                            int type6 = destinationRouteJSON.getInt("type");
                            boolean hasAttendance4 = !destinationRouteJSON.has("has_attendance") || destinationRouteJSON.getInt("has_attendance") == 1;
                            novelty2.setSelectedDestinationRoute(new Route(id6, name6, code4, type6, hasAttendance4));
                            String personInCharge2 = "";
                            if (!JSONManager.getString(noveltyJSON, "companion").equals("")) {
                                personInCharge2 = JSONManager.getString(noveltyJSON, "companion");
                            }
                            novelty2.setPersonInCharge(personInCharge2);
                            novelty2.setReason(JSONManager.getString(noveltyJSON, "reason"));
                        } else {
                            withoutDestination = true;
                        }
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA")) {
                        novelty2.setStopAddress(noveltyJSON.getString("stop_address"));
                        String personInCharge3 = "";
                        if (!JSONManager.getString(noveltyJSON, "companion").equals("")) {
                            personInCharge3 = JSONManager.getString(noveltyJSON, "companion");
                        }
                        novelty2.setPersonInCharge(personInCharge3);
                        novelty2.setReason(JSONManager.getString(noveltyJSON, "reason"));
                    } else if (novelty2.getSelectedNoveltyCategory().getNoveltyType().equals("NT-DR") && noveltyJSON.has("route_destination")) {
                        JSONObject destinationRouteJSON = noveltyJSON.getJSONObject("route_destination");
                        int id7 = destinationRouteJSON.getInt("id");
                        String name7 = JSONManager.getString(destinationRouteJSON, "name");
                        String code5 = JSONManager.getString(destinationRouteJSON, "code");
                        int type7 = destinationRouteJSON.getInt("type");
                        boolean hasAttendance5 = !destinationRouteJSON.has("has_attendance") || destinationRouteJSON.getInt("has_attendance") == 1;
                        novelty2.setSelectedDestinationRoute(new Route(id7, name7, code5, type7, hasAttendance5));
                    }
                    // A validity of 0 means a single date. Any other value means a from/to range
                    // with a periodicity.
                    novelty2.setSelectedDateCategory(noveltyJSON.getInt("validity"));
                    if (novelty2.getSelectedDateCategory() == 0) {
                        novelty2.setDate(Convertions.formatDateDate(noveltyJSON.getString("from_date")));
                    } else {
                        novelty2.setBeginDate(Convertions.formatDateDate(noveltyJSON.getString("from_date")));
                        novelty2.setEndDate(Convertions.formatDateDate(noveltyJSON.getString("to_date")));
                        novelty2.setSelectedPeriodicity(noveltyJSON.getInt("periodicity"));
                        // Periodicity 0 reads the seven weekday flags and a week interval. Any
                        // other periodicity reads a single day of the month instead.
                        if (novelty2.getSelectedPeriodicity() == 0) {
                            novelty2.setMonday(noveltyJSON.getInt("monday") == 1);
                            novelty2.setTuesday(noveltyJSON.getInt("tuesday") == 1);
                            novelty2.setWednesday(noveltyJSON.getInt("wednesday") == 1);
                            novelty2.setThursday(noveltyJSON.getInt("thursday") == 1);
                            novelty2.setFriday(noveltyJSON.getInt("friday") == 1);
                            novelty2.setSaturday(noveltyJSON.getInt("saturday") == 1);
                            novelty2.setSunday(noveltyJSON.getInt("sunday") == 1);
                            novelty2.setSelectedNumberOfWeeks(noveltyJSON.getInt("week_intermitence"));
                        } else {
                            novelty2.setSelectedDay(noveltyJSON.getInt("month_day"));
                        }
                    }
                    novelty2.setDetail(JSONManager.getString(noveltyJSON, "details"));
                } catch (Exception e) {
                    novelty2 = null;
                }
            }
            // Unlike the other trackable parsers, this one requires a caretakers array. A
            // trackable without one aborts the whole load.
            JSONArray caretakersArray = trackableObject.getJSONArray("caretakers");
            ArrayList<Caretaker> caretakers = new ArrayList<>();
            for (int j = 0; j < caretakersArray.length(); j++) {
                JSONObject caretakerJSON = caretakersArray.getJSONObject(j);
                String id3 = JSONManager.getString(caretakerJSON, "id");
                String firstName = JSONManager.getString(caretakerJSON, "first_name");
                String lastName = JSONManager.getString(caretakerJSON, "last_name");
                String phoneNumber2 = JSONManager.getString(caretakerJSON, "mobile_phone");
                String address = JSONManager.getString(caretakerJSON, "address");
                String caretakerImageURL = JSONManager.getString(caretakerJSON, "image");
                ArrayList<Area> areas2 = new ArrayList<>();
                if (caretakerJSON.has("areas")) {
                    JSONArray areasArray2 = caretakerJSON.getJSONArray("areas");
                    for (int k = 0; k < areasArray2.length(); k++) {
                        JSONObject areaObject2 = areasArray2.getJSONObject(k);
                        int areaNew = areaObject2.getInt("new");
                        if (areaNew == 1) {
                            String areaId = JSONManager.getString(areaObject2, "id");
                            String areaName = JSONManager.getString(areaObject2, "name");
                            boolean fenceIn2 = areaObject2.getInt("fence_in") == 1;
                            int radius = areaObject2.getInt("radius");
                            double areaLatitude = areaObject2.getDouble("latitude");
                            double areaLongitude = areaObject2.getDouble("longitude");
                            areas2.add(new Area(areaId, areaName, fenceIn2, radius, areaLatitude, areaLongitude));
                        }
                    }
                }
                caretakers.add(new Caretaker(id3, firstName, lastName, phoneNumber2, address, caretakerImageURL, areas2));
            }
            ArrayList<SecondaryCaretaker> secondaryCaretakers = new ArrayList<>();
            if (trackableObject.has("secondary_caretakers")) {
                JSONArray caretakersJSONArray = trackableObject.getJSONArray("secondary_caretakers");
                for (int j = 0; j < caretakersJSONArray.length(); j++) {
                    JSONObject secondaryCaretakerObject = caretakersJSONArray.getJSONObject(j);
                    String identification = JSONManager.getString(secondaryCaretakerObject, "identification");
                    JSONObject personObject = secondaryCaretakerObject.getJSONObject("person");
                    String firstName = JSONManager.getString(personObject, "first_name");
                    String lastName = JSONManager.getString(personObject, "last_name");
                    secondaryCaretakers.add(new SecondaryCaretaker(identification, firstName, lastName));
                }
            }
            Spot spot = null;
            if (trackableObject.has("spot")) {
                JSONObject spotJSON = trackableObject.getJSONObject("spot");
                if (spotJSON.has("row") && spotJSON.has("col")) {
                    String row = JSONManager.getString(spotJSON, "row");
                    String col = JSONManager.getString(spotJSON, "col");
                    spot = new Spot(row, col);
                }
            }
            String course = null;
            if (trackableObject.has("course")) {
                course = JSONManager.getString(trackableObject, "course");
            }
            int track = 0;
            if (trackableObject.has("track")) {
                track = trackableObject.getInt("track");
            }
            Trackable trackable = null;
            // The trackable's kind is chosen by which key is present, checked in the order person,
            // package, animal. If an entry has none of them, trackable stays null.
            if (trackableObject.has("person")) {
                JSONObject person = trackableObject.getJSONObject("person");
                String phoneNumber3 = JSONManager.getString(person, "mobile_phone");
                String address2 = JSONManager.getString(person, "address");
                String country = JSONManager.getString(person, "country");
                String city = JSONManager.getString(person, "city");
                String neighbourhood = JSONManager.getString(person, "neighborhood");
                Health health = null;
                if (trackableObject.has("health")) {
                    JSONObject healthObject = trackableObject.getJSONObject("health");
                    boolean filled = healthObject.getBoolean("filled");
                    int risk = healthObject.getInt("risk");
                    double temperature = -1;
                    if (healthObject.has("temperature")) {
                        temperature = healthObject.getDouble("temperature");
                    }
                    boolean secondCheckFilled = false;
                    if (healthObject.has("second_check_filled")) {
                        secondCheckFilled = healthObject.getBoolean("second_check_filled");
                    }
                    health = new Health(filled, risk, secondCheckFilled, temperature);
                }
                int trackableType = trackableObject.getInt("type");
                int personId = trackableObject.getJSONObject("person").getInt("id");
                boolean showIcon = true;
                if (trackableObject.has("source")) {
                    // Here showIcon is false only when source equals 1. Any other value, such as 0
                    // or 2, keeps it true.
                    showIcon = trackableObject.getInt("source") == 1 ? false : true;
                }
                boolean completeLastStatus = trackableObject.has("gate_complete_last_status");
                // Only persons lose their novelty when withoutDestination is set. The package and
                // animal constructors below receive the novelty unchanged.
                trackable = new Person(username, name, phoneNumber3, address2, country, city, neighbourhood, imageURL, caretakers, status, lastStatusDate, withoutDestination ? null : novelty2, stopNumber, stopLatitude, stopLongitude, twinRouteName, secondaryCaretakers, assisted, spot, course, track, health, personId, trackableType, showIcon, completeLastStatus);
            } else if (trackableObject.has("package")) {
                JSONObject packageJSON = trackableObject.getJSONObject("package");
                double height = packageJSON.getDouble("height");
                double width = packageJSON.getDouble("width");
                double length = packageJSON.getDouble("length");
                double weight = packageJSON.getDouble("weight");
                Health health2 = null;
                if (trackableObject.has("health")) {
                    JSONObject healthObject2 = trackableObject.getJSONObject("health");
                    boolean filled2 = healthObject2.getBoolean("filled");
                    int risk2 = healthObject2.getInt("risk");
                    double temperature2 = -1;
                    if (healthObject2.has("temperature")) {
                        temperature2 = healthObject2.getDouble("temperature");
                    }
                    boolean secondCheckFilled2 = false;
                    if (healthObject2.has("second_check_filled")) {
                        secondCheckFilled2 = healthObject2.getBoolean("second_check_filled");
                    }
                    health2 = new Health(filled2, risk2, secondCheckFilled2, temperature2);
                }
                boolean completeLastStatus2 = trackableObject.has("gate_complete_last_status");
                // Packages require all four dimensions. They get no person id, type or showIcon
                // value.
                trackable = new co.pellavio.ontracktrackables.entities.Package(username, name, height, width, length, weight, imageURL, caretakers, status, lastStatusDate, novelty2, stopNumber, stopLatitude, stopLongitude, twinRouteName, secondaryCaretakers, assisted, spot, course, track, health2, completeLastStatus2);
            } else if (trackableObject.has("animal")) {
                JSONObject animal = trackableObject.getJSONObject("animal");
                String specie = JSONManager.getString(animal, "specie");
                Health health3 = null;
                if (trackableObject.has("health")) {
                    JSONObject healthObject3 = trackableObject.getJSONObject("health");
                    boolean filled3 = healthObject3.getBoolean("filled");
                    int risk3 = healthObject3.getInt("risk");
                    double temperature3 = -1;
                    if (healthObject3.has("temperature")) {
                        temperature3 = healthObject3.getDouble("temperature");
                    }
                    boolean secondCheckFilled3 = false;
                    if (healthObject3.has("second_check_filled")) {
                        secondCheckFilled3 = healthObject3.getBoolean("second_check_filled");
                    }
                    health3 = new Health(filled3, risk3, secondCheckFilled3, temperature3);
                }
                boolean completeLastStatus3 = trackableObject.has("gate_complete_last_status");
                // Animals need a specie. Like packages, they get no person id, type or showIcon
                // value.
                trackable = new Animal(username, name, specie, imageURL, caretakers, status, lastStatusDate, novelty2, stopNumber, stopLatitude, stopLongitude, twinRouteName, secondaryCaretakers, assisted, spot, course, track, health3, completeLastStatus3);
            }
            // The entry is added even when no known kind matched, so the list can contain null
            // entries that consumers must skip.
            trackables.add(trackable);
        }
        // These setters run only when every trackable parsed. A failure above leaves the schedule
        // with its new areas and status but its old trackables.
        selectedRouteSchedule.setFormat(format);
        selectedRouteSchedule.setTemplateDate(templateDate);
        selectedRouteSchedule.setPredefined(predefined);
        selectedRouteSchedule.setTrackables(trackables);
        // After a complete load the schedule is marked current and stamped with the load time in
        // epoch milliseconds.
        selectedRouteSchedule.setOutdated(false);
        selectedRouteSchedule.setLastLoad(System.currentTimeMillis());
        // The topic name joins "route-" with the route id. For example, route 42 subscribes to
        // "route-42".
        FirebaseMessaging.getInstance().subscribeToTopic("route-" + selectedRouteSchedule.getRoute().getId());
    }

    /**
     * A JSON null, which getString renders as the text null, and a literal "null" string both come
     * back as an empty string. A missing key still throws a JSONException.
     */
    private static String getString(JSONObject jsonObject, String name) throws JSONException {
        String value = jsonObject.getString(name);
        if (value.equals("null")) return "";
        return value;
    }

    /**
     * Returns the default only when the key is absent. A key present with a JSON null or a
     * non-numeric value throws.
     */
    private static  Integer getInt(JSONObject jsonObject, String name, Integer def) throws JSONException {
        if (jsonObject.has(name)) {
            return jsonObject.getInt(name);
        }
        return def;
    }

    /**
     * Works like getInt above: the default replaces only a missing key. A key present with null or
     * non-numeric content throws.
     */
    private static  Double getDouble(JSONObject jsonObject, String name, Double def) throws JSONException {
        if (jsonObject.has(name)) {
            return jsonObject.getDouble(name);
        }
        return def;
    }

    /**
     * Returns the default only for a missing key. A present JSON null still becomes an empty
     * string through getString.
     */
    private static String getStringDefault(JSONObject jsonObject, String name, String def) throws JSONException {
        if (jsonObject.has(name)) {
            return JSONManager.getString(jsonObject, name);
        }
        return def;
    }

    /**
     * Returns the default only for a missing key. A key holding anything other than an array,
     * including JSON null, throws.
     */
    private static JSONArray getJsonArray(JSONObject jsonObject, String name, JSONArray def) throws JSONException {
        if (jsonObject.has(name)) {
            return jsonObject.getJSONArray(name);
        }
        return def;
    }
}
