/*
 * Callback receiving an ObservableScrollView with its new and previous scroll offsets.
 */
package com.lanvaza.widget;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
