package com.dorletix.antonchik.android.compat.jodatime;

import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.ReadableDateTime;

/**
 * Joda DateTime form of the date iterator; advanceTo accepts any ReadableDateTime, not only a
 * DateTime.
 */
public interface DateTimeIterator extends Iterator<DateTime> {
    /**
     * Advances to the first item greater or equal to the supplied argument (i.e. doesn't advance if current
     * item is already greater or equal).  Optimized for repeated calls, so call it repeatedly against your
     * collection of valid dates in order instead of resetting or restarting each time!  */
    void advanceTo(ReadableDateTime value);
}
