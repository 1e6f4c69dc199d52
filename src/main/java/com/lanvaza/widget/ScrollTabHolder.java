/*
 * Contract for tab pages sharing scroll: adjust to a scroll height, and forward list scroll events
 * tagged with the page position.
 */
package com.lanvaza.widget;

import android.widget.AbsListView;

public interface ScrollTabHolder {

    public void adjustScroll(int scrollHeight);

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount, int pagePosition);

}
