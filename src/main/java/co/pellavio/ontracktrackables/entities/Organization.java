/*
 * Stores an organization's profile, contact data, map position and feature flags, along with its
 * permission, predefined message and health report lists, all fixed at construction with no
 * setters. Besides plain getters, a few methods answer questions by scanning those lists: health
 * report capability by target type, active permission by abbreviation, and messages filtered by
 * abbreviation. getStringType turns the numeric type into a localized label through a Context.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import co.pellavio.ontracktrackables.R;

import java.util.ArrayList;

public class Organization {

    private String id;
    private String organizationId;
    private String name;
    private int type;
    private String description;
    private String address;
    private String mobilePhone;
    private String localPhone;
    private String eMail;
    private double latitude;
    private double longitude;
    private String country;
    private String city;
    private String imageURL;

    private User user;

    private boolean hasService;

    private ArrayList<Permission> permissions;

    private boolean deviceAsGPS;

    private boolean estimatedTimesEnabled;

    private String role;

    private int notifyTrackablesInVehicle;

    private ArrayList<PredefinedMessage> predefinedMessages;

    private ArrayList<HealthReportType> healthReportTypes;

    private boolean showC19;

    private boolean temperatureEnabled;

    private boolean virtualIdCard;
    private String appImage;

    private boolean qrMarking;

    /**
     * Every argument is stored as given, so the three lists are the caller's own objects and later
     * changes to them show through the getters and the scanning methods. None of them is
     * null-checked here, and the scanning methods iterate them directly.
     */
    public Organization(String id, String organizationId, String name, int type, String description,
                        String address, String mobilePhone, String localPhone, String eMail,
                        double latitude, double longitude, String country, String city, String imageURL,
                        User user, boolean hasService, ArrayList<Permission> permissions, boolean deviceAsGPS,
                        boolean estimatedTimesEnabled, String role, int notifyTrackablesInVehicle,
                        ArrayList<PredefinedMessage> predefinedMessages, ArrayList<HealthReportType> healthReportTypes,
                        boolean showC19, boolean temperatureEnabled, boolean virtualIdCard, String appImage,
                        boolean qrMarking) {

        this.id = id;
        this.organizationId = organizationId;
        this.name = name;
        this.type = type;
        this.description = description;
        this.address = address;
        this.mobilePhone = mobilePhone;
        this.localPhone = localPhone;
        this.eMail = eMail;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.city = city;
        this.imageURL = imageURL;
        this.user = user;
        this.hasService = hasService;
        this.permissions = permissions;
        this.deviceAsGPS = deviceAsGPS;
        this.estimatedTimesEnabled = estimatedTimesEnabled;
        this.role = role;
        this.notifyTrackablesInVehicle = notifyTrackablesInVehicle;
        this.predefinedMessages = predefinedMessages;
        this.healthReportTypes = healthReportTypes;
        this.showC19 = showC19;
        this.temperatureEnabled = temperatureEnabled;
        this.virtualIdCard = virtualIdCard;
        this.appImage = appImage;
        this.qrMarking = qrMarking;
    }

    public String getId() {

        return id;
    }

    public String getOrganizationId() {

        return organizationId;
    }

    public String getName() {

        return name;
    }

    public int getType() {

        return type;
    }

    public String getDescription() {

        return description;
    }

    public String getAddress() {

        return address;
    }

    public String getMobilePhone() {

        return mobilePhone;
    }

    public String getLocalPhone() {

        return localPhone;
    }

    public String geteMail() {

        return eMail;
    }

    public double getLatitude() {

        return latitude;
    }

    public double getLongitude() {

        return longitude;
    }

    public String getCountry() {

        return country;
    }

    public String getCity() {

        return city;
    }

    public String getImageURL() {

        return imageURL;
    }

    public User getUser() {

        return user;
    }

    public boolean hasService() {

        return hasService;
    }

    public ArrayList<Permission> getPermissions() {

        return permissions;
    }

    public ArrayList<HealthReportType> getHealthReportTypes() {

        return healthReportTypes;
    }

    /**
     * Returns true as soon as one health report type has target type 0, and false for an empty
     * list. A null list or a null target type throws NullPointerException, from the loop or from
     * intValue().
     */
    public boolean canSendStudentHealthReports() {

        for (HealthReportType type: this.healthReportTypes) {

            if (type.getTargetType().intValue() == 0)
                return true;
        }

        return false;
    }

    /**
     * Same scan as canSendStudentHealthReports but for target type 1, so one list can make both
     * methods true when it holds entries of each type.
     */
    public boolean canSendVehicleHealthReports() {

        for (HealthReportType type: this.healthReportTypes) {

            if (type.getTargetType().intValue() == 1)
                return true;
        }

        return false;
    }

    public boolean isDeviceAsGPS() {

        return deviceAsGPS;
    }

    /**
     * An entry counts only when its abbreviation equals the argument and its state is
     * Permission.ACTIVE, and a matching inactive entry does not end the scan. For example, a list
     * holding ACCESS_TO_MAP first as INACTIVE and then as ACTIVE returns true, while a list with
     * only the inactive one returns false. A null argument matches nothing, since equals is called
     * on each stored abbreviation.
     */
    public boolean hasPermission(String abbreviation) {

        for (Permission permission: permissions) {

            if (permission.getAbbreviation().equals(abbreviation) && permission.getState() == Permission.ACTIVE)
                return true;
        }

        return false;
    }

    public boolean isShowC19() {

        return showC19;
    }

    public boolean isVirtualIdCard() {

        return virtualIdCard;
    }

    public boolean isTemperatureEnabled() {

        return temperatureEnabled;
    }

    public boolean isEstimatedTimesEnabled() {

        return estimatedTimesEnabled;
    }

    public String getAppImage() {

        return appImage;
    }

    public String getRole() {

        return role;
    }

    public int getNotifyTrackablesInVehicle() {

        return notifyTrackablesInVehicle;
    }

    public boolean isQrMarking() {
        return qrMarking;
    }

    /**
     * Maps type 0 to 4 onto string resources through the given Context. Any other value returns
     * null, so callers must handle a missing label.
     */
    public String getStringType(Context context) {

        if (type == 0) return context.getString(R.string.organization_superadmin);
        else if (type == 1) return context.getString(R.string.organization_kindergarden);
        else if (type == 2) return context.getString(R.string.organization_school);
        else if (type == 3) return context.getString(R.string.organization_college);
        else if (type == 4) return context.getString(R.string.organization_transport_organization);
        else return null;
    }

    /**
     * Builds a new list of the stored messages whose abbreviation equals the argument, keeping
     * their stored order. The stored list is left untouched, and no match yields an empty list
     * rather than null.
     */
    public ArrayList<PredefinedMessage> getPredefinedMessages(String abbreviation) {

        ArrayList<PredefinedMessage> predefinedMessages_filtered = new ArrayList<>();

        for (PredefinedMessage message: predefinedMessages)
            if (message.getAbbreviation().equals(abbreviation))
                predefinedMessages_filtered.add(message);

        return predefinedMessages_filtered;
    }
}
