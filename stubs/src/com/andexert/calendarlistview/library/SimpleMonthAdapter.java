// Stand-in for the CalendarListview library (com.andexert.calendarlistview.library), which no
// registry serves: the adapter behind DayPickerView, one row per month, and its day types.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Calendar;
import java.util.Map;

/**
 * One row per month, from twelve months before the current month to December of the
 * controller's max year, or to twelve months after the current month if that is later.
 */
public class SimpleMonthAdapter extends BaseAdapter implements SimpleMonthView.OnDayClickListener {
    private static final int MONTHS_AROUND_TODAY = 12;

    private final Context context;
    private final DatePickerController controller;
    private final int firstMonth;
    private final int lastMonth;
    private final CalendarDay today;

    private CalendarDay selectedDay;
    private Map<CalendarDay, Integer> countMap;

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        this.context = context;
        this.controller = controller;
        today = new CalendarDay(System.currentTimeMillis());
        int todayMonth = monthIndex(today.year, today.month);
        firstMonth = todayMonth - MONTHS_AROUND_TODAY;
        lastMonth = Math.max(monthIndex(controller.getMaxYear(), Calendar.DECEMBER),
                todayMonth + MONTHS_AROUND_TODAY);
    }

    private static int monthIndex(int year, int month) {
        return year * 12 + month;
    }

    @Override
    public int getCount() {
        return lastMonth - firstMonth + 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleMonthView monthView;
        if (convertView instanceof SimpleMonthView) {
            monthView = (SimpleMonthView) convertView;
        } else {
            monthView = new SimpleMonthView(context);
            monthView.setOnDayClickListener(this);
        }
        int index = firstMonth + position;
        monthView.setMonth(index / 12, index % 12, today, selectedDay, countMap);
        return monthView;
    }

    int getTodayPosition() {
        return monthIndex(today.year, today.month) - firstMonth;
    }

    void setCountMap(Map<CalendarDay, Integer> countMap) {
        this.countMap = countMap;
        notifyDataSetChanged();
    }

    void clearSelectedDays() {
        selectedDay = null;
        notifyDataSetChanged();
    }

    @Override
    public void onDayClick(SimpleMonthView view, CalendarDay day) {
        selectedDay = day;
        notifyDataSetChanged();
        controller.onDayOfMonthSelected(day.year, day.month, day.day);
    }

    /**
     * A calendar day, equal to any other with the same year, month (from 0) and day of month, so
     * it serves as a map key for per-day counts.
     */
    public static class CalendarDay {
        int year;
        int month;
        int day;

        /**
         * The day holding this moment in the default time zone.
         */
        public CalendarDay(long timeInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CalendarDay)) {
                return false;
            }
            CalendarDay other = (CalendarDay) o;
            return year == other.year && month == other.month && day == other.day;
        }

        @Override
        public int hashCode() {
            return (year * 12 + month) * 31 + day;
        }
    }

    /**
     * The range type of DatePickerController.onDateRangeSelected. This stand-in picks single days
     * only, so it never builds one.
     */
    public static class SelectedDays<K> {
    }
}
