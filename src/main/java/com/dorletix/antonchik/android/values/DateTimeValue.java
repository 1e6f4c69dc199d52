package com.dorletix.antonchik.android.values;

/**
 * An instant in time: a date together with a time of day.
 */
public interface DateTimeValue extends DateValue, TimeValue {

}
