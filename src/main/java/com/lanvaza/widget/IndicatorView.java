/*
 * Draws a horizontal row of count dot images, where the dot at currentPos shows the active
 * drawable and the rest show the inactive one. The constructor builds the dots once, and
 * updateActivePosition moves the highlight and redraws every dot.
 */
package com.lanvaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvaza.today.R;
import com.lanvaza.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class IndicatorView extends LinearLayout {
    private int currentPos = 0;
    private int count = 3;

    private List<ImageView> lstPointViews = new ArrayList<>();

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Weight sum equals count and each dot weighs 1, so the three dots share the width
        // equally.
        setWeightSum(count);

        for (int i = 0; i < count; i++) {

            ImageView imageView = new ImageView(context);

            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            // Each dot, including the first, gets a 9 dp left margin converted to pixels.
            layoutParams.leftMargin = DensityUtil.dip2px(context, 9);

            addView(imageView, layoutParams);

            lstPointViews.add(imageView);
        }

        updatePointsState();
    }

    public void updateActivePosition(int pos) {
        // Valid positions run from 0 to count − 1; with count 3, a position of 3 or −1 throws.
        if (pos >= count || pos < 0) {
            throw new IllegalArgumentException("This position does not exit.");
        }

        currentPos = pos;
        updatePointsState();
    }

    private void updatePointsState() {
        for (int i = 0; i < lstPointViews.size(); i++) {
            ImageView point = lstPointViews.get(i);
            if (i == currentPos) {
                point.setImageResource(R.drawable.ic_welcome_indicator_active);
            } else {
                point.setImageResource(R.drawable.ic_welcome_indicator_inactive);
            }
        }
    }
}
