// Stand-in for the CalendarListview library (com.andexert.calendarlistview.library), which no
// registry serves: a scrolling list of months in which the user picks a day.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.Map;

/**
 * A list of months (see SimpleMonthAdapter). Nothing shows until setController is called; taps on
 * a day go to the controller's onDayOfMonthSelected and mark that day as selected.
 */
public class DayPickerView extends ListView {
    private SimpleMonthAdapter adapter;
    private Map<SimpleMonthAdapter.CalendarDay, Integer> countMap;

    public DayPickerView(Context context) {
        super(context);
        init();
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DayPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
    }

    public void setController(DatePickerController controller) {
        adapter = new SimpleMonthAdapter(getContext(), controller);
        adapter.setCountMap(countMap);
        setAdapter(adapter);
    }

    /**
     * Days that are keys of the map get a mark. The map is kept, not copied.
     */
    public void setCountMap(Map<SimpleMonthAdapter.CalendarDay, Integer> countMap) {
        this.countMap = countMap;
        if (adapter != null) {
            adapter.setCountMap(countMap);
        }
    }

    /**
     * Puts the current month at the top of the list.
     */
    public void scrollToToday() {
        if (adapter != null) {
            setSelection(adapter.getTodayPosition());
        }
    }

    public void clearSelectedDays() {
        if (adapter != null) {
            adapter.clearSelectedDays();
        }
    }
}
