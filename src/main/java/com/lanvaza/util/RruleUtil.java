/*
 * Builds, steps through and describes the repeat rules of cards. getRule makes a rule from a list
 * choice, and RRuleHelper reads a rule back to a choice and a label. getNextDate, getPreviousDate
 * and isLastDateInRecurrence walk the occurrences with a DateIterator from createIterator, after
 * normalize has given the rule its prefix and trailing semicolon. dateToDateValue turns a Date
 * into a rule value. The stepping methods throw ParseException for a rule the library cannot read.
 */
package com.lanvaza.util;

import android.content.Context;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.util.TimeUtils;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.lanvaza.today.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Recurrence rules of cards. Occurrences are expanded in UTC and compared in whole seconds, the
 * same way CardDataHelper expands recurring cards for the lists.
 */
public class RruleUtil {
    /**
     * Index i is item i of R.array.recurrence: 0 no repeat, 1 daily, 2 weekly, 3 monthly,
     * 4 yearly. Index 0 has no rule.
     */
    private static final String[] FREQS = {null, "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    private RruleUtil() {
    }

    /**
     * The recurrence list entries for item index of R.array.recurrence: one rule such as
     * "RRULE:FREQ=WEEKLY", or none for index 0 (no repeat).
     */
    public static String[] getRule(int index) {
        // Out-of-range indexes, negative or 5 and above, also give no rule rather than throwing.
        if (index <= 0 || index >= FREQS.length) {
            return new String[0];
        }
        // No trailing semicolon is added here; normalize adds one when the rule is read back.
        return new String[]{"RRULE:FREQ=" + FREQS[index]};
    }

    /**
     * The first occurrence after date in the series that starts at start, or null if the series
     * ends at or before date.
     */
    public static Date getNextDate(Date start, String rrule, Date date) throws ParseException {
        DateIterator iterator = createIterator(rrule, start);
        // advanceTo skips the occurrences before date, so a long series is not walked from its
        // start; the loop still drops an occurrence equal to date to the second.
        iterator.advanceTo(date);
        while (iterator.hasNext()) {
            Date occurrence = iterator.next();
            // Whole seconds ignore milliseconds, so an occurrence at 09:30:00.000 is not later
            // than a date at 09:30:00.400.
            if (toSeconds(occurrence) > toSeconds(date)) {
                return occurrence;
            }
        }
        return null;
    }

    /**
     * The last occurrence before date in the series that starts at start, or null if date is not
     * after the first occurrence.
     */
    public static Date getPreviousDate(Date start, String rrule, Date date) throws ParseException {
        // Without advanceTo, the series is walked from its start, so the work grows with the
        // number of occurrences before date.
        DateIterator iterator = createIterator(rrule, start);
        Date previous = null;
        while (iterator.hasNext()) {
            Date occurrence = iterator.next();
            // A daily series from 1 March 09:00 with date 4 March 09:00 stops at 4 March and
            // returns 3 March 09:00.
            if (toSeconds(occurrence) >= toSeconds(date)) {
                break;
            }
            previous = occurrence;
        }
        return previous;
    }

    /**
     * Whether no occurrence follows date when the rule is applied from date on. An UNTIL in the
     * rule is honoured; a COUNT is counted from date, as date is the only start known here.
     */
    public static boolean isLastDateInRecurrence(Date date, String rrule) throws ParseException {
        DateIterator iterator = createIterator(rrule, date);
        while (iterator.hasNext()) {
            // The first occurrence is usually date itself and fails the strict test; any later one
            // means the series goes on.
            if (toSeconds(iterator.next()) > toSeconds(date)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The date in UTC as a rule value, for example for UNTIL. With midnightAsDate, a date at
     * 00:00:00 UTC gives a DateValue without a time of day; otherwise a DateTimeValue is given.
     */
    public static DateValue dateToDateValue(Date date, boolean midnightAsDate) {
        // The fields are read in UTC so the value matches the UTC expansion used by
        // createIterator.
        GregorianCalendar cal = new GregorianCalendar(TimeUtils.utcTimezone());
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0 and rule months start at 1, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // 2015-03-08T00:00:00.500Z counts as midnight, because milliseconds are not checked, and
        // gives the plain date 2015-03-08; 2015-03-08T00:00:30Z keeps its time of day.
        if (midnightAsDate && hour == 0 && minute == 0 && second == 0) {
            return new DateValueImpl(year, month, day);
        }
        return new DateTimeValueImpl(year, month, day, hour, minute, second);
    }

    /**
     * Same normalisation as CardDataHelper: "FREQ=DAILY" becomes "RRULE:FREQ=DAILY;".
     */
    private static String normalize(String rrule) {
        if (!rrule.startsWith("RRULE:"))
            rrule = "RRULE:" + rrule;
        if (!rrule.endsWith(";"))
            rrule = rrule + ";";
        return rrule;
    }

    private static DateIterator createIterator(String rrule, Date start) throws ParseException {
        // The last argument asks for strict parsing, so a malformed rule raises ParseException
        // rather than being read loosely.
        return DateIteratorFactory.createDateIterator(normalize(rrule), start,
                TimeUtils.utcTimezone(), true);
    }

    private static long toSeconds(Date date) {
        return date.getTime() / 1000;
    }

    /**
     * Describes a stored rule for the repeat row of the edit screen.
     */
    public static class RRuleHelper {
        private Context context;
        private String rrule;
        private int freqIndex;

        public RRuleHelper(Context context, String rrule) {
            this.context = context;
            this.rrule = rrule;
            freqIndex = 0;
            String freq = null;
            // The text after the prefix is split on semicolons; if there are several FREQ parts
            // the last one wins, and a rule without FREQ leaves freq null.
            for (String part : normalize(rrule).substring("RRULE:".length()).split(";")) {
                if (part.startsWith("FREQ=")) {
                    freq = part.substring("FREQ=".length());
                }
            }
            // The loop starts at 1 to skip the null entry, and a null or unknown freq matches
            // nothing, which leaves the index at 0.
            for (int i = 1; i < FREQS.length; i++) {
                if (FREQS[i].equals(freq)) {
                    freqIndex = i;
                }
            }
        }

        /**
         * The index in R.array.recurrence of the rule's FREQ, or 0 for a frequency that the list
         * does not offer.
         */
        public int getFreqIndex() {
            return freqIndex;
        }

        /**
         * The R.array.recurrence label of the rule's frequency; a frequency that the list does not
         * offer shows the rule text itself.
         */
        public String getDisplayInfo() {
            if (freqIndex == 0) {
                return rrule;
            }
            // The label array must list its items in FREQS order, since both use the same index.
            return context.getResources().getStringArray(R.array.recurrence)[freqIndex];
        }
    }
}
