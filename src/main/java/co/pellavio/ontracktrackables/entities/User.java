/*
 * Holds one user's profile, vehicles, notification subscriptions and incident lists, and answers
 * lookups over them. Most queries walk the vehicles list, or each vehicle's route schedules, in
 * order. Alarm checks turn an alarm key into a fixed notification abbreviation and search the
 * notifications list. getValidRouteSchedules also reads the global OnTrackManager selection, so
 * its result depends on what is selected at call time. The health members serve the
 * HealthFormTarget interface.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;

public class User implements HealthFormTarget {
    private String id, firstName, lastName, mobilePhone, address, imageURL, country, city, neighborhood;
    private int unreadAnnouncements;
    private ArrayList<Vehicle> vehicles;
    private ArrayList<Notification> notifications;
    /**
     * Neither list comes from the constructor: both start empty and are filled or replaced later
     * through setAnnouncements or the live list from getStreetReports.
     */
    private ArrayList<Incident> announcements, streetReports;

    private Health health;
    /**
     * Not set by the constructor, so it stays null until setHealthForm is called.
     */
    private HealthForm healthForm;
    private int fkPersonRole;

    /**
     * The vehicle and notification lists are kept by reference, not copied, so later changes by
     * the caller show up in every lookup below.
     */
    public User(String id, String firstName, String lastName, String mobilePhone, String address, String imageURL,
                String country, String city, String neighborhood, int unreadAnnouncements, ArrayList<Vehicle> vehicles,
                ArrayList<Notification> notifications, Health health, int fkPersonRole) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobilePhone = mobilePhone;
        this.address = address;
        this.imageURL = imageURL;
        this.country = country;
        this.city = city;
        this.neighborhood = neighborhood;
        this.unreadAnnouncements = unreadAnnouncements;
        this.vehicles = vehicles;
        this.notifications = notifications;
        this.announcements = new ArrayList<>();
        this.streetReports = new ArrayList<>();
        this.health = health;
        this.fkPersonRole = fkPersonRole;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getAddress() {
        return address;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public int getUnreadAnnouncements() {
        return unreadAnnouncements;
    }

    public void setUnreadAnnouncements(int unreadAnnouncements) {
        this.unreadAnnouncements = unreadAnnouncements;
    }

    /**
     * Returns the stored list itself; adding or removing through it changes this user.
     */
    public ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }

    public ArrayList<Incident> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(ArrayList<Incident> announcements) {
        this.announcements = announcements;
    }

    public int getFkPersonRole() {
        return fkPersonRole;
    }

    /**
     * Compares the plate with each vehicle's id and returns the first match, or null when no
     * vehicle has that id or the list is empty.
     */
    public Vehicle getVehicleByPlate(String plate) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getId().equals(plate)) {
                return vehicle;
            }
        }
        return null;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * Linear search that returns the first notification whose abbreviation equals the argument
     * exactly, or null if none matches.
     */
    public Notification getNotificationByAbbreviation(String abbreviation) {
        for (Notification notification : notifications) {
            if (notification.getAbbreviation().equals(abbreviation)) {
                return notification;
            }
        }
        return null;
    }

    public boolean hasNotificationByAbbreviation(String abbreviation) {
        for (Notification notification : notifications) {
            if (notification.getAbbreviation().equals(abbreviation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by id rather than by object identity, so a different Notification instance with the
     * same id still counts as held.
     */
    public boolean hasNotification(Notification notification) {
        for (Notification n : notifications) {
            if (n.getId().equals(notification.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first vehicle, in list order, that has any schedule on a route with this code;
     * later vehicles on the same route are never returned.
     */
    public Vehicle getVehicleOfRouteByCode(String routeCode) {
        for (Vehicle vehicle : vehicles) {
            for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                if (routeSchedule.getRoute().getCode().equals(routeCode)) {
                    return vehicle;
                }
            }
        }
        return null;
    }

    /**
     * Merges every vehicle's schedules and drops repeats by id. For example, if vehicles A and B
     * both carry schedule "7", it appears once, at the position where A's copy was first seen.
     */
    public ArrayList<RouteSchedule> getAllRouteSchedules() {
        ArrayList<RouteSchedule> routeSchedules = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                if (!hasRouteSchedule(routeSchedules, routeSchedule.getId())) {
                    routeSchedules.add(routeSchedule);
                }
            }
        }
        return routeSchedules;
    }

    /**
     * Helper for getAllRouteSchedules that checks a list being built, unlike the public overload
     * below, which searches the vehicles.
     */
    private boolean hasRouteSchedule(ArrayList<RouteSchedule> routeSchedules, String id) {
        for (RouteSchedule rs : routeSchedules) {
            if (rs.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-sensitive prefix match: abbreviations starting with "RE" are kept, in their original
     * order.
     */
    public ArrayList<Notification> getNotificationReports() {
        ArrayList<Notification> reports = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.getAbbreviation().startsWith("RE")) {
                reports.add(notification);
            }
        }
        return reports;
    }

    public ArrayList<Notification> getNotificationStreetReports() {
        ArrayList<Notification> reports = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.getAbbreviation().startsWith("SR")) {
                reports.add(notification);
            }
        }
        return reports;
    }

    /**
     * Each known alarm key maps to one fixed abbreviation, and the alarm should notify only if the
     * user holds a notification with it. Unknown keys give false.
     */
    public boolean shouldNotifyAlarm(String alarm) {
        if (alarm.equals("general_status")) {
            return hasNotificationByAbbreviation("AL-GS");
        } else if (alarm.equals("gps")) {
            return hasNotificationByAbbreviation("AL-GPS");
        } else if (alarm.equals("gsm_signal_strength")) {
            return hasNotificationByAbbreviation("AL-GSM");
        } else if (alarm.equals("voltage_level")) {
            return hasNotificationByAbbreviation("AL-V");
        } else if (alarm.equals("charging")) {
            return hasNotificationByAbbreviation("AL-CH");
        } else if (alarm.equals("acc")) {
            return hasNotificationByAbbreviation("AL-ACC");
        } else if (alarm.equals("alarm")) {
            return hasNotificationByAbbreviation("AL-A");
        } else if (alarm.equals("exceeded_speed")) {
            return hasNotificationByAbbreviation("AL-ES");
        } else {
            return false;
        }
    }

    /**
     * Same key-to-abbreviation table as shouldNotifyAlarm, returning the notification itself, or
     * null for an unknown key or a missing subscription.
     */
    public Notification getNotificationByAlarmType(String alarm) {
        if (alarm.equals("general_status")) {
            return getNotificationByAbbreviation("AL-GS");
        } else if (alarm.equals("gps")) {
            return getNotificationByAbbreviation("AL-GPS");
        } else if (alarm.equals("gsm_signal_strength")) {
            return getNotificationByAbbreviation("AL-GSM");
        } else if (alarm.equals("voltage_level")) {
            return getNotificationByAbbreviation("AL-V");
        } else if (alarm.equals("charging")) {
            return getNotificationByAbbreviation("AL-CH");
        } else if (alarm.equals("acc")) {
            return getNotificationByAbbreviation("AL-ACC");
        } else if (alarm.equals("alarm")) {
            return getNotificationByAbbreviation("AL-A");
        } else if (alarm.equals("exceeded_speed")) {
            return getNotificationByAbbreviation("AL-ES");
        } else {
            return null;
        }
    }

    /**
     * The result mixes types: RouteSchedule entries that operate today and match the globally
     * selected route type, and possibly one String label added last. Callers must check each
     * element's type.
     */
    public ArrayList<Object> getValidRouteSchedules(Context context) {
        ArrayList<Object> routeSchedules = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                if (routeSchedule.operatesToday() && routeSchedule.getRoute().getType() == OnTrackManager.getInstance().getSelectedRouteType()) {
                    routeSchedules.add(routeSchedule);
                }
            }
        }
        // Both checks use the selected organization's user from OnTrackManager, not this instance.
        // The label is added only when the organization has "PE-AR" and that user has at least one
        // vehicle.
        if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-AR") &&
                OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicles().size() >= 1) {
            routeSchedules.add(context.getString(R.string.main_activity_all_routes));
        }
        return routeSchedules;
    }

    /**
     * Searches every vehicle's schedules for this id and returns true on the first match.
     */
    public boolean hasRouteSchedule(String routeScheduleId) {
        for (Vehicle vehicle : vehicles) {
            for (RouteSchedule routeSchedule : vehicle.getRouteSchedules()) {
                if (routeSchedule.getId().equals(routeScheduleId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<Incident> getStreetReports() {
        return streetReports;
    }

    @Override
    public Health getHealth() {
        return health;
    }

    @Override
    public String getName() {
        // Joins the two names with one space. A null part shows as "null" through string
        // concatenation.
        return firstName + " " + lastName;
    }

    @Override
    public HealthForm getHealthForm() {
        return healthForm;
    }

    public void setHealthForm(HealthForm healthForm) {
        this.healthForm = healthForm;
    }
}
