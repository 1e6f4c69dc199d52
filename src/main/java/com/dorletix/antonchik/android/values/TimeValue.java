package com.dorletix.antonchik.android.values;

/**
 * 24 hour time. Implementations of this
 * class *must* be immutable.
 */
public interface TimeValue {
    /**
     * Hour of the day, 0 to 23. Returns -1 is unspecified
     *
     * @return the hour
     */
    int hour();

    /**
     * The minutes past the hour. 0 to 59. Returns -1 if unspecified.
     *
     * @return the minute
     */
    int minute();

    /**
     * The seconds past the minute at time hh:mm. 0 to 60 (60 for leap seconds).
     * Returns -1 if unspecified.
     *
     * @return the second
     */
    int second();
}
