package com.dorletix.antonchik.android.util;

import java.util.TimeZone;

/**
 * Time zone helpers of the recurrence library.
 */
public class TimeUtils {
    private TimeUtils() {
    }

    /**
     * The UTC zone, in which rule dates such as UNTIL are written.
     */
    public static TimeZone utcTimezone() {
        return com.google.ical.util.TimeUtils.utcTimezone();
    }
}
