/*
 * Reports a height tall enough for every row by measuring with an unbounded AT_MOST height spec,
 * leaving the scrolling to the outer list.
 */
package com.lanvaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView placed inside another list (the contact list's header). It takes the height of all
 * its rows, so none of them has to scroll or be recycled.
 */
public class UnreusableListView extends ListView {

    public UnreusableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can carry measures every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Only the height spec is replaced; the width spec from the parent passes through
        // unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
