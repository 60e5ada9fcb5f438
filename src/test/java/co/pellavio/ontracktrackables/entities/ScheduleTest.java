package co.pellavio.ontracktrackables.entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTimeConstants;
import org.junit.Test;

public class ScheduleTest {

    @Test
    public void operatesOnlyOnItsDaysByJodaNumber() {
        // Mondays, Wednesdays and Sundays.
        Schedule schedule = new Schedule("1", "Morning", null, null, true, false, true, false, false, false, true);
        assertTrue(schedule.operatesGivenDay(DateTimeConstants.MONDAY));
        assertFalse(schedule.operatesGivenDay(DateTimeConstants.TUESDAY));
        assertTrue(schedule.operatesGivenDay(DateTimeConstants.WEDNESDAY));
        assertTrue(schedule.operatesGivenDay(7));
        assertFalse(schedule.operatesGivenDay(0));
    }
}
