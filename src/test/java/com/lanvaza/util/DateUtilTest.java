/*
 * Checks DateUtil's ISO and display formatting, parsing, day bounds and same-day tests with the
 * JVM default zone pinned to America/New_York. useZone runs before each test and restoreZone after
 * it, so the process-wide default is put back for other tests. local builds instants from
 * wall-clock fields in that zone. Several checks measure against the real current time.
 */
package com.lanvaza.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a zone with daylight saving time, where a local day is not always 24 hours and the
 * local and UTC dates differ for part of the day.
 */
public class DateUtilTest {

    /**
     * The trailing Z is a quoted literal, so the pattern itself carries no offset; the expected
     * strings are UTC times, e.g. 21:30 EDT comes out as 01:30Z the next day.
     */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private TimeZone savedZone;

    @Before
    public void useZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Month is 1-based here (3 means March) and becomes Calendar's 0-based month below; the
     * calendar takes the default zone, so this must run after useZone.
     */
    static Date local(int year, int month, int day, int hour, int minute, int ms) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, ms);
        return cal.getTime();
    }

    @Test
    public void isoTextIsUtcAndDisplayTextIsLocal() {
        // 21:30 local on 8 March (EDT, UTC-4) is already 9 March in UTC.
        Date date = local(2015, 3, 8, 21, 30, 250);
        assertEquals("2015-03-09T01:30:00.250Z", DateUtil.formatISO8601(date, ISO));
        assertEquals(date, DateUtil.parseISO8601("2015-03-09T01:30:00.250Z", ISO));
        assertEquals("2015-03-08 21:30", DateUtil.formatDate(date, "yyyy-MM-dd HH:mm"));

        // Null input gives null from formatISO8601 but an empty string from formatDate;
        // unparseable text gives null rather than an exception.
        assertNull(DateUtil.formatISO8601(null, ISO));
        assertEquals("", DateUtil.formatDate(null, "HH:mm"));
        assertNull(DateUtil.parseISO8601("", ISO));
        assertNull(DateUtil.parseISO8601(null, ISO));
        assertNull(DateUtil.parseISO8601("yesterday", ISO));
    }

    @Test
    public void dayBoundsFollowTheLocalCalendar() {
        // 8 March 2015 is the day clocks go forward: it starts in EST and ends in EDT.
        Date noon = local(2015, 3, 8, 12, 0, 0);
        // Start is 00:00 EST (UTC-5), which is 05:00Z; end is 23:59:59.999 EDT (UTC-4), which is
        // 03:59:59.999Z the next day, so this local day spans 23 hours.
        assertEquals("2015-03-08T05:00:00.000Z", DateUtil.formatISO8601(DateUtil.getDateStart(noon), ISO));
        assertEquals("2015-03-09T03:59:59.999Z", DateUtil.formatISO8601(DateUtil.getDateEnd(noon), ISO));
    }

    @Test
    public void sameDayTodayAndTodayOrBefore() {
        assertTrue(DateUtil.isSameDay(local(2015, 3, 8, 0, 0, 0), local(2015, 3, 8, 23, 59, 999)));
        assertFalse(DateUtil.isSameDay(local(2015, 3, 8, 23, 59, 999), local(2015, 3, 9, 0, 0, 0)));
        // Both are day 67 of their year (2016 is a leap year), so this shows the year is compared
        // too.
        assertFalse(DateUtil.isSameDay(local(2015, 3, 8, 12, 0, 0), local(2016, 3, 7, 12, 0, 0)));
        assertFalse(DateUtil.isSameDay(null, new Date()));

        Date now = new Date();
        assertTrue(DateUtil.isToday(now));
        // One millisecond past today's end here, and one before its start on the next line.
        assertFalse(DateUtil.isToday(new Date(DateUtil.getDateEnd(now).getTime() + 1)));
        assertFalse(DateUtil.isToday(new Date(DateUtil.getDateStart(now).getTime() - 1)));
        assertTrue(DateUtil.isToday(DateUtil.formatISO8601(now, ISO)));
        assertFalse(DateUtil.isToday((String) null));

        Date endOfToday = DateUtil.getDateEnd(now);
        assertTrue(DateUtil.isTodayOrBefore(endOfToday));
        assertTrue(DateUtil.isTodayOrBefore(local(2015, 3, 8, 12, 0, 0)));
        assertFalse(DateUtil.isTodayOrBefore(new Date(endOfToday.getTime() + 1)));
        assertFalse(DateUtil.isTodayOrBefore(null));
    }
}
