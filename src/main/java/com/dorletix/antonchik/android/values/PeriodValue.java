package com.dorletix.antonchik.android.values;

/**
 * An interval. Periods are half-open intervals - i.e. the start time is included, but the finish is not.
 * This is so that a period from 8:00 to 9:00 doesnt conflict with a period from 9:00 to 10:00. 'Intersects'
 * operations on the other hand are inclusive - i.e. will return true if the
 * intervals merely touch.
 */
public interface PeriodValue {
    /**
     * The start of this Period.
     *
     * @return the start
     */
    DateValue start();

    /**
     * The end of this Period.
     *
     * @return the end
     */
    DateValue end();

    /**
     * Intersection between this and another Period. The end-time of the other period is included in the
     * intersection (since that is the DTSTART of the next valid period) - this can have implications for
     * day-granularity periods (this will return true if two Periods are merely continous)
     *
     * @param period the other period
     * @return true if the periods intersect
     */
    boolean intersects(PeriodValue period);

    /**
     * Does this period contain another Period.  Note that both periods are considered to be half-open, i.e.
     * a Period is considered to contain ANOTHER period if and only if their start-time is included.  If the other
     * period is only a single instant (i.e. endTime==null) then contains is considered to return true if the start
     * of the other period is included or coincides with an endpoint.
     *
     * @param period the other period
     * @return true if this Period (or instant) is contained in this period
     */
    boolean contains(PeriodValue period);
}
