package com.dorletix.antonchik.android.values;

/**
 * A date value with year, month and day. This interface described an abstract notion of a date, but is because
 * it doesn't deal with issues of day rollover and timezones, limited in its application (for example, you wouldn't
 * specify the occurrence set of a DateTimeProperty by generating a set of DateValues because of timezone subtleties)
 */
public interface DateValue extends Comparable<DateValue> {
    /**
     * Returns the year for this date or -1 if unspecified
     *
     * @return the year
     */
    int year();

    /**
     * Returns the month index for this date from 1 to 12 or -1 if unspecified
     *
     * @return the month index
     */
    int month();

    /**
     * Returns the day of the month for this date from 1 to 31 or -1 if unspecified.
     *
     * @return the day of the month
     */
    int day();

}
