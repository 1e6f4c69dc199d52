/*
 * Sets and clears the single stretchView field of TodayCardListAdapter.FooterViewHolder; the
 * adapter later resizes that view to the footer model's height.
 */
package com.lanvaza.today.adapter;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class TodayCardListAdapter$FooterViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final TodayCardListAdapter.FooterViewHolder target, Object source)
    {
        target.stretchView = finder.findRequiredView(source, R.id.stretch_view, "field 'stretchView'");
    }

    public static void reset(TodayCardListAdapter.FooterViewHolder target)
    {
        target.stretchView = null;
    }
}
