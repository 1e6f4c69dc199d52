package com.dorletix.antonchik.android.compat.jodatime;

import java.util.Iterator;

import org.joda.time.LocalDate;

/**
 * Joda LocalDate form of the date iterator, for dates without a time of day or zone.
 */
public interface LocalDateIterator extends Iterator<LocalDate> {
    /**
     * Advances to the first item greater or equal to the supplied argument (i.e. doesn't advance if current
     * item is already greater or equal).  Optimized for repeated calls, so call it repeatedly against your
     * collection of valid dates in order instead of resetting or restarting each time!
     */
    void advanceTo(LocalDate value);
}
