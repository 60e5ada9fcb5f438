/*
 * Plain JUnit tests, with no Android runtime, of Schedule's day matching and of
 * RouteSchedule.isRunning. Joda's clock is fixed at chosen instants, and tearDown returns it to
 * the system clock after every test. A third test checks that building RouteSchedules does not
 * start a thread for each one.
 */
package co.pellavio.ontracktrackables.entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.pellavio.ontracktrackables.util.Convertions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public class ScheduleTest {

    @After
    public void tearDown() {
        // runningAt fixes Joda's static clock. Without this reset, later tests in the same JVM
        // would read the fixed instant as "now".
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void operatesOnlyOnItsDaysByJodaNumber() {
        // Mondays, Wednesdays and Sundays.
        Schedule schedule = new Schedule("1", "Morning", null, null, true, false, true, false, false, false, true);
        // The seven booleans go Monday to Sunday: true, false, true, false, false, false, true
        // gives Monday, Wednesday and Sunday. Joda numbers Monday 1 and Sunday 7.
        assertTrue(schedule.operatesGivenDay(DateTimeConstants.MONDAY));
        assertFalse(schedule.operatesGivenDay(DateTimeConstants.TUESDAY));
        assertTrue(schedule.operatesGivenDay(DateTimeConstants.WEDNESDAY));
        assertTrue(schedule.operatesGivenDay(7));
        // 0 lies outside Joda's 1 to 7 day numbers and must match no day.
        assertFalse(schedule.operatesGivenDay(0));
    }

    @Test
    public void aFridayNightWindowRunsPastMidnightIntoTheNextMonth() {
        // Fridays only, 22:00 to 02:00, as the server sends times of day; 30 April 2027 is a Friday.
        Schedule schedule = new Schedule("2", "Night", Convertions.formatDateTime("22:00:00"), Convertions.formatDateTime("02:00:00"), false, false, false, false, true, false, false);

        // 23:00 on the Friday falls inside the 22:00 start.
        assertTrue(runningAt(schedule, new DateTime(2027, 4, 30, 23, 0)));
        // 01:00 on Saturday, the first of the next month, still counts. The schedule runs only on
        // Fridays, so the match must come from the previous day's start.
        assertTrue(runningAt(schedule, new DateTime(2027, 5, 1, 1, 0)));
        // 03:00 on Saturday is past the 02:00 end.
        assertFalse(runningAt(schedule, new DateTime(2027, 5, 1, 3, 0)));
        // 01:00 on the Friday itself lies before 22:00 that day and belongs to Thursday's night,
        // which does not run.
        assertFalse(runningAt(schedule, new DateTime(2027, 4, 30, 1, 0)));
    }

    @Test
    public void routeSchedulesStartNoThreadOfTheirOwn() {
        Schedule schedule = new Schedule("3", "Daily", Convertions.formatDateTime("06:00:00"), Convertions.formatDateTime("07:30:00"), true, true, true, true, true, true, true);
        // Thread.activeCount is only an estimate. The check fails only when 20 constructions add
        // 20 or more threads, which leaves room for a few unrelated threads starting meanwhile.
        int threads = Thread.activeCount();
        for (int i = 0; i < 20; i++) {
            new RouteSchedule(String.valueOf(i), RouteSchedule.NOT_STARTED, null, schedule, false, null, null, null);
        }
        assertTrue(Thread.activeCount() < threads + 20);
    }

    /**
     * Fixes Joda's clock at the given instant and asks a new RouteSchedule built over the same
     * Schedule whether it is running then.
     */
    private static boolean runningAt(Schedule schedule, DateTime now) {
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        return new RouteSchedule("1", RouteSchedule.NOT_STARTED, null, schedule, false, null, null, null).isRunning();
    }
}
