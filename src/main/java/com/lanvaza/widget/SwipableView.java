/*
 * Lets the user drag a front child sideways to uncover a back child, then on release either
 * springs the front back or slides it off the edge and reports the dismissal. onAttachedToWindow
 * looks up both children and the two icons, then installs a SwipeTouchListener on the front view.
 * That listener tracks the gesture, moves the front view and icons, and recolors the back view
 * with the drawables chosen through setBackgroundType or setBackgroundResId. While an animation
 * runs, touches are refused, and after a dismiss the OnDismissListener results decide whether the
 * front view is put back.
 */
package com.lanvaza.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.lanvaza.today.R;
import com.lanvaza.util.DensityUtil;

/**
 * Layout with a front view (R.id.front) over a back view (R.id.back). Dragging the front view
 * sideways shows the back view, and letting go past confirmOffset dismisses it in that direction.
 */
public class SwipableView extends FrameLayout {

    private int frontViewId = R.id.front;
    private int backViewId = R.id.back;

    /**
     * Back view drawables: left is used once a rightward drag passes confirmOffset, right once a
     * leftward drag passes it, and default otherwise.
     */
    private int leftBgResId = R.drawable.bg_rounded_list_item_blue;
    private int rightBgResId = R.drawable.bg_rounded_list_item_yellow;
    private int defaultBgResId = R.drawable.bg_rounded_list_item_gray;

    private SwipeMode swipeMode = SwipeMode.BOTH;

    private OnDismissListener onDismissListener;

    public SwipableView(Context context) {
        this(context, null);
    }

    public SwipableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setSwipeMode(SwipeMode swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * Each type passes three drawables in the order default, left, right. A null type matches no
     * branch and only reapplies the current default. backView is null until the view is attached,
     * so before that only the fields change.
     */
    public void setBackgroundType(BackgroundType type) {
        if (type == BackgroundType.TODAY) {
            setBackgroundResId(R.drawable.bg_rounded_list_item_gray, R.drawable.bg_rounded_list_item_yellow, R.drawable.bg_rounded_list_item_green);
        } else if (type == BackgroundType.PAST) {
            setBackgroundResId(R.drawable.bg_rounded_list_item_gray, R.drawable.bg_rounded_list_item_blue, R.drawable.bg_rounded_list_item_red);
        } else if (type == BackgroundType.FUTURE) {
            setBackgroundResId(R.drawable.bg_rounded_list_item_gray, R.drawable.bg_rounded_list_item_yellow, R.drawable.bg_rounded_list_item_blue);
        }
        if (backView != null) {
            backView.setBackgroundResource(defaultBgResId);
        }
    }

    /**
     * Only stores the ids; the back view picks them up on the next touch down, color change or
     * reset, not now.
     */
    public void setBackgroundResId(int defaultResId, int leftResId, int rightResId) {
        defaultBgResId = defaultResId;
        leftBgResId = leftResId;
        rightBgResId = rightResId;
    }

    /**
     * onTouchListener is created in onAttachedToWindow, so this needs the view to have been
     * attached. It springs the front view back and animates the icon on the side last swiped.
     */
    public void reset() {
        onTouchListener.animateRestStatus();
    }

    View frontView;
    View backView;
    View leftIcon, rightIcon;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both children must be present, while the icons are looked up without a check even though
        // the touch code uses them without null checks.
        frontView = findViewById(frontViewId);
        backView = findViewById(backViewId);
        if (frontView == null || backView == null) {
            throw new IllegalStateException("Front view and back view must be set both");
        }
        leftIcon = findViewById(R.id.left_icon);
        rightIcon = findViewById(R.id.right_icon);

        // A new listener is made on each attach, so gesture state from an earlier attach is
        // dropped. It must come after frontView is found, because its constructor reads the front
        // view's width.
        onTouchListener = new SwipeTouchListener();
        frontView.setOnTouchListener(onTouchListener);
    }

    /**
     * Touch slop in pixels, filled in by the SwipeTouchListener constructor.
     */
    private int slop;

    SwipeTouchListener onTouchListener;

    private class SwipeTouchListener implements OnTouchListener {


        public static final long RESET_ANIMATE_DURATION = 200;

        /**
         * Dismiss duration in milliseconds for each pixel the front view still has to travel.
         */
        public static final float ANIMATE_TIME_PER_PIX = 0.2f;

        private float downX;
        /**
         * Front view x as read at the start of the latest move, compared with confirmOffset when
         * the finger lifts.
         */
        private float posX;

        private VelocityTracker velocityTracker;
        private boolean swiping;
        /**
         * Direction of the current drag, taken from the sign of posX; it keeps its last value when
         * posX is 0.
         */
        private boolean swipingRight;
        private boolean isAnimating;
        /**
         * True while the back view shows the left or right color, so the color and icon swap runs
         * once per crossing of confirmOffset.
         */
        private boolean isChangeColor;

        private int viewWidth = 2;

        private float leftOffset = 0;
        private float rightOffset = 0;
        /**
         * Distance in pixels, from DensityUtil.dip2px of 87, that the front view must pass for a
         * release to dismiss.
         */
        private float confirmOffset;

        public SwipeTouchListener() {
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            slop = vc.getScaledTouchSlop();
            viewWidth = frontView.getWidth();
            confirmOffset = DensityUtil.dip2px(getContext(), 87);
        }

        public void animateRestStatus() {
            // The icon follows the last direction: after a rightward drag the left icon returns,
            // after a leftward drag the right icon.
            restStatus(swipingRight ? leftIcon : rightIcon);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true on a down asks for the rest of the gesture; a move returns true only
            // while the swipe check passes.
            boolean handle = false;
            // During an animation every event is refused, so no gesture starts until
            // onAnimationEnd clears the flag.
            if (this.isAnimating) {
                return false;
            }
            switch (MotionEventCompat.getActionMasked(motionEvent)) {
                case MotionEvent.ACTION_DOWN:
                    // A tap leaves the previous gesture's tracker behind.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                    downX = motionEvent.getRawX();
                    backView.setBackgroundResource(defaultBgResId);
                    // The front view still gets the down, so its own press and click handling work
                    // when no swipe follows.
                    view.onTouchEvent(motionEvent);
                    handle = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // A release without a started swipe is left alone, so a tap keeps its tracker
                    // until the next down.
                    if (swiping) {
                        float deltaX = motionEvent.getRawX() - downX;
                        velocityTracker.addMovement(motionEvent);
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = Math.abs(velocityTracker.getXVelocity());
                        float velocityY = Math.abs(velocityTracker.getYVelocity());

                        // Decided by position alone. With confirmOffset 174, a rightward drag
                        // released at posX 200 dismisses to the right, while one released at 100
                        // springs back; leftward drags use -174 the same way.
                        if (swipingRight) {
                            if (posX < confirmOffset) {
                                animateRestStatus();
                            } else {
                                dismissAnimate(leftIcon, swipingRight);
                            }
                        } else {
                            if (posX > -confirmOffset) {
                                animateRestStatus();
                            } else {
                                dismissAnimate(rightIcon, swipingRight);
                            }
                        }
                        // Clearing the tracker and the swiping flag readies the listener for the
                        // next down.
                        velocityTracker.recycle();
                        velocityTracker = null;
                        downX = 0;
                        swiping = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag springs back instead of deciding a dismiss.
                    if (swiping) {
                        animateRestStatus();
                        velocityTracker.recycle();
                        velocityTracker = null;
                        downX = 0;
                        swiping = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // NONE disables swiping; the front view still gets its ordinary touch events.
                    if (swipeMode == SwipeMode.NONE) {
                        break;
                    }
                    // No tracker means this listener saw no down for this gesture, as when the
                    // down came while an animation ran.
                    if (velocityTracker == null) {
                        break;
                    }
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    float velocityY = Math.abs(velocityTracker.getYVelocity());
                    float deltaX = motionEvent.getRawX() - downX;
                    float deltaXAbs = Math.abs(deltaX);
                    // A move drives the swipe when swipeMode allows its direction, it has passed
                    // slop and it is more horizontal than vertical by velocity. With slop 16 and
                    // deltaX -20, RIGHT mode leaves the view still while BOTH moves it to -20. The
                    // check runs on every move, so one that fails leaves the front view where the
                    // previous move put it.
                    if (!(swipeMode == SwipeMode.LEFT && deltaX > 0
                            || swipeMode == SwipeMode.RIGHT && deltaX < 0)
                            && deltaXAbs > slop && velocityY < velocityX) {
                        swiping = true;
                        // Keeps ancestors such as a scrolling list from taking over the gesture.
                        requestDisallowInterceptTouchEvent(true);
                        // A cancel copy carrying the same pointer index goes to this layout and to
                        // the front view, so their pressed states and pending clicks are dropped
                        // once the drag is a swipe.
                        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                        cancelEvent
                                .setAction(MotionEvent.ACTION_CANCEL
                                        | (MotionEventCompat.getActionIndex(motionEvent) << MotionEventCompat.ACTION_POINTER_INDEX_SHIFT));
                        onTouchEvent(cancelEvent);
                        frontView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                        move(deltaX);
                        handle = true;
                    }
                    break;

            }
            return handle;
        }

        private void move(float dx) {
            // posX is read before this call's translation is set, so it is the position left by
            // the previous move event.
            posX = ViewHelper.getX(frontView);
            if (posX > 0 && !swipingRight) {
                swipingRight = !swipingRight;
            }
            if (posX < 0 && swipingRight) {
                swipingRight = !swipingRight;
            }

            if (swipingRight) {
                // On the rightward side, reaching confirmOffset shows the left color and hides the
                // right icon; dropping back below restores the default color and the icon.
                if (posX >= confirmOffset && !isChangeColor) {
                    backView.setBackgroundResource(leftBgResId);
                    rightIcon.setVisibility(GONE);
                    isChangeColor = true;
                } else if (posX < confirmOffset && isChangeColor) {
                    backView.setBackgroundResource(defaultBgResId);
                    rightIcon.setVisibility(VISIBLE);
                    isChangeColor = false;
                }
                if (posX >= confirmOffset) {
                    // Past the threshold the left icon follows the finger. For example, with
                    // confirmOffset 174 and dx 200 the icon moves 26 px. It never moves left of 0.
                    float translateX = dx - confirmOffset;
                    translateX = Math.max(0, translateX);
                    ViewHelper.setTranslationX(leftIcon, translateX);
                }
            } else {
                if (posX < -confirmOffset && !isChangeColor) {
                    // rightColor
                    backView.setBackgroundResource(rightBgResId);
                    leftIcon.setVisibility(GONE);
                    isChangeColor = true;
                } else if (posX >= -confirmOffset && isChangeColor) {
                    backView.setBackgroundResource(defaultBgResId);
                    leftIcon.setVisibility(VISIBLE);
                    isChangeColor = false;
                }
                if (posX < -confirmOffset) {
                    // This mirrors the right swipe. With dx -200 and confirmOffset 174 the icon
                    // moves -26 px and is never moved right of 0.
                    float translateX = confirmOffset + dx;
                    translateX = Math.min(0, translateX);
                    ViewHelper.setTranslationX(rightIcon, translateX);
                }
            }
            // The front view follows the finger by the full drag distance from the down point.
            ViewHelper.setTranslationX(frontView, dx);
        }

        /**
         * Only the given icon's translation is undone, though both icons are made visible when the
         * animation ends.
         */
        private void restStatus(View icon) {
            float offsetFront = Math.abs(ViewHelper.getTranslationX(frontView));
            float offsetIcon = Math.abs(ViewHelper.getTranslationX(icon));
            long duration = RESET_ANIMATE_DURATION;

            // Set before starting, so touches are refused until onAnimationEnd.
            isAnimating = true;

            ViewPropertyAnimator.animate(frontView)
                    .translationX(0)
                    .setDuration(duration)
                    .setInterpolator(new OvershootInterpolator(1.4f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            leftIcon.setVisibility(VISIBLE);
                            rightIcon.setVisibility(VISIBLE);
                            backView.setBackgroundResource(defaultBgResId);

                            isAnimating = false;
                        }
                    });
            // Only an icon that was moved is animated back.
            if (offsetIcon > 0) {
                ViewPropertyAnimator.animate(icon)
                        .translationX(0)
                        .setDuration(duration)
                        .setInterpolator(new AccelerateInterpolator());
            }

        }

        private void dismissAnimate(final View icon, final boolean swipingRight) {
            // Width is read at release, so end is the full width at that moment in the swipe's
            // direction.
            viewWidth = frontView.getWidth();
            float end = swipingRight ? viewWidth : -viewWidth;
            // Duration scales with the distance left: width 1080 and current translation 300 leave
            // 780 px, and 780 × 0.2 gives 156 ms.
            final float offset = viewWidth - Math.abs(ViewHelper.getTranslationX(frontView));
            final ViewGroup.LayoutParams lp = getLayoutParams();
            // Height is saved before the animation so it can be restored after the collapse below.
            final int originalHeight = getHeight();
            isAnimating = true;
            ViewPropertyAnimator.animate(frontView)
                    .translationX(end)
                    .setDuration((long) (offset * ANIMATE_TIME_PER_PIX))
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator a) {
                            // With no listener, the front view and icon stay off-screen after the
                            // animation.
                            if (onDismissListener != null) {

                                if (swipingRight) {
                                    onDismissListener.onSwipeRightDismiss();
                                } else {
                                    onDismissListener.onSwipeLeftDismiss();
                                }
                                // If the before-reset callback for the swipe's direction returns
                                // true, the dismissed state is kept. Otherwise the height goes to
                                // 0 and back to its saved value while the front view and icon snap
                                // to 0. OnDismissListenerAdapter returns false for both
                                // directions, so it always resets.
                                if (!(swipingRight && onDismissListener.onSwipeRightBeforeReset()) &&
                                    !(!swipingRight && onDismissListener.onSwipeLeftBeforeReset())) {
                                    lp.height = 0;
                                    setLayoutParams(lp);
                                    ViewHelper.setTranslationX(frontView, 0);
                                    ViewHelper.setTranslationX(icon, 0);
                                    lp.height = originalHeight;
                                    setLayoutParams(lp);
                                }
                            }
                            isAnimating = false;
                        }
                    });
            // The icon slides out alongside the front view with the same duration.
            ViewPropertyAnimator.animate(icon)
                    .translationX(end)
                    .setDuration((long) (offset * ANIMATE_TIME_PER_PIX))
                    .setInterpolator(new AccelerateInterpolator());
        }
    }

    /**
     * LEFT allows only leftward drags, RIGHT only rightward, NONE none and BOTH either.
     */
    public enum SwipeMode {
        BOTH, LEFT, RIGHT, NONE
    }

    public enum BackgroundType {
        TODAY, PAST, FUTURE
    }

    /**
     * Called when the dismiss animation ends; each BeforeReset result decides, for its direction,
     * whether the layout is put back in place.
     */
    public interface OnDismissListener {
        public void onSwipeRightDismiss();

        public boolean onSwipeRightBeforeReset();

        public void onSwipeLeftDismiss();

        public boolean onSwipeLeftBeforeReset();
    }

    public static class OnDismissListenerAdapter implements OnDismissListener {
        @Override
        public void onSwipeRightDismiss() {
        }

        @Override
        public boolean onSwipeRightBeforeReset() {
            return false;
        }

        @Override
        public void onSwipeLeftDismiss() {
        }

        @Override
        public boolean onSwipeLeftBeforeReset() {
            return false;
        }
    }
}
