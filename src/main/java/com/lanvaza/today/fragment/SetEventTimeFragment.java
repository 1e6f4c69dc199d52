/*
 * Extends the due-date dialog to pick an event's start or end time down to the minute. newInstance
 * takes a type, TYPE_START_TIME or TYPE_END_TIME, and an ISO 8601 string that seeds five wheels;
 * the current time is used when the string is blank. On save, onDetach passes getSelectedTime to
 * the AddItemFragment found by tag when HomeActivity is the host. It then calls the parent's
 * onDetach, which hands the same time to EditTaskActivity when that activity is the host. The
 * parent's wheels stay unset because initWidgets and getSelectedTime are both overridden here.
 */
package com.lanvaza.today.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvaza.today.R;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.adapter.MonthArrayAdapter;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.StringUtil;

import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SetEventTimeFragment extends SetDuetimeFragment implements View.OnClickListener {

    public static final String BUNDLE_TIME = "bundle_time";
    public static final String BUNDLE_TYPE = "bundle_type";

    public final static int TYPE_START_TIME = 0;
    public final static int TYPE_END_TIME = 1;

    /**
     * These wheel fields are separate from the parent's private ones. The overridden
     * getSelectedTime reads these, so the parent's onDetach still reports the values chosen here.
     */
    private WheelView month;
    private WheelView day;
    private WheelView years;
    private WheelView hour;
    private WheelView min;

    /**
     * Which time is being set; it is passed unchanged to AddItemFragment.setTime and defaults to
     * TYPE_START_TIME when the argument is absent.
     */
    private int type;
    /**
     * ISO 8601 time that seeds the wheels; it may be blank or null.
     */
    private String strSelectTime;

    public static SetEventTimeFragment newInstance(int type, String time) {
        SetEventTimeFragment f = new SetEventTimeFragment();
        Bundle data = new Bundle();
        data.putInt(BUNDLE_TYPE, type);
        data.putString(BUNDLE_TIME, time);
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first and finds no due-date argument, so its duedate stays
        // null; that is harmless because initWidgets is overridden.
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DatePickerStyle);
        if (getArguments() != null) {
            type = getArguments().getInt(BUNDLE_TYPE, TYPE_START_TIME);
            strSelectTime = getArguments().getString(BUNDLE_TIME);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_eventtime, container, false);
        initWidgets(view);
        return view;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            saveResult = true;
        }
        dismiss();
    }

    @Override
    public void onDetach() {
        // Local delivery runs before super.onDetach, so under HomeActivity the AddItemFragment
        // receives the time first. The parent's own delivery acts only under EditTaskActivity.
        if (saveResult) {
            setCurrentSelectedTime();
        }
        super.onDetach();
    }

    private void setCurrentSelectedTime() {
        if (getActivity() instanceof HomeActivity) {
            // The result is cast straight to AddItemFragment, so a fragment of that type must be
            // attached under AddItemFragment.TAG while this dialog is open.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
            ((AddItemFragment) fragment).setTime(type, getSelectedTime());
        }

    }

    @Override
    protected Date getSelectedTime() {
        // set only stores each field, and getTime resolves them all together, so setting the time
        // before the date gives the same result; seconds and milliseconds come from the current
        // time. For example, indices 2023, 1, 29, 9 and 30 ask for 30 February 2024 at 09:30,
        // which rolls to 1 March 2024 at 09:30.
        Calendar calSelect = Calendar.getInstance();
        calSelect.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
        calSelect.set(Calendar.MINUTE, min.getCurrentItem());
        calSelect.set(Calendar.DATE, day.getCurrentItem() + 1);
        calSelect.set(Calendar.MONTH, month.getCurrentItem());
        calSelect.set(Calendar.YEAR, years.getCurrentItem() + 1);
        return calSelect.getTime();
    }


    @Override
    public void initWidgets(View view) {
        years = (WheelView) view.findViewById(R.id.year);
        month = (WheelView) view.findViewById(R.id.month);
        day = (WheelView) view.findViewById(R.id.day);
        hour = (WheelView) view.findViewById(R.id.hour);
        min = (WheelView) view.findViewById(R.id.minute);

        Calendar cal = Calendar.getInstance();

        // A blank or null string leaves the calendar at the current time.
        if(StringUtil.isNotBlank(strSelectTime)) {
            Date originDate = DateUtil.parseISO8601(strSelectTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            cal.setTime(originDate);
        }


        NumericWheelAdapter yearsAdapter = new NumericWheelAdapter(getActivity(), 1, 4000, "%04d");
        yearsAdapter.setItemResource(R.layout.wheel_text_item_reverse);
        yearsAdapter.setItemTextResource(R.id.text);

        years.setWheelBackground(R.drawable.wheel_bg_holo_white);
        years.setWheelForeground(R.drawable.wheel_val_gray);
        years.setShadowColor(0xCCFFFFFF, 0x88FFFFFF, 0x55FFFFFF);

        years.setViewAdapter(yearsAdapter);
        // The year index is the year minus one, since the adapter lists 1 to 4000.
        years.setCurrentItem(cal.get(Calendar.YEAR) - 1);

        MonthArrayAdapter monthAdapter = new MonthArrayAdapter(getActivity(), R.layout.wheel_text_item_reverse);

        month.setWheelBackground(R.drawable.wheel_bg_holo_white);
        month.setWheelForeground(R.drawable.wheel_val_gray);
        month.setShadowColor(0xCCFFFFFF, 0x88FFFFFF, 0x55FFFFFF);

        month.setViewAdapter(monthAdapter);
        month.setCurrentItem(cal.get(Calendar.MONTH));
        month.setCyclic(true);

        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(getActivity(), 1, 31, "%02d");
        dayAdapter.setItemResource(R.layout.wheel_text_item_reverse);
        dayAdapter.setItemTextResource(R.id.text);

        day.setWheelBackground(R.drawable.wheel_bg_holo_white);
        day.setWheelForeground(R.drawable.wheel_val_gray);
        day.setShadowColor(0xCCFFFFFF, 0x88FFFFFF, 0x55FFFFFF);

        day.setViewAdapter(dayAdapter);
        day.setCurrentItem(cal.get(Calendar.DATE) - 1);
        day.setCyclic(true);

        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getActivity(), 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item_reverse);
        hourAdapter.setItemTextResource(R.id.text);

        hour.setWheelBackground(R.drawable.wheel_bg_holo_white);
        hour.setWheelForeground(R.drawable.wheel_val_gray);
        hour.setShadowColor(0xCCFFFFFF, 0x88FFFFFF, 0x55FFFFFF);

        hour.setViewAdapter(hourAdapter);
        // Hour and minute indices equal their values because those adapters start at 0.
        hour.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
        hour.setCyclic(true);

        NumericWheelAdapter minAdapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item_reverse);
        minAdapter.setItemTextResource(R.id.text);

        min.setWheelBackground(R.drawable.wheel_bg_holo_white);
        min.setWheelForeground(R.drawable.wheel_val_gray);
        min.setShadowColor(0xCCFFFFFF, 0x88FFFFFF, 0x55FFFFFF);

        min.setViewAdapter(minAdapter);
        min.setCurrentItem(cal.get(Calendar.MINUTE));
        min.setCyclic(true);

        years.addChangingListener(onWheelChangedListener);
        month.addChangingListener(onWheelChangedListener);
        day.addChangingListener(onWheelChangedListener);
        hour.addChangingListener(onWheelChangedListener);
        min.addChangingListener(onWheelChangedListener);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
    }

    private OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        }
    };
}
