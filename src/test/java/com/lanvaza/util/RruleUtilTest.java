/*
 * Checks RruleUtil's next, previous and last-occurrence lookups on daily and weekly rules. It also
 * checks that a series cut with getPreviousDate and dateToDateValue reads back through the
 * google-rfc-2445 iterator and ends where expected. All instants come from utc, which parses ISO
 * text through DateUtil, so every date here is a UTC time.
 */
package com.lanvaza.util;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.util.TimeUtils;
import com.google.ical.values.RRule;

import org.junit.Test;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RruleUtilTest {

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static Date utc(String text) {
        return DateUtil.parseISO8601(text, ISO);
    }

    @Test
    public void nextAndPreviousStayInsideACountedSeries() throws ParseException {
        Date start = utc("2015-03-01T01:00:00.000Z");
        String rule = "FREQ=DAILY;COUNT=3";

        // From the start itself, the next result is the second occurrence, so the given date is
        // excluded.
        assertEquals(utc("2015-03-02T01:00:00.000Z"), RruleUtil.getNextDate(start, rule, start));
        // The RRULE: prefix is optional; 05:00 on 2 March lies between occurrences and gives 3
        // March 01:00.
        assertEquals(utc("2015-03-03T01:00:00.000Z"),
                RruleUtil.getNextDate(start, "RRULE:" + rule, utc("2015-03-02T05:00:00.000Z")));
        // COUNT=3 yields 1, 2 and 3 March, so after the third there is none.
        assertNull(RruleUtil.getNextDate(start, rule, utc("2015-03-03T01:00:00.000Z")));

        // An instance handed back with milliseconds still counts as that occurrence.
        assertEquals(utc("2015-03-02T01:00:00.000Z"),
                RruleUtil.getPreviousDate(start, rule, utc("2015-03-03T01:00:00.400Z")));
        assertNull(RruleUtil.getPreviousDate(start, rule, start));
    }

    @Test
    public void lastDateOfASeriesWithUntil() throws ParseException {
        // Weekly occurrences fall on 8 and 15 March; the 15th equals UNTIL and so is last, while a
        // rule without UNTIL never ends.
        String rule = "RRULE:FREQ=WEEKLY;UNTIL=20150315T010000Z";
        assertTrue(RruleUtil.isLastDateInRecurrence(utc("2015-03-15T01:00:00.000Z"), rule));
        assertFalse(RruleUtil.isLastDateInRecurrence(utc("2015-03-08T01:00:00.000Z"), rule));
        assertFalse(RruleUtil.isLastDateInRecurrence(utc("2015-03-15T01:00:00.000Z"), "RRULE:FREQ=WEEKLY"));
    }

    /**
     * Deleting or editing the instance of 5 March cuts the series as the presenters do: UNTIL
     * becomes the occurrence before it. Series at 00:00 UTC get a date-only UNTIL.
     */
    @Test
    public void endingASeriesBeforeAnInstanceWritesARuleThatStopsThere() throws ParseException {
        for (String time : new String[]{"T01:30:00.000Z", "T00:00:00.000Z"}) {
            Date start = utc("2015-03-01" + time);
            String rule = "RRULE:FREQ=DAILY";
            Date instance = utc("2015-03-05" + time);

            RRule rRule = new RRule(rule);
            GregorianCalendar cal = new GregorianCalendar(TimeUtils.utcTimezone());
            // The occurrence before 5 March is 4 March at the same time, and it becomes UNTIL.
            cal.setTime(RruleUtil.getPreviousDate(start, rule, instance));
            rRule.setUntil(RruleUtil.dateToDateValue(cal.getTime(), true));
            String written = rRule.toIcal();

            List<Date> expected = new ArrayList<Date>();
            for (int day = 1; day <= 4; day++) {
                expected.add(utc("2015-03-0" + day + time));
            }
            // Read back the way CardDataHelper reads a stored rule.
            DateIterator it = DateIteratorFactory.createDateIterator(written + ";", start,
                    TimeUtils.utcTimezone(), true);
            List<Date> occurrences = new ArrayList<Date>();
            // The cap of 10 stops the loop if UNTIL did not take, since the daily series would
            // then be endless; the extra dates then fail the comparison.
            while (it.hasNext() && occurrences.size() < 10) {
                occurrences.add(it.next());
            }
            // The rule text is the failure message, so a failing case shows what was written.
            assertEquals(written, expected, occurrences);
            assertTrue(written, RruleUtil.isLastDateInRecurrence(utc("2015-03-04" + time), written));
            assertNull(written, RruleUtil.getNextDate(start, written, utc("2015-03-04" + time)));
        }
    }
}
