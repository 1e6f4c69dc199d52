package com.lanvaza.today.adapter;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class TodayCardListAdapter$TodoViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final TodayCardListAdapter.TodoViewHolder target, Object source)
    {
        target.front = finder.findRequiredView(source, R.id.front, "field 'front'");
        target.title = ((TextView)finder.findRequiredView(source, R.id.title, "field 'title'"));
        target.count = ((TextView)finder.findRequiredView(source, R.id.count, "field 'count'"));
        target.shadow = finder.findRequiredView(source, R.id.shadow, "field 'shadow'");
    }

    /**
     * Nulls all four fields so the holder releases its views.
     */
    public static void reset(TodayCardListAdapter.TodoViewHolder target)
    {
        target.front = null;
        target.title = null;
        target.count = null;
        target.shadow = null;
    }
}
