/*
 * Checks that a Timeframe built from field settings and offsets gives a current window, plus a
 * comparison window of the same length just before it, computed in a fixed time zone.
 */
package wc.utils.timeframes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class TimeframeTest {

    /**
     * A fixed zone makes the expected dates from LocalDate.now agree with the ones the window
     * computes.
     */
    private static final ZoneId ZONE = ZoneId.of("Pacific/Auckland");

    @Test
    void givesTheCurrentAndComparisonWindows() {
        // Start sets the hour to 0 and steps back one day. The window stops at 23:59:59, one
        // second before the next day begins, and the comparison window is the same day-long span
        // one day earlier.
        Timeframe yesterday = new Timeframe.TimeframeBuilder().setName("yesterday")
                .startAddWith("HOUR_OF_DAY", 0).startAddPlus("DAYS", -1)
                .stopAddWith("HOUR_OF_DAY", 0).stopAddPlus("DAYS", 1).build();
        LocalDate today = LocalDate.now(ZONE);

        Timeframe.Window window = yesterday.currentWindow(ZONE);

        assertEquals("yesterday", window.getName());
        assertEquals(today.minusDays(1).atStartOfDay(), window.getStart());
        assertEquals(today.minusDays(1).atTime(23, 59, 59), window.getStop());
        assertEquals(today.minusDays(2).atStartOfDay(), window.getCompareStart());
        assertEquals(today.minusDays(2).atTime(23, 59, 59), window.getCompareStop());
    }

    @Test
    void fieldsOnlyStartComparesWithThePreviousPeriod() {
        // With only start fields set, the comparison window is still the previous period of equal
        // length: for "today" that is the day before.
        Timeframe today = new Timeframe.TimeframeBuilder().setName("today")
                .startAddWith("HOUR_OF_DAY", 0).stopAddPlus("DAYS", 1).build();
        LocalDate date = LocalDate.now(ZONE);

        Timeframe.Window window = today.currentWindow(ZONE);

        assertEquals(date.atStartOfDay(), window.getStart());
        assertEquals(date.atTime(23, 59, 59), window.getStop());
        assertEquals(date.minusDays(1).atStartOfDay(), window.getCompareStart());
        assertEquals(date.minusDays(1).atTime(23, 59, 59), window.getCompareStop());

        // For the month, start is the first of the month at midnight. The comparison window starts
        // one month earlier and ends one second before the current start.
        Timeframe month = new Timeframe.TimeframeBuilder().setName("month")
                .startAddWith("DAY_OF_MONTH", 1).startAddWith("HOUR_OF_DAY", 0).stopAddPlus("MONTHS", 1).build();
        LocalDate first = date.withDayOfMonth(1);

        window = month.currentWindow(ZONE);

        assertEquals(first.atStartOfDay(), window.getStart());
        assertEquals(first.minusMonths(1).atStartOfDay(), window.getCompareStart());
        assertEquals(first.atStartOfDay().minusSeconds(1), window.getCompareStop());
    }
}
