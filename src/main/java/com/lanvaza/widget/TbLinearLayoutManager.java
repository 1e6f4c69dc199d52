package com.lanvaza.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvaza.util.DensityUtil;

public class TbLinearLayoutManager extends LinearLayoutManager {

    private Context context;

    public TbLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state,
                                       final int position) {
        // Partly visible counts: a target taller than the list is never completely visible.
        final int firstVisible = findFirstVisibleItemPosition();
        final int lastVisible = findLastVisibleItemPosition();

        // A target on screen is scrolled to settle 40dp below the top.
        if (position >= firstVisible && lastVisible >= position) {
            float fromY = recyclerView.getY();
            recyclerView.smoothScrollBy(0, (int) (findViewByPosition(position).getY() -
                    fromY - DensityUtil.dip2px(context, 40f)));
        } else if (position < firstVisible) {
            // Jump to the item before the target, never below 0, so the target lands on screen.
            scrollToPosition(Math.max(position - 1, 0));
            // Retry after 100 ms, once the jump has been laid out; the target should then be on
            // screen, so the first branch eases it into place.
            recyclerView.postDelayed(() -> smoothScrollToPosition(recyclerView, state, position),
                    100);
        } else if (position > lastVisible) {
            scrollToPosition(position);
            recyclerView.postDelayed(() -> smoothScrollToPosition(recyclerView, state, position),
                    100);
        }
    }
}
