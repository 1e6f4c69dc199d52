// Stand-in for the CalendarListview library (com.andexert.calendarlistview.library), which no
// registry serves: one month drawn as a grid of days, the rows of DayPickerView.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Map;

/**
 * Draws the month's name and its days in weeks starting on Sunday. Today is drawn bold in the
 * accent colour, the selected day on a filled circle, and each day that is a key of the count map
 * gets a dot under its number. A tap on a day goes to the OnDayClickListener.
 */
class SimpleMonthView extends View {
    private static final int TEXT_COLOR = 0xFF424242;
    private static final int TITLE_COLOR = 0xFF4D4D4D;
    private static final int ACCENT_COLOR = 0xFF2F96E0;
    private static final int SELECTED_TEXT_COLOR = 0xFFFFFFFF;

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int titleHeight;
    private final int rowHeight;
    private final int bottomPadding;
    private final float dotRadius;

    private int year;
    private int month;
    private int daysInMonth;
    /** Column of the 1st, 0 for Sunday. */
    private int firstColumn;
    private int rows;
    private String title;
    private SimpleMonthAdapter.CalendarDay today;
    private SimpleMonthAdapter.CalendarDay selectedDay;
    private Map<SimpleMonthAdapter.CalendarDay, Integer> countMap;
    private OnDayClickListener onDayClickListener;

    interface OnDayClickListener {
        void onDayClick(SimpleMonthView view, SimpleMonthAdapter.CalendarDay day);
    }

    SimpleMonthView(Context context) {
        super(context);
        titleHeight = dp(48);
        rowHeight = dp(44);
        bottomPadding = dp(8);
        dotRadius = dp(2);

        titlePaint.setColor(TITLE_COLOR);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextSize(sp(16));

        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(sp(15));

        circlePaint.setColor(ACCENT_COLOR);
        circlePaint.setStyle(Paint.Style.FILL);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    /**
     * month counts from 0 for January.
     */
    void setMonth(int year, int month, SimpleMonthAdapter.CalendarDay today,
                  SimpleMonthAdapter.CalendarDay selectedDay, Map<SimpleMonthAdapter.CalendarDay, Integer> countMap) {
        this.year = year;
        this.month = month;
        this.today = today;
        this.selectedDay = selectedDay;
        this.countMap = countMap;

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        firstColumn = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        rows = (firstColumn + daysInMonth + 6) / 7;
        title = DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                titleHeight + rows * rowHeight + bottomPadding);
    }

    private float columnWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (title == null) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        canvas.drawText(title, centerX, baseline(titlePaint, titleHeight / 2f), titlePaint);

        // The days start straight under the title in this stub, with no row of weekday names,
        // unlike the library's month view, which draws one between the title and the days.
        float columnWidth = columnWidth();
        float radius = Math.min(columnWidth, rowHeight) * 0.42f;
        for (int day = 1; day <= daysInMonth; day++) {
            int cell = firstColumn + day - 1;
            float cx = getPaddingLeft() + columnWidth * (cell % 7 + 0.5f);
            float cy = titleHeight + rowHeight * (cell / 7 + 0.5f);
            SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(year, month, day);

            boolean selected = calendarDay.equals(selectedDay);
            boolean isToday = calendarDay.equals(today);
            if (selected) {
                canvas.drawCircle(cx, cy, radius, circlePaint);
                dayPaint.setColor(SELECTED_TEXT_COLOR);
            } else {
                dayPaint.setColor(isToday ? ACCENT_COLOR : TEXT_COLOR);
            }
            dayPaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(String.valueOf(day), cx, baseline(dayPaint, cy), dayPaint);

            if (countMap != null && countMap.containsKey(calendarDay)) {
                dotPaint.setColor(selected ? SELECTED_TEXT_COLOR : ACCENT_COLOR);
                canvas.drawCircle(cx, cy + radius * 0.65f, dotRadius, dotPaint);
            }
        }
    }

    private static float baseline(Paint paint, float centerY) {
        return centerY - (paint.descent() + paint.ascent()) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int day = dayAt(event.getX(), event.getY());
                if (day > 0 && onDayClickListener != null) {
                    onDayClickListener.onDayClick(this, new SimpleMonthAdapter.CalendarDay(year, month, day));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The day of month drawn at x, y, or 0 where there is none.
     */
    private int dayAt(float x, float y) {
        float columnWidth = columnWidth();
        if (y < titleHeight || x < getPaddingLeft() || columnWidth <= 0) {
            return 0;
        }
        int column = (int) ((x - getPaddingLeft()) / columnWidth);
        int row = (int) ((y - titleHeight) / rowHeight);
        if (column > 6 || row >= rows) {
            return 0;
        }
        int day = row * 7 + column - firstColumn + 1;
        return day >= 1 && day <= daysInMonth ? day : 0;
    }
}
