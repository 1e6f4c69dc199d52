/*
 * Binds WeatherViewHolder's icon, temperature, description and shadow views by id and sets them
 * back to null in reset. Because of the casts, R.id.icon must be an ImageView and R.id.temp and
 * R.id.desc must be TextViews in the weather row, or the cast fails.
 */
package com.lanvaza.today.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class TodayCardListAdapter$WeatherViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final TodayCardListAdapter.WeatherViewHolder target, Object source)
    {
        target.icon = ((ImageView)finder.findRequiredView(source, R.id.icon, "field 'icon'"));
        target.temp = ((TextView)finder.findRequiredView(source, R.id.temp, "field 'temp'"));
        target.desc = ((TextView)finder.findRequiredView(source, R.id.desc, "field 'desc'"));
        target.shadow = finder.findRequiredView(source, R.id.shadow, "field 'shadow'");
    }

    public static void reset(TodayCardListAdapter.WeatherViewHolder target)
    {
        target.icon = null;
        target.temp = null;
        target.desc = null;
        target.shadow = null;
    }
}
