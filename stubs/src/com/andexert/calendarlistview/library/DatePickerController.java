// Stand-in for the CalendarListview library (com.andexert.calendarlistview.library), which no
// registry serves: the callbacks a DayPickerView makes to its host.
package com.andexert.calendarlistview.library;

public interface DatePickerController {
    /**
     * The list runs at least to December of this year.
     */
    int getMaxYear();

    /**
     * Called when the user taps a day. month counts from 0 for January, as in java.util.Calendar.
     */
    void onDayOfMonthSelected(int year, int month, int day);

    /**
     * Part of the controller contract; this stand-in picks single days only and never calls it.
     */
    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
