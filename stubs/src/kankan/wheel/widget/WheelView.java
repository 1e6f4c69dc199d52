// Stand-in for the android-wheel library (kankan.wheel.widget), which no registry serves.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical picker: the adapter's item views are stacked and the current item sits in the middle
 * row. Dragging or flinging moves through the items, and the wheel always comes to rest with an
 * item centred. A cyclic wheel runs on from its last item to its first and back.
 *
 * The wheel background resource is the view background, the foreground drawable is drawn over the
 * middle row, and the shadow colours fade over the rows above and below it, from the edge inward.
 */
public class WheelView extends View {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
    private static final int JUSTIFY_DURATION = 250;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean cyclic;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private int itemHeight;
    /** How far the items are drawn below their resting place, within half an item either way. */
    private int scrollingOffset;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private Drawable centerDrawable;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    /** Parent for inflating item views; it is never attached. */
    private LinearLayout itemsParent;
    /** Item views kept by row, handed back to the adapter for reuse. */
    private View[] rowViews = new View[0];

    private Scroller scroller;
    private int lastScrollerY;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        rowViews = new View[0];
        itemHeight = 0;
        scroller.forceFinished(true);
        scrollingOffset = 0;
        if (currentItem >= getItemsCount()) {
            currentItem = 0;
        }
        requestLayout();
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the items is wrapped round on a cyclic wheel and ignored otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index, count);
        }
        scroller.forceFinished(true);
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setWheelForeground(int resource) {
        centerDrawable = getContext().getResources().getDrawable(resource);
        invalidate();
    }

    /**
     * Colours of the fades over the rows above and below the middle one: start at the outer edge,
     * end next to the middle row.
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[] {start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private void changeCurrentItem(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    private int contentWidth(int width) {
        return Math.max(0, width - getPaddingLeft() - getPaddingRight());
    }

    /**
     * The view of item index filled in by the adapter, reusing the view kept for that row, or
     * null where the adapter gives none.
     */
    private View getRowView(int row, int index) {
        if (row >= rowViews.length) {
            View[] grown = new View[row + 1];
            System.arraycopy(rowViews, 0, grown, 0, rowViews.length);
            rowViews = grown;
        }
        View view = viewAdapter.getItem(index, rowViews[row], itemsParent);
        rowViews[row] = view;
        return view;
    }

    /**
     * Measures item views at the given width: the item layout's own height when it has a fixed
     * one, otherwise its content's.
     */
    private void measureItem(View view, int width) {
        int widthSpec = width > 0
                ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int count = getItemsCount();

        int width = widthSize;
        if (widthMode != MeasureSpec.EXACTLY) {
            // As wide as the widest of the items around the current one.
            int widest = 0;
            for (int i = 0; i < visibleItems && count > 0; i++) {
                int index = currentItem - visibleItems / 2 + i;
                if (index < 0 || index >= count) {
                    continue;
                }
                View view = getRowView(i, index);
                if (view != null) {
                    measureItem(view, 0);
                    widest = Math.max(widest, view.getMeasuredWidth());
                }
            }
            width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        }

        itemHeight = 0;
        if (count > 0) {
            View view = getRowView(0, currentItem);
            if (view != null) {
                measureItem(view, contentWidth(width));
                itemHeight = view.getMeasuredHeight();
            }
        }
        if (itemHeight <= 0) {
            itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    DEFAULT_ITEM_HEIGHT_DP, getResources().getDisplayMetrics());
        }
        int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0 || itemHeight <= 0) {
            return;
        }
        int width = contentWidth(getWidth());
        float centerY = getHeight() / 2f;
        int half = (int) Math.ceil(centerY / itemHeight) + 1;

        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    continue;
                }
                index = wrap(index, count);
            }
            View view = getRowView(i + half, index);
            if (view == null) {
                continue;
            }
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            float top = centerY - itemHeight / 2f + i * itemHeight + scrollingOffset;
            canvas.save();
            canvas.translate(getPaddingLeft(), top);
            view.draw(canvas);
            canvas.restore();
        }

        int centerTop = (int) (centerY - itemHeight / 2f);
        int centerBottom = centerTop + itemHeight;
        if (topShadow != null) {
            topShadow.setBounds(0, 0, getWidth(), centerTop);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, centerBottom, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, centerTop, getWidth(), centerBottom);
            centerDrawable.draw(canvas);
        }
    }

    /**
     * Moves the items down by delta pixels (up when negative), changing the current item each
     * time the next one passes the middle. A wheel that is not cyclic stops at its ends.
     */
    private void scrollItems(int delta) {
        int count = getItemsCount();
        if (count == 0 || itemHeight <= 0) {
            return;
        }
        scrollingOffset += delta;
        while (scrollingOffset > itemHeight / 2) {
            if (!cyclic && currentItem <= 0) {
                break;
            }
            scrollingOffset -= itemHeight;
            changeCurrentItem(wrap(currentItem - 1, count));
        }
        while (scrollingOffset < -itemHeight / 2) {
            if (!cyclic && currentItem >= count - 1) {
                break;
            }
            scrollingOffset += itemHeight;
            changeCurrentItem(wrap(currentItem + 1, count));
        }
        if (!cyclic) {
            if (currentItem <= 0 && scrollingOffset > 0) {
                scrollingOffset = 0;
            }
            if (currentItem >= count - 1 && scrollingOffset < 0) {
                scrollingOffset = 0;
            }
        }
        invalidate();
    }

    /**
     * Glides the current item back to the middle.
     */
    private void justify() {
        if (scrollingOffset != 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0) {
                scrollItems(delta);
            }
            if (scroller.isFinished()) {
                justify();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    lastTouchY += delta;
                    scrollItems(delta);
                }
                return true;

            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocity) > minFlingVelocity) {
                    lastScrollerY = 0;
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidateOnAnimation();
                } else {
                    justify();
                }
                releaseVelocityTracker();
                return true;

            case MotionEvent.ACTION_CANCEL:
                justify();
                releaseVelocityTracker();
                return true;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
