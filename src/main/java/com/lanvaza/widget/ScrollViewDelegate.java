/*
 * Reports a ScrollView as at the top when its vertical scroll is zero or below, which includes
 * negative overscroll.
 */
package com.lanvaza.widget;

import android.view.View;
import android.widget.ScrollView;

public class ScrollViewDelegate extends PullToRefreshAttacher.ViewDelegate {
    public static final Class SUPPORTED_VIEW_CLASS = ScrollView.class;

    @Override
    public boolean isScrolledToTop(View view) {
        return view.getScrollY() <= 0;
    }
}
