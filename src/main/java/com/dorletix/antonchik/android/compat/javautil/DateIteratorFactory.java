package com.dorletix.antonchik.android.compat.javautil;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds DateIterators over the dates of a recurrence. Parsing and expansion are done by
 * com.google.ical.compat.javautil.DateIteratorFactory.
 */
public class DateIteratorFactory {
    private DateIteratorFactory() {
    }

    /**
     * Iterates the occurrences, in ascending order, of the RRULE, RDATE, EXRULE and EXDATE lines
     * in rdata. start is the first occurrence unless an EXDATE or EXRULE removes it. Occurrences
     * carry whole seconds; milliseconds of start are dropped. The iterator may never end, for a
     * rule without COUNT or UNTIL.
     *
     * @param rdata  one or more content lines, such as "RRULE:FREQ=DAILY;"
     * @param start  the first occurrence (DTSTART)
     * @param tz     the zone in which the rule's days and times are counted
     * @param strict if true, unknown or malformed parts of rdata throw ParseException; if false
     *               they are skipped
     * @throws ParseException if rdata cannot be parsed
     */
    public static DateIterator createDateIterator(String rdata, Date start, TimeZone tz,
                                                  boolean strict) throws ParseException {
        final com.google.ical.compat.javautil.DateIterator it =
                com.google.ical.compat.javautil.DateIteratorFactory.createDateIterator(rdata,
                        start, tz, strict);
        return new DateIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Date next() {
                return it.next();
            }

            @Override
            public void advanceTo(Date value) {
                it.advanceTo(value);
            }
        };
    }
}
