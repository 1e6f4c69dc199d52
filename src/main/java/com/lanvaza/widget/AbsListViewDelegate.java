/*
 * Tells the pull-to-refresh attacher whether an AbsListView is scrolled to its top; an empty list
 * counts as being at the top.
 */
package com.lanvaza.widget;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewDelegate extends PullToRefreshAttacher.ViewDelegate {
    public static final Class SUPPORTED_VIEW_CLASS = AbsListView.class;

    @Override
    public boolean isScrolledToTop(View view) {
        boolean scrolledToTop = true;
        final AbsListView absListView = (AbsListView) view;

        if (absListView.getCount() != 0) {
            if (absListView.getFirstVisiblePosition() == 0) {
                View firstView = absListView.getChildAt(0);
                // A first row that is not yet laid out, or that is partly scrolled above the
                // list's top edge, means the list is not at the top.
                if (firstView == null || firstView.getTop() < 0) {
                    scrolledToTop = false;
                }
            } else {
                scrolledToTop = false;
            }
        }

        return scrolledToTop;
    }
}
