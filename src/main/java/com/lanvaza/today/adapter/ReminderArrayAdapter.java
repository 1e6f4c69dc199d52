/*
 * Feeds a wheel picker with reminder labels taken from a string array resource. The wheel always
 * shows eight items and getItemText indexes the array directly, so the array needs at least eight
 * entries.
 */
package com.lanvaza.today.adapter;

import android.content.Context;

import com.lanvaza.today.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class ReminderArrayAdapter extends AbstractWheelTextAdapter {
    private static final int COUNT = 8;
    private String[] arrReminderType = null;

    public ReminderArrayAdapter(Context context, int itemResource) {
        super(context, itemResource, 0);
        arrReminderType = context.getResources().getStringArray(R.array.reminder_list_items);
    }

    @Override
    protected CharSequence getItemText(int index) {
        return arrReminderType[index];
    }

    @Override
    public int getItemsCount() {
        return COUNT;
    }

}
