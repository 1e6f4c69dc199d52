/*
 * Shows a frameless, date-only dialog with year, month and day wheels. The wheels start from the
 * Date passed to newInstance, or from today when none is given. Save and cancel both dismiss, and
 * save first sets saveResult. The chosen date is delivered later, in onDetach, to
 * EditTaskActivity.setDuetime, and only when saveResult is set and that activity is the host.
 * Subclasses reuse the flag and override initWidgets and getSelectedTime to pick more fields.
 */
package com.lanvaza.today.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvaza.today.R;
import com.lanvaza.today.activity.EditTaskActivity;
import com.lanvaza.today.adapter.MonthArrayAdapter;

import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SetDuetimeFragment extends DialogFragment implements View.OnClickListener {

    public static final String BUNDLE_DUEDATE = "bundle_duedate";

    /**
     * Initial date for the wheels; it is null when no arguments were given, and initWidgets then
     * uses the current date.
     */
    private Date duedate;

    private WheelView day;
    private WheelView month;
    private WheelView years;

    /**
     * Only the save button sets this; cancel, back or a touch outside leave it false, so nothing
     * is delivered.
     */
    protected boolean saveResult;

    public static SetDuetimeFragment newInstance(Date dueDate) {
        SetDuetimeFragment f = new SetDuetimeFragment();
        Bundle data = new Bundle();
        data.putSerializable(BUNDLE_DUEDATE, dueDate);
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DatePickerStyle);
        if (getArguments() != null) {
            duedate = (Date) getArguments().getSerializable(BUNDLE_DUEDATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_duetime, container, false);
        initWidgets(view);
        return view;
    }

    /**
     * Delivering here rather than in onClick means the result arrives after dismissal, whichever
     * path dismissed the dialog.
     */
    @Override
    public void onDetach() {
        if (saveResult && getActivity() instanceof EditTaskActivity) {
            ((EditTaskActivity) getActivity()).setDuetime(getSelectedTime());
        }
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // These calls run before the dialog's content is set, which requestFeature requires.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DatePickerAnimationSytle;
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Nothing behind the dialog is dimmed, and a touch outside cancels it without saving.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            saveResult = true;
        }
        dismiss();
    }

    /**
     * Only the date fields come from the wheels, so hour, minute, second and millisecond keep the
     * values of the moment this runs. A day past the month's end rolls forward; for example, 31 in
     * April gives 1 May.
     */
    protected Date getSelectedTime() {
        Calendar calSelect = Calendar.getInstance();
        calSelect.set(Calendar.DATE, day.getCurrentItem() + 1);
        calSelect.set(Calendar.MONTH, month.getCurrentItem());
        calSelect.set(Calendar.YEAR, years.getCurrentItem() + 1);
        return calSelect.getTime();
    }

    public void onDuetimeSet(Date duedate) {
        ((EditTaskActivity) getActivity()).setDuetime(duedate);
    }

    public void initWidgets(View view) {
        years = (WheelView) view.findViewById(R.id.year);
        month = (WheelView) view.findViewById(R.id.month);
        day = (WheelView) view.findViewById(R.id.day);

        Calendar cal = Calendar.getInstance();

        if (duedate != null) {
            cal.setTime(duedate);
        }

        NumericWheelAdapter yearsAdapter = new NumericWheelAdapter(getActivity(), 1, 4000, "%04d");
        yearsAdapter.setItemResource(R.layout.wheel_text_item_reverse);
        yearsAdapter.setItemTextResource(R.id.text);

        years.setWheelBackground(R.drawable.wheel_bg_holo_white);
        years.setWheelForeground(R.drawable.wheel_val_gray);
        years.setShadowColor(0xCCFFFFFF, 0x88FFFFFF, 0x55FFFFFF);

        years.setViewAdapter(yearsAdapter);
        // The index is the year minus one because the adapter starts at 1.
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
        // The day index is the day minus one, and the wheel always lists 31 days.
        day.setCurrentItem(cal.get(Calendar.DATE) - 1);
        day.setCyclic(true);

        years.addChangingListener(onWheelChangedListener);
        month.addChangingListener(onWheelChangedListener);
        day.addChangingListener(onWheelChangedListener);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
    }

    private OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        }
    };
}
