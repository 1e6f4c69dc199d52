/*
 * Converts density-independent sizes to pixels and reads the screen size from the display metrics
 * of the context's resources.
 */
package com.lanvaza.util;

import android.content.Context;

public class DensityUtil {

    private DensityUtil() {
    }

    /**
     * Rounds to the nearest pixel, e.g. 50dp at density 2 gives 100.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds half up for positive values: 1.5dp at density 1.5 is
        // 2.25, plus 0.5 gives 2.75, cast to 2.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int screenWidthInPix(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeightInPix(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
