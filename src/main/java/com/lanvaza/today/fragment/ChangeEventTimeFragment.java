/*
 * Lets the user move an existing task's start and end times using two ViewPager pages built here.
 * Page 0 holds buttons that shift the task by one hour, one day or one week, and page 1 holds
 * year, month, day, hour and minute wheels. onCreate requires a Task in the arguments, and
 * initViewsForViewPager wires both pages to onClick. onClick rewrites mTask.startDate and
 * mTask.endDate as ISO 8601 strings and then calls dismissSelf. Every path that changes the time
 * moves start and end together, so the event keeps its length. Paging, the tomorrow label, the
 * return and confirm buttons and dismissal come from the parent class.
 */
package com.lanvaza.today.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaza.client.model.Task;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.MonthArrayAdapter;
import com.lanvaza.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class ChangeEventTimeFragment extends ChangeDuetimeFragment implements View.OnClickListener  {

    /**
     * Wheel index to value: year index i is year i+1, month index is the zero-based
     * Calendar.MONTH, day index i is day i+1, and hour and minute indices equal their values.
     */
    private WheelView month;
    private WheelView day;
    private WheelView years;
    private WheelView hour;
    private WheelView min;

    /**
     * Task being edited; it is set in onCreate and is non-null from then on, and onClick
     * overwrites its date strings in place.
     */
    protected Task mTask;

    TextView tvOneHour, tvOneDay, tvOneWeek;

    /**
     * The task is stored under "arg_task" so it survives fragment re-creation and is read back in
     * onCreate.
     */
    public static ChangeEventTimeFragment newInstance(Task task) {
        ChangeEventTimeFragment f = new ChangeEventTimeFragment();
        Bundle args = new Bundle();
        args.putSerializable("arg_task", task);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTask = getArguments() != null ? (Task) getArguments().getSerializable("arg_task") : null;
        // Failing here lets every later method dereference mTask and its date strings without null
        // checks.
        if (mTask == null) {
            throw new IllegalStateException("An instance of Task should be pass to ChangeDuetimeFragment");
        }
    }

    /**
     * Pages are added in order, buttons first and date picker second. onClick relies on this order
     * when it pages to index 1 to pick a date and back to index 0 on return.
     */
    @Override
    protected List<View> initViewsForViewPager() {
        List<View> views = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View buttonPanel = inflater.inflate(R.layout.page_change_event_time_buttons, null);
        View datePicker = inflater.inflate(R.layout.page_change_eventtime_datepicker, null);
        views.add(buttonPanel);
        views.add(datePicker);

        tvOneHour = (TextView) buttonPanel.findViewById(R.id.one_hour);
        tvOneDay = (TextView) buttonPanel.findViewById(R.id.one_day);
        tvOneWeek = (TextView) buttonPanel.findViewById(R.id.one_week);
        tvPickDate = (TextView) buttonPanel.findViewById(R.id.pick_date);
        tvNumberTomorrowDate = (TextView) buttonPanel.findViewById(R.id.number_tomorrow_date);

        tvOneHour.setOnClickListener(this);
        tvOneDay.setOnClickListener(this);
        tvOneWeek.setOnClickListener(this);
        tvPickDate.setOnClickListener(this);
        tvNumberTomorrowDate.setOnClickListener(this);
        // The page roots also get this listener, so their clicks reach onClick; the
        // R.id.buttons_panel and R.id.data_pick_panel cases close the fragment.
        buttonPanel.setOnClickListener(this);
        datePicker.setOnClickListener(this);

        //设置明天日期的数字显示
        setTomorrowDateNumber();
        // The wheels start at the task's current start time, not at the current time.
        Calendar cal = Calendar.getInstance();
        Date date = DateUtil.parseISO8601(mTask.startDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        cal.setTime(date);
        //设置年
        years = (WheelView) datePicker.findViewById(R.id.year);
        NumericWheelAdapter yearsAdapter = new NumericWheelAdapter(getActivity(), 1, 4000, "%04d");
        yearsAdapter.setItemResource(R.layout.wheel_text_item);
        yearsAdapter.setItemTextResource(R.id.text);

        years.setWheelBackground(R.drawable.wheel_bg_holo);
        years.setWheelForeground(R.drawable.wheel_val_holo);
        years.setShadowColor(0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        years.setViewAdapter(yearsAdapter);
        // The year adapter runs from 1 to 4000, so the index is the year minus one; for example,
        // 2024 sits at index 2023.
        years.setCurrentItem(cal.get(Calendar.YEAR) - 1);
        //设置月份
        month = (WheelView) datePicker.findViewById(R.id.month);
        MonthArrayAdapter monthAdapter = new MonthArrayAdapter(getActivity(), R.layout.wheel_text_item);

        month.setWheelBackground(R.drawable.wheel_bg_holo);
        month.setWheelForeground(R.drawable.wheel_val_holo);
        month.setShadowColor(0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        month.setViewAdapter(monthAdapter);
        month.setCurrentItem(cal.get(Calendar.MONTH));
        // Cyclic wheels wrap, so scrolling past December lands on January without changing the
        // year wheel.
        month.setCyclic(true);
        //设置日
        day = (WheelView) datePicker.findViewById(R.id.day);
        // The day wheel always offers 1 to 31 whatever the month; a day the month lacks is
        // resolved when onClick builds the date.
        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(getActivity(), 1, 31, "%02d");
        dayAdapter.setItemResource(R.layout.wheel_text_item);
        dayAdapter.setItemTextResource(R.id.text);

        day.setWheelBackground(R.drawable.wheel_bg_holo);
        day.setWheelForeground(R.drawable.wheel_val_holo);
        day.setShadowColor(0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        day.setViewAdapter(dayAdapter);
        day.setCurrentItem(cal.get(Calendar.DATE) - 1);
        day.setCyclic(true);
        //设置小时
        hour = (WheelView) datePicker.findViewById(R.id.hour);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getActivity(), 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);

        hour.setWheelBackground(R.drawable.wheel_bg_holo);
        hour.setWheelForeground(R.drawable.wheel_val_holo);
        hour.setShadowColor(0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        hour.setViewAdapter(hourAdapter);
        hour.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
        hour.setCyclic(true);
        //设置分钟
        min = (WheelView) datePicker.findViewById(R.id.minute);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);

        min.setWheelBackground(R.drawable.wheel_bg_holo);
        min.setWheelForeground(R.drawable.wheel_val_holo);
        min.setShadowColor(0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        min.setViewAdapter(minAdapter);
        min.setCurrentItem(cal.get(Calendar.MINUTE));
        min.setCyclic(true);

        btnReturn = (Button) datePicker.findViewById(R.id.btn_return);
        btnConfirm = (Button) datePicker.findViewById(R.id.btn_confirm);

        btnReturn.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        return views;
    }

    public void delayTime(TextView view) {

    }


    @Override
    public void onClick(View v) {
        // Both dates are parsed on every click, even for clicks that only page or close, because
        // the shifting cases need both.
        String strStartDate = "", strEndDate = "";
        Date startDate = DateUtil.parseISO8601(mTask.startDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date endDate = DateUtil.parseISO8601(mTask.endDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        switch (v.getId()) {
            case R.id.buttons_panel:
            case R.id.data_pick_panel:
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            // Start and end shift by the same amount; for example, 09:00–10:30 becomes
            // 10:00–11:30.
            case R.id.one_hour:
                strStartDate = DateUtil.formatISO8601(DateUtil.plusHours(startDate,1), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                strEndDate = DateUtil.formatISO8601(DateUtil.plusHours(endDate,1), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                break;
            case R.id.one_day:
                strStartDate = DateUtil.formatISO8601(DateUtil.datePlusNDay(startDate,1), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                strEndDate = DateUtil.formatISO8601(DateUtil.datePlusNDay(endDate,1), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                break;
            case R.id.one_week:
                strStartDate = DateUtil.formatISO8601(DateUtil.datePlusNDay(startDate,7), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                strEndDate = DateUtil.formatISO8601(DateUtil.datePlusNDay(endDate,7), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                break;
            case R.id.pick_date:
                viewPager.setCurrentItem(1, true);
                return;
            case R.id.btn_return:
                viewPager.setCurrentItem(0, true);
                return;
            case R.id.btn_confirm:
                // The calendar starts from the current moment, so seconds and milliseconds, which
                // no wheel sets, keep the current values. Calendar is lenient by default, so day
                // 31 in a 30-day month rolls into the 1st of the next month.
                Calendar calSelect = Calendar.getInstance();
                calSelect.set(Calendar.DATE, day.getCurrentItem() + 1);
                calSelect.set(Calendar.MONTH, month.getCurrentItem());
                calSelect.set(Calendar.YEAR, years.getCurrentItem() + 1);
                calSelect.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
                calSelect.set(Calendar.MINUTE, min.getCurrentItem());
                strStartDate = DateUtil.formatISO8601(calSelect.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // getTime returns a new Date, so moving endTime leaves the already formatted start
                // untouched.
                Date endTime = calSelect.getTime();
                // 保持时间长度不变.
                endTime.setTime(endTime.getTime() + endDate.getTime() - startDate.getTime());
                strEndDate = DateUtil.formatISO8601(endTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                break;
        }
        // Ids with no case reach this point with both strings still at their initial values, and
        // those values are written to the task as well.
        mTask.startDate = strStartDate;
        mTask.endDate = strEndDate;
        dismissSelf();
    }
}
