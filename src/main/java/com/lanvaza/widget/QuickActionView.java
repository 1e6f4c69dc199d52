/*
 * Turns a FrameLayout holding a front child and a back child into a swipeable row. On attach it
 * finds both children by id, then puts SwipeTouchListener on the front and OnBackTouchListener on
 * the back. Horizontal drags move the front view through translationX. On release, a fling or a
 * drag past confirmOffset slides it fully off and reports to the OnDismissListener; anything else
 * springs it back. The static QUICK_ACTION_VIEW links rows, so each new dismiss first resets the
 * row dismissed last, and moving a finger on the back view also springs the front back.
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

import java.lang.ref.WeakReference;

public class QuickActionView extends FrameLayout {

    /**
     * Touch slop in pixels, written by the SwipeTouchListener constructor and compared with the
     * drag distance before a swipe starts.
     */
    private int slop;

    /**
     * Created in onAttachedToWindow, so it is null until the view is attached.
     */
    SwipeTouchListener onTouchListener;

    View frontView;

    View backView;

    /**
     * Children with both ids must exist when the view is attached, or onAttachedToWindow throws
     * IllegalStateException.
     */
    private int frontViewId = R.id.front;

    private int backViewId = R.id.back;

    private OnDismissListener onDismissListener;

    /**
     * Defaults to both directions and is read on every move event, so a change takes effect on the
     * next drag.
     */
    private SwipeMode swipeMode = SwipeMode.BOTH;

    /**
     * This is the last view that finished a dismiss animation. A later dismiss calls
     * closeCurrentView first, so that earlier row springs back. It is held weakly, so a closed
     * screen's row is not kept alive.
     */
    private static WeakReference<QuickActionView> QUICK_ACTION_VIEW = new WeakReference<>(null);

    public QuickActionView(Context context) {
        this(context, null);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Springs the last dismissed row back to translationX 0, and does nothing when no row was
     * recorded or the recorded one is no longer reachable.
     */
    public static void closeCurrentView() {
        QuickActionView view = QUICK_ACTION_VIEW.get();
        if (view != null) {
            view.reset();
        }
    }

    /**
     * LEFT allows only drags with a negative distance and RIGHT only positive ones; NONE ignores
     * all moves, though the down event is still forwarded to the front view.
     */
    public static enum SwipeMode {
        BOTH, LEFT, RIGHT, NONE
    }

    public static enum BackgroundType {
        TODAY, PAST, FUTURE
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setSwipeMode(SwipeMode swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * Delegates to the touch listener, so it must only be called after onAttachedToWindow has
     * created it.
     */
    public void reset() {
        onTouchListener.animateRestStatus();
    }

    private class SwipeTouchListener implements OnTouchListener {
        public static final long RESET_ANIMATE_DURATION = 200;
        public static final float ANIMATE_TIME_PER_PIX = 0.2f;

        private float posX;

        private float downX;

        private boolean swiping;

        private boolean swipingRight;

        private boolean isChangeColor;

        private int viewWidth = 2;

        private float leftOffset = 0;

        private float rightOffset = 0;

        private float confirmOffset;

        private VelocityTracker velocityTracker;

        private ViewConfiguration vc;

        private boolean isAnimating;

        /**
         * Depends on frontView, so it can only be built after onAttachedToWindow has looked that
         * view up. dismissAnimate reads the width again at dismiss time, so the width read here is
         * not the one used for the slide. On a screen 1080 pixels wide, confirmOffset is 1080 ×
         * 0.28 = 302.4 px.
         */
        public SwipeTouchListener() {
            vc = ViewConfiguration.get(getContext());
            slop = vc.getScaledTouchSlop();
            viewWidth = frontView.getWidth();
            // distance past which a released swipe dismisses instead of resetting
            confirmOffset = DensityUtil.screenWidthInPix(getContext()) * 0.28f;
        }

        public void animateRestStatus() {
            restStatus();
        }

        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            // Events that arrive while a reset or dismiss animation runs are not handled by this
            // listener and return false.
            if (isAnimating) {
                return false;
            }
            switch (MotionEventCompat.getActionMasked(motionEvent)) {
                case MotionEvent.ACTION_DOWN: {
                    // A tap leaves the previous gesture's tracker behind.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                    downX = motionEvent.getRawX();
                    // Forwarding the down lets the front view handle its own press and click, and
                    // returning true keeps this listener receiving the rest of the gesture.
                    view.onTouchEvent(motionEvent);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // Only a gesture that became a swipe is resolved here; any other release is
                    // left unhandled.
                    if (swiping) {
                        float dx = motionEvent.getRawX() - downX;
                        velocityTracker.addMovement(motionEvent);
                        // Units of 1000 give velocities in pixels per second, which are compared
                        // with the system's scaled minimum fling velocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = Math.abs(velocityTracker.getXVelocity());
                        float velocityY = Math.abs(velocityTracker.getYVelocity());
                        // A fast enough horizontal fling dismisses in the current direction at any
                        // distance, while a slower release dismisses only past confirmOffset. With
                        // confirmOffset 302.4, a slow rightward release at posX 250 springs back,
                        // and one at 320 slides out.
                        if (velocityX > vc.getScaledMinimumFlingVelocity()) {
                            dismissAnimate(swipingRight);
                        } else {
                            if (swipingRight) {
                                // posX was read at the start of the last move call, before that
                                // call applied its translation, so it is the front view's X from
                                // one move event behind the finger.
                                if (posX < confirmOffset) {
                                    animateRestStatus();
                                } else {
                                    dismissAnimate(swipingRight);
                                }
                            } else {
                                if (posX > -confirmOffset) {
                                    animateRestStatus();
                                } else {
                                    dismissAnimate(swipingRight);
                                }
                            }
                        }
                        // Freeing the tracker and clearing the state here means a later move
                        // without a new down hits the null check and is ignored.
                        velocityTracker.recycle();
                        velocityTracker = null;
                        downX = 0;
                        swiping = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (swipeMode == SwipeMode.NONE) {
                        break;
                    }
                    // No tracker means no down has been seen since the last swipe ended, so the
                    // move is dropped.
                    if (velocityTracker == null) {
                        break;
                    }
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    float velocityY = Math.abs(velocityTracker.getYVelocity());

                    float dx = motionEvent.getRawX() - downX;
                    float dxAbs = Math.abs(dx);

                    // Drags against the allowed direction are dropped event by event, so under
                    // LEFT a finger moving right of its down point leaves the front view where it
                    // was.
                    if ((swipeMode == SwipeMode.LEFT && dx > 0) ||
                            (swipeMode == SwipeMode.RIGHT && dx < 0)) {
                        break;
                    }

                    // Checked on every move, not only the first, so even after a swipe starts, a
                    // move within the slop or faster vertically than horizontally does not update
                    // the translation. For example, with a slop of 24 px, a dx of 30 px and speeds
                    // of 800 horizontal against 200 vertical, the front view moves to 30.
                    if (dxAbs > slop && velocityY < velocityX) {
                        swiping = true;
                        // Stops parents such as a scrolling list from taking over the gesture once
                        // it is horizontal.
                        requestDisallowInterceptTouchEvent(true);

                        // Cancel the pending touch on this view and the front view
                        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                        // The copy leaves the original event intact, and the pointer index is
                        // packed into the action the way Android encodes it.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (MotionEventCompat.getActionIndex(motionEvent) << MotionEventCompat.ACTION_POINTER_INDEX_SHIFT));
                        QuickActionView.this.onTouchEvent(cancelEvent);
                        frontView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                        move(dx);
                        return true;
                    }
                    break;
                }
            }
            return false;
        }

        /**
         * The translation is the raw distance from the down point, not an increment, so the front
         * view tracks the finger exactly. Direction follows the sign of the current X: positive
         * means right, negative means left, and exactly 0 keeps the previous direction.
         */
        private void move(float dx) {
            posX = ViewHelper.getX(frontView);
            if (posX > 0 && !swipingRight) {
                swipingRight = !swipingRight;
            }
            if (posX < 0 && swipingRight) {
                swipingRight = !swipingRight;
            }

            if (swipingRight) {
                if (posX >= confirmOffset && !isChangeColor) {
                    isChangeColor = true;
                } else if (posX < confirmOffset && isChangeColor) {
                    isChangeColor = false;
                }
            } else {
                if (posX < -confirmOffset && !isChangeColor) {
                    isChangeColor = true;
                } else if (posX >= -confirmOffset && isChangeColor) {
                    isChangeColor = false;
                }
            }

            ViewHelper.setTranslationX(frontView, dx);
        }

        /**
         * Animates translationX back to 0 over 200 ms, and the overshoot interpolator with tension
         * 1.4 carries it slightly past 0 before it settles. isAnimating stays true until the
         * animation ends, so touches are refused in the meantime.
         */
        private void restStatus() {
            isAnimating = true;
            ViewPropertyAnimator.animate(frontView)
                    .translationX(0)
                    .setDuration(RESET_ANIMATE_DURATION)
                    .setInterpolator(new OvershootInterpolator(1.4f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isAnimating = false;
                        }
                    });
        }

        /**
         * First resets the row dismissed before, then slides this front view fully off on the
         * chosen side. Duration scales with the remaining distance at 0.2 ms per pixel: a front
         * view 1080 px wide that is already translated 300 px has 780 px left, which takes 156 ms.
         */
        private void dismissAnimate(final boolean swipingRight) {
            QuickActionView.closeCurrentView();
            viewWidth = frontView.getWidth();

            float endX = swipingRight ? viewWidth : -viewWidth;
            float deltaX = viewWidth - Math.abs(ViewHelper.getTranslationX(frontView));
            final ViewGroup.LayoutParams lp = getLayoutParams();
            // The height is captured before animating so it can be restored after the collapse
            // below.
            final int originalHeight = getHeight();

            // Animate
            isAnimating = true;
            ViewPropertyAnimator.animate(frontView)
                    .translationX(endX)
                    .setDuration((long) (ANIMATE_TIME_PER_PIX * deltaX))
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Recorded only once the slide ends, so the closeCurrentView call at
                            // the start of the next dismiss finds this row.
                            QuickActionView.QUICK_ACTION_VIEW = new WeakReference<>(QuickActionView.this);

                            // With no listener, nothing is reported and the front view stays slid
                            // off until reset or closeCurrentView brings it back.
                            if (onDismissListener != null) {
                                if (swipingRight) {
                                    onDismissListener.onSwipeRightDismiss();
                                } else {
                                    onDismissListener.onSwipeLeftDismiss();
                                }

                                // Only the current side's before-reset callback is called, and it
                                // decides the end state. True keeps the front view off-screen;
                                // false collapses the row to height 0, snaps the front back to 0,
                                // then restores the saved height.
                                if ((swipingRight && !onDismissListener.onSwipeRightBeforeReset()
                                    || (!swipingRight && !onDismissListener.onSwipeLeftBeforeReset()))) {
                                    lp.height = 0;
                                    setLayoutParams(lp);
                                    ViewHelper.setTranslationX(frontView, 0);
                                    lp.height = originalHeight;
                                    setLayoutParams(lp);
                                }
                            }
                            isAnimating = false;
                        }
                    });
        }
    }

    /**
     * For each dismiss, the matching side's Dismiss method is called first, then its BeforeReset
     * method, whose return value decides whether the row snaps back.
     */
    public static interface OnDismissListener {
        public void onSwipeRightDismiss();

        public boolean onSwipeRightBeforeReset();

        public void onSwipeLeftDismiss();

        public boolean onSwipeLeftBeforeReset();
    }

    /**
     * Order matters here: the children must be looked up before SwipeTouchListener is built,
     * because its constructor reads frontView. A new listener is made on every attach, so swipe
     * state does not carry over a detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        frontView = findViewById(frontViewId);
        backView = findViewById(backViewId);
        if (frontView == null || backView == null) {
            throw new IllegalStateException("Front view and back view must be set both");
        }
        onTouchListener = new SwipeTouchListener();
        frontView.setOnTouchListener(onTouchListener);
        backView.setOnTouchListener(new OnBackTouchListener());
    }

    /**
     * Any move on the back view after a down springs the front view back, calling reset again on
     * each move event. Only the down is reported as handled.
     */
    private class OnBackTouchListener implements OnTouchListener {
        private float downX;
        private VelocityTracker velocityTracker;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean handled = false;
            switch (MotionEventCompat.getActionMasked(motionEvent)) {
                case MotionEvent.ACTION_DOWN: {
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                    view.onTouchEvent(motionEvent);
                    handled = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (velocityTracker != null) {
                        QuickActionView.this.reset();
                    }
                    break;
                }
            }
            return handled;
        }
    }
}
