/*
 * Binds the four view fields of a subscription row holder by looking each id up in a source view
 * through the finder and casting it, and reset clears them again so the holder no longer
 * references the row.
 */
package com.lanvaza.today.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class SubscriptionListAdapter$ServiceViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.adapter.SubscriptionListAdapter.ServiceViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.name, "field 'name'");
        target.name = (TextView) view;
        view = finder.findRequiredView(source, R.id.desc, "field 'desc'");
        target.desc = (TextView) view;
        view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
        target.icon = (ImageView) view;
        // The switcher id fills connectionStatus, so the label passed to findRequiredView names
        // the field, not the id.
        view = finder.findRequiredView(source, R.id.switcher, "field 'connectionStatus'");
        target.connectionStatus = (TextView) view;
    }

    public static void reset(com.lanvaza.today.adapter.SubscriptionListAdapter.ServiceViewHolder target) {
        target.name = null;
        target.desc = null;
        target.icon = null;
        target.connectionStatus = null;
    }
}
