/*
 * Fills HeaderViewHolder.dateLabel from the R.id.date view of a sticky date header, where the
 * adapter writes the day label, and sets it back to null in reset.
 */
package com.lanvaza.today.adapter;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class TodayCardListAdapter$HeaderViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final TodayCardListAdapter.HeaderViewHolder target, Object source)
    {
        target.dateLabel = ((TextView)finder.findRequiredView(source, R.id.date, "field 'dateLabel'"));
    }

    public static void reset(TodayCardListAdapter.HeaderViewHolder target)
    {
        target.dateLabel = null;
    }
}
