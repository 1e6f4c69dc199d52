package com.lanvaza.today.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import butterknife.InjectView;

import com.lanvaza.today.R;

/**
 * Base of the secondary screens. Each layout includes @layout/include_toolbar, whose Toolbar
 * becomes the support action bar as soon as the content view is set. A swipe to the right that
 * starts at the left edge of the screen finishes the activity, unless setSwipeBackEnable(false)
 * turned it off.
 */
public class SwipeActionBarActivity extends ActionBarActivity {

    /**
     * Width of the left edge strip, in dp, where a swipe back has to start.
     */
    private static final int SWIPE_EDGE_DP = 24;
    /**
     * Speed to the right, in dp per second, that finishes the activity on release even when the
     * finger has not yet crossed a third of the screen.
     */
    private static final int SWIPE_FLING_VELOCITY_DP = 600;

    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.shadow) View shadow;

    private Toolbar actionBarToolbar;
    private boolean swipeBackEnable = true;
    private boolean isTrackingSwipe;
    private float swipeDownX;
    private float swipeDownY;
    private VelocityTracker velocityTracker;
    private float swipeEdgeSize;
    private float swipeFlingVelocity;
    private int touchSlop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        swipeEdgeSize = SWIPE_EDGE_DP * density;
        swipeFlingVelocity = SWIPE_FLING_VELOCITY_DP * density;
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Some screens use getSupportActionBar() right after setContentView, before their views
        // are injected (ListItemActivity, ShowArticlesActivity), so the layout's toolbar is made
        // the action bar here.
        View layoutToolbar = findViewById(R.id.toolbar);
        if (layoutToolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) layoutToolbar);
        }
    }

    /**
     * A toolbar made the action bar is shown, also after hideToolbar(): TodoListActivity hides
     * the toolbar, then sets it up again as its own action bar. The toolbar that already is the
     * action bar is not wrapped again: a new wrapper takes the title it shows as one the screen
     * set, and setTitle(...) would no longer reach it.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        if (toolbar != actionBarToolbar) {
            super.setSupportActionBar(toolbar);
            actionBarToolbar = toolbar;
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the injected toolbar the action bar, with the up arrow that leaves the screen.
     * Must follow ButterKnife.inject.
     */
    public void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Hides the toolbar. The shadow below it is left as it is.
     */
    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
        if (!enable) {
            stopTrackingSwipe();
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow set by setToolbar.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable && isSwipeBack(ev)) {
            // The views under the finger get a cancel in place of the release, so the swipe does
            // not also click them.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            finish();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Follows a gesture that starts in the left edge strip. Returns true on the release that ends
     * it as a swipe back: mostly to the right, and either past a third of the screen width or
     * flung to the right.
     */
    private boolean isSwipeBack(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopTrackingSwipe();
                if (ev.getX() <= swipeEdgeSize) {
                    isTrackingSwipe = true;
                    swipeDownX = ev.getX();
                    swipeDownY = ev.getY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTrackingSwipe) {
                    velocityTracker.addMovement(ev);
                    float dy = Math.abs(ev.getY() - swipeDownY);
                    // A gesture that goes more up or down than right is a scroll, not a swipe
                    // back.
                    if (dy > touchSlop && dy > ev.getX() - swipeDownX) {
                        stopTrackingSwipe();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isTrackingSwipe) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float dx = ev.getX() - swipeDownX;
                    float dy = Math.abs(ev.getY() - swipeDownY);
                    stopTrackingSwipe();
                    int width = getWindow().getDecorView().getWidth();
                    return dx > touchSlop && dx > dy
                            && (dx >= width / 3f || velocityX >= swipeFlingVelocity);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // A second finger or a cancelled gesture ends the swipe.
                stopTrackingSwipe();
                break;
        }
        return false;
    }

    private void stopTrackingSwipe() {
        isTrackingSwipe = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
