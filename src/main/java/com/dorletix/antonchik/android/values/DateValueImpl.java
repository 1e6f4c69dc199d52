package com.dorletix.antonchik.android.values;

/**
 * An immutable date without a time of day.
 */
public class DateValueImpl implements DateValue {
    private final int year;
    private final int month;
    private final int day;

    /**
     * @param month 1 to 12
     * @param day   1 to 31
     */
    public DateValueImpl(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public int year() {
        return year;
    }

    @Override
    public int month() {
        return month;
    }

    @Override
    public int day() {
        return day;
    }

    /**
     * Orders by date, then by time of day; a date without a time sorts as midnight.
     */
    @Override
    public final int compareTo(DateValue other) {
        int result = compareInts(year, other.year());
        if (result == 0) {
            result = compareInts(month, other.month());
        }
        if (result == 0) {
            result = compareInts(day, other.day());
        }
        if (result == 0) {
            result = compareInts(secondOfDay(this), secondOfDay(other));
        }
        return result;
    }

    private static int compareInts(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static int secondOfDay(DateValue value) {
        if (value instanceof TimeValue) {
            TimeValue time = (TimeValue) value;
            return (time.hour() * 60 + time.minute()) * 60 + time.second();
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateValue)) {
            return false;
        }
        DateValue other = (DateValue) o;
        return (this instanceof TimeValue) == (other instanceof TimeValue) && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return ((year * 13 + month) * 32 + day) * 86400 + secondOfDay(this);
    }
}
