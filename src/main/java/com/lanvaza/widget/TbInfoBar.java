/*
 * Shows a message with an optional action button that slides in from 48 dp below and hides itself
 * after TIME_DELAY ms. show sets the text and starts an RxJava timer that calls the listener's
 * onDismiss and slides the bar out; it can also lift another view by 48 dp for the same time. The
 * shown message's timers and listener are kept so the next show can stop them and dismiss it at
 * once. An action click stops both timers, calls the listener and slides everything back.
 */
package com.lanvaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lanvaza.today.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TbInfoBar extends FrameLayout {

    private TextView tvInformation;
    private TextView tvAction;
    private Context context;
    public static final long TIME_DELAY = 4000;
    // The timers and listener of the message shown, which a new message replaces.
    private Subscription shownSp;
    private Subscription shownHideSp;
    private ActionListener shownListener;

    public TbInfoBar(Context context) {
        this(context, null);
    }


    public TbInfoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        LayoutInflater.from(context).inflate(R.layout.layout_infobar, this);
        tvInformation = (TextView) findViewById(R.id.info);
        tvAction = (TextView) findViewById(R.id.action);
        // Hidden until the first show.
        setVisibility(GONE);
    }

    public void show(int msgResId, int actionResId, final ActionListener listener) {
        show(msgResId, actionResId, listener, null);
    }

    public void show(int msgResId, int actionResId, final ActionListener listener, final View attachView) {
        // The earlier message ends here: its timers stop, so they neither hide this one nor lower
        // attachView early, and its listener hears onDismiss now instead.
        if (shownHideSp != null && !shownHideSp.isUnsubscribed()) {
            shownHideSp.unsubscribe();
            if (shownListener != null) {
                shownListener.onDismiss();
            }
        }
        // The previous lowering timer is stopped only when this call also lifts a view.
        if (shownSp != null && attachView != null) {
            shownSp.unsubscribe();
        }

        Subscription sp = null;
        if (attachView != null) {
            ObjectAnimator.ofFloat(attachView, "translationY", 0, dip2px(context, -48))
                    .setDuration(250)
                    .start();
            sp = delayExecute(TIME_DELAY, time -> {
                ObjectAnimator animator = ObjectAnimator.ofFloat(attachView, "translationY", dip2px(context, -48), 0);
                animator.setDuration(250);
                animator.start();

            });
        }

        tvInformation.setText(msgResId);

        Subscription hideSp = delayExecute(TIME_DELAY, time -> {
            if (listener != null) {
                listener.onDismiss();
            }
            disappear();
        });

        // An action id of 0 hides the action button.
        if (actionResId == 0) {
            tvAction.setVisibility(GONE);
        } else {
            tvAction.setVisibility(VISIBLE);
            tvAction.setText(actionResId);
            Subscription finalSp = sp;
            // With a null listener the click does nothing and the timers keep running.
            tvAction.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onActionClickListener();
                    if (finalSp != null) {
                        finalSp.unsubscribe();
                    }
                    if (hideSp != null) {
                        hideSp.unsubscribe();
                    }

                    if (attachView != null) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(attachView, "translationY", dip2px(context, -48), 0);
                        animator.setDuration(250);
                        animator.start();
                    }
                    disappear();
                }
            });
        }
        shownSp = sp;
        shownHideSp = hideSp;
        shownListener = listener;
        appear();
    }


    public interface ActionListener {
        void onActionClickListener();

        void onDismiss();
    }

    public interface DisappearListener {
        void onDisappear();
    }


    private void appear() {
        ObjectAnimator.ofFloat(this, "translationY", dip2px(context, 48), 0)
                .setDuration(250)
                .start();
        setVisibility(VISIBLE);
    }


    private void disappear() {
        // Only a visible bar is animated out, so a call after it is gone does nothing.
        if (getVisibility() == VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, dip2px(context, 48));
            animator.setDuration(250);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            });
            animator.start();
        }
    }

    /**
     * The timer runs on the computation scheduler while the action is delivered on the main
     * thread, where the views can be changed.
     */
    private Subscription delayExecute(long delay, final Action1<Long> action) {
        return Observable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    /**
     * dip转为PX
     */
    private int dip2px(Context context, float dipValue) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Rounds by adding 0.5 before the cast. At density 1.5, 48 becomes 72.5 and so 72, while
        // -48 gives -71.5, which the cast truncates to -71.
        return (int) (dipValue * density + 0.5f);
    }
}
