package com.dorletix.antonchik.android.values;

/**
 * An immutable date with a time of day. Whether it is UTC or local is up to the user.
 */
public class DateTimeValueImpl extends DateValueImpl implements DateTimeValue {
    private final int hour;
    private final int minute;
    private final int second;

    public DateTimeValueImpl(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day);
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public int hour() {
        return hour;
    }

    @Override
    public int minute() {
        return minute;
    }

    @Override
    public int second() {
        return second;
    }
}
