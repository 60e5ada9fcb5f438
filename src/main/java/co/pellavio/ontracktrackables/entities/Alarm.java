/*
 * Holds one alarm incident: its type name, a priority level and a from/to value pair, added to the
 * date and position that Incident keeps. getFilteringValues turns an alarm into searchable text
 * built from a localized label and a formatted date.
 */
package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.util.Convertions;

import org.joda.time.DateTime;

public class Alarm extends Incident{
    public static final String ALARM = "alarm";

    /**
     * Priority levels stored in the priority field; no level 1 is defined here.
     */
    public static final int HIGH_PRIORITY = 3;
    public static final int MEDIUM_PRIORITY = 2;
    public static final int LOW_PRIORITY = 0;

    /**
     * Values the type field is compared against; getFilteringValues checks only EXCEEDED_SPEED.
     */
    public static final String EXCEEDED_SPEED = "exceeded_speed";
    public static final String ACC = "acc";
    public static final String GPS = "gps";
    public static final String GSM = "gsm_signal_strength";
    public static final String CHARGING = "charging";
    public static final String GENERAL_STATUS = "general_status";
    public static final String BATTERY = "voltage_level";

    private String type;
    private int priority, fromValue, toValue;

    public Alarm(String idIncident, DateTime date, double latitude, double longitude,
                 String notes, String type, int priority, int fromValue, int toValue) {

        super(idIncident, date, latitude, longitude, notes);
        this.type = type;
        this.priority = priority;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    /**
     * Builds an alarm without an incident id or notes; both are passed to Incident as null.
     */
    public Alarm(DateTime date, double latitude, double longitude, String type,
                 int priority, int fromValue, int toValue) {

        super(null, date, latitude, longitude, null);
        this.type = type;
        this.priority = priority;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    public String getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public int getFromValue() {
        return fromValue;
    }

    public int getToValue() {
        return toValue;
    }

    /**
     * For example, an EXCEEDED_SPEED alarm with fromValue 80 and toValue 100 gives the localized
     * label, then " 80 100 km/h)", then a space and the formatted date. Any other type gives only
     * a leading space and the date.
     */
    @Override
    public String getFilteringValues(Context context) {
        String filteringValues = "";
        if(type.equals(EXCEEDED_SPEED))
            filteringValues += context.getString(R.string.alarm_exceeded_speed) + " " + fromValue +
                            " " + toValue + " km/h)";
        filteringValues += " " + Convertions.parseDateTimeFormat(date);
        return filteringValues;
    }
}
