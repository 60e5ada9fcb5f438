/*
 * Records one filled health form as a daily flag, a risk value and a date, and labels that date
 * for display. getLabelDate compares the date with the current day in the local time zone.
 */
package co.pellavio.ontracktrackables.entities;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.ApplicationManager;

import global.ontrack.utilsmodule.Operations;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class CompletedHealthForm {

    private int daily, risk;
    private DateTime date;

    /**
     * Leaves daily and risk at 0 and date null until the setters are called.
     */
    public CompletedHealthForm() {
    }

    public CompletedHealthForm(int daily, int risk, DateTime date) {
        this.daily = daily;
        this.risk = risk;
        this.date = date;
    }

    public int getDaily() {
        return daily;
    }

    public int getRisk() {
        return risk;
    }

    public DateTime getDate() {
        return date;
    }

    /**
     * Returns the localized word for today or yesterday when the date falls on one of those days.
     * Any other date is formatted as full weekday name, two-digit day, full month name and
     * four-digit year, for example "Monday, 05 March", then the year.
     */
    public String getLabelDate(){

        if(Operations.isToday(date))
            return ApplicationManager.getContext().getString(R.string.today);
        else if(Operations.isYesterday(date))
            return ApplicationManager.getContext().getString(R.string.yesterday);
        else
            return Operations.dateToString(DateTimeFormat.forPattern("EEEE, dd MMMM yyyy"),
                    Operations.LOCAL_TIME_ZONE, Operations.LOCAL_TIME_ZONE, date);
    }

    public void setDaily(int daily) {
        this.daily = daily;
    }

    public void setRisk(int risk) {
        this.risk = risk;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

}
