/*
 * Converts between Dates and strings and answers questions about days. Each helper builds a fresh
 * Calendar or SimpleDateFormat on every call, so nothing is shared between threads. The UTC
 * helpers pin Locale.US so that digits and names do not follow the device language. The day tests
 * compare calendar fields in the current default zone, so their answer can change when the device
 * zone changes.
 */
package com.lanvaza.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and day arithmetic. Display formats use the device's time zone and locale. The
 * ISO 8601 strings exchanged with the server and stored in the database, such as
 * "2015-03-08T09:30:00.000Z", are always UTC.
 */
public class DateUtil {

    /**
     * The quoted Z is literal text, not a zone pattern, so the string is only correct when the
     * format's zone is set to UTC, as isToday's parse does.
     */
    private static final String FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateUtil() {
    }

    /**
     * Formats in local time with the given pattern. A null date gives "".
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because the class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Formats in UTC with the given pattern. A null date gives null.
     */
    public static String formatISO8601(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    /**
     * Parses a UTC string with the given pattern. A blank or unparsable string gives null.
     */
    public static Date parseISO8601(String strDate, String pattern) {
        if (StringUtil.isBlank(strDate)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        try {
            // parse reads from the start of the text and ignores anything after a match, so
            // trailing characters do not make it fail.
            return format.parse(strDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time of day in the device's 12 or 24 hour setting, e.g. "9:30 PM" or "21:30". A null
     * date gives "".
     */
    public static String getFormattedTime(Date date, Context context) {
        if (date == null) {
            return "";
        }
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Local midnight at the start of the date's day.
     */
    public static Date getDateStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only the time fields are cleared, so 2015-03-08 21:30:15.250 becomes 2015-03-08
        // 00:00:00.000 local time.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The last millisecond of the date's local day, 23:59:59.999.
     */
    public static Date getDateEnd(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The fields are set rather than adding a duration, so the result stays on the same day
        // even when a daylight saving change makes the day 23 or 25 hours long.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * Whether the date falls on the current local day. A null date is not today.
     */
    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /**
     * Takes an ISO 8601 UTC string; a blank or unparsable one is not today.
     */
    public static boolean isToday(String strDate) {
        return isToday(parseISO8601(strDate, FORMAT_ISO8601));
    }

    /**
     * Whether both dates fall on the same local day. False when either is null.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        // Year and day of year together name one day, so Dec 31 and Jan 1 of the next year differ.
        // Two instants on the same UTC day can still fall on different local days.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whether the date is no later than the end of today. A null date gives false.
     */
    public static boolean isTodayOrBefore(Date date) {
        // Any earlier day also passes, so an overdue date gives true, and so does a date at
        // exactly 23:59:59.999 today.
        return date != null && !date.after(getDateEnd(new Date()));
    }
}
