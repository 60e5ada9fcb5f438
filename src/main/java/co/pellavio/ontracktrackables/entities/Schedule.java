package co.pellavio.ontracktrackables.entities;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * When a route runs: the days of the week and a start and end time. The times are parsed from
 * the server's time of day, so their date part is not meaningful.
 */
public class Schedule {

    private String id;
    private String name;
    private DateTime startDate;
    private DateTime endDate;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    public Schedule(String id, String name, DateTime startDate, DateTime endDate, boolean monday, boolean tuesday,
                    boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public boolean operatesMonday() {
        return monday;
    }

    public boolean operatesTuesday() {
        return tuesday;
    }

    public boolean operatesWednesday() {
        return wednesday;
    }

    public boolean operatesThursday() {
        return thursday;
    }

    public boolean operatesFriday() {
        return friday;
    }

    public boolean operatesSaturday() {
        return saturday;
    }

    public boolean operatesSunday() {
        return sunday;
    }

    /**
     * dayOfWeek is a Joda day of the week, as DateTime.getDayOfWeek() gives it: 1 is Monday and 7
     * is Sunday. Any other value gives false.
     */
    public boolean operatesGivenDay(int dayOfWeek) {
        switch (dayOfWeek) {
            case DateTimeConstants.MONDAY:
                return monday;
            case DateTimeConstants.TUESDAY:
                return tuesday;
            case DateTimeConstants.WEDNESDAY:
                return wednesday;
            case DateTimeConstants.THURSDAY:
                return thursday;
            case DateTimeConstants.FRIDAY:
                return friday;
            case DateTimeConstants.SATURDAY:
                return saturday;
            case DateTimeConstants.SUNDAY:
                return sunday;
            default:
                return false;
        }
    }
}
