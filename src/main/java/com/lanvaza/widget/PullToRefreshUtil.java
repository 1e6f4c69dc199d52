/*
 * Keeps one attacher per activity in a weakly keyed map, so repeated get calls return the same
 * instance, and an entry can go once its activity is garbage collected.
 */
package com.lanvaza.widget;

import android.app.Activity;
import android.support.v7.app.ActionBarActivity;

import java.util.WeakHashMap;

public class PullToRefreshUtil extends PullToRefreshAttacher {
    private static final WeakHashMap<Activity, PullToRefreshUtil> ATTACHERS = new WeakHashMap<Activity, PullToRefreshUtil>();

    public static PullToRefreshUtil get(ActionBarActivity activity) {
        return get(activity, new Options());
    }

    public static PullToRefreshUtil get(ActionBarActivity activity, Options options) {
        PullToRefreshUtil attacher = ATTACHERS.get(activity);
        // Options are used only when the attacher is created; a cached attacher is returned
        // unchanged, whatever options are passed.
        if (attacher == null) {
            attacher = new PullToRefreshUtil(activity, options);
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }

    protected PullToRefreshUtil(ActionBarActivity activity, Options options) {
        super(activity, options);
    }
}
