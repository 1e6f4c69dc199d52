/*
 * Binds the eight view fields of TodayCardListAdapter.EventViewHolder to views found by id in an
 * event row, and clears them again. The holder's constructor calls ButterKnife.inject, which leads
 * to inject here, and reset undoes every assignment that inject makes.
 */
package com.lanvaza.today.adapter;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;
import com.lanvaza.widget.QuickActionView;

public class TodayCardListAdapter$EventViewHolder$$ViewInjector
{
    /**
     * Each lookup is required, so a row without one of these ids fails here with the quoted field
     * name in its message. The event layout must therefore contain all eight ids.
     */
    public static void inject(ButterKnife.Finder finder, final TodayCardListAdapter.EventViewHolder target, Object source)
    {
        target.time = ((TextView)finder.findRequiredView(source, R.id.time, "field 'time'"));
        target.title = ((TextView)finder.findRequiredView(source, R.id.event_title, "field 'title'"));
        target.front = finder.findRequiredView(source, R.id.front, "field 'front'");
        target.actionView = ((QuickActionView)finder.findRequiredView(source, R.id.item_bg, "field 'actionView'"));
        target.share = finder.findRequiredView(source, R.id.share, "field 'share'");
        target.edit = finder.findRequiredView(source, R.id.edit, "field 'edit'");
        target.delete = finder.findRequiredView(source, R.id.delete, "field 'delete'");
        target.shadow = finder.findRequiredView(source, R.id.shadow, "field 'shadow'");
    }

    public static void reset(TodayCardListAdapter.EventViewHolder target)
    {
        target.time = null;
        target.title = null;
        target.front = null;
        target.actionView = null;
        target.share = null;
        target.edit = null;
        target.delete = null;
        target.shadow = null;
    }
}
