package com.lanvaza.today.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaza.today.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A wheel of twelve items, each labelled with a short month name in the default locale.
 */
public class MonthArrayAdapter extends AbstractWheelTextAdapter {
    private final int monthsCount = 12;

    public MonthArrayAdapter(Context context, int itemResource) {
        super(context, itemResource, 0);
        setItemTextResource(R.id.text);
    }

    Calendar calendar = Calendar.getInstance();

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // One Calendar is shared and changed on every call, so getItem is not safe to call from
        // several threads.
        // Item i is month i as Calendar counts it (0 is January), on its 1st so no month runs over.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, index);
        View view = super.getItem(index, cachedView, parent);
        TextView monthLabel = (TextView) view.findViewById(R.id.text);
        DateFormat format = new SimpleDateFormat("MMM");
        monthLabel.setText(format.format(calendar.getTime()));
        return view;
    }

    @Override
    public int getItemsCount() {
        return monthsCount;
    }

    /**
     * getItem overwrites the text view itself, so the base text is left blank.
     */
    @Override
    protected CharSequence getItemText(int index) {
        return "";
    }
}
