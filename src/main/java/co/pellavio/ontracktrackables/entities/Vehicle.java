/*
 * Holds one vehicle's descriptive data, its tracking device, its route schedules and a few mutable
 * flags. Besides plain accessors, it turns the numeric type code into a localized label and
 * answers two checks over its own schedule list.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import co.pellavio.ontracktrackables.R;

import java.util.ArrayList;

public class Vehicle {
    private String id, alias, manufacturer, model, engine, year;
    private int capacity, type;
    private String imageURL;
    private TrackingDevice trackingDevice;
    /**
     * Kept by reference from the constructor; every check below iterates over this same list.
     */
    private ArrayList<RouteSchedule> routeSchedules;
    private Template template;
    /**
     * Mutable flag with a setter, so it can change after construction.
     */
    private boolean cantDrive;

    public Vehicle(String id, String alias, String manufacturer, String model, String engine, String year,
                   int capacity, int type, String imageURL, TrackingDevice trackingDevice,
                   ArrayList<RouteSchedule> routeSchedules, Template template, boolean cantDrive) {
        this.id = id;
        this.alias = alias;
        this.manufacturer = manufacturer;
        this.model = model;
        this.engine = engine;
        this.year = year;
        this.capacity = capacity;
        this.type = type;
        this.imageURL = imageURL;
        this.trackingDevice = trackingDevice;
        this.routeSchedules = routeSchedules;
        this.template = template;
        this.cantDrive = cantDrive;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getEngine() {
        return engine;
    }

    public String getYear() {
        return year;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getType() {
        return type;
    }

    public String getImageURL() {
        return imageURL;
    }

    public ArrayList<RouteSchedule> getRouteSchedules() {
        return routeSchedules;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public boolean isCantDrive() {
        return cantDrive;
    }

    public void setCantDrive(boolean cantDrive) {
        this.cantDrive = cantDrive;
    }

    public TrackingDevice getTrackingDevice() {
        return trackingDevice;
    }

    public void setTrackingDevice(TrackingDevice trackingDevice) {
        this.trackingDevice = trackingDevice;
    }

    /**
     * Codes 0 to 4 map to string resources in that order (0 small bus, 1 van, 2 bus, 3 car, 4
     * truck). Any other code returns null, so callers must handle a missing label.
     */
    public String getStringType(Context context) {
        if (type == 0) {
            return context.getString(R.string.vehicle_small_bus);
        } else if (type == 1) {
            return context.getString(R.string.vehicle_van);
        } else if (type == 2) {
            return context.getString(R.string.vehicle_bus);
        } else if (type == 3) {
            return context.getString(R.string.vehicle_car);
        } else if (type == 4) {
            return context.getString(R.string.vehicle_truck);
        } else {
            return null;
        }
    }

    /**
     * Matches on schedule id, so a separate RouteSchedule object with the same id still counts as
     * belonging to this vehicle.
     */
    public boolean isMyRouteSchedule(RouteSchedule routeSchedule) {
        for (RouteSchedule rs : routeSchedules) {
            if (rs.getId().equals(routeSchedule.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any one schedule reports emergency mode; false for an empty list.
     */
    public boolean routeScheduleInEmergencyMode() {
        for (RouteSchedule routeSchedule : routeSchedules) {
            if (routeSchedule.isInEmergencyMode()) {
                return true;
            }
        }
        return false;
    }
}
