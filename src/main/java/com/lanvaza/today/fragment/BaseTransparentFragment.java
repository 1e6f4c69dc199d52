package com.lanvaza.today.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

import butterknife.InjectView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.lanvaza.today.R;
import com.lanvaza.util.BlurBuilder;

/**
 * Fragment whose background is a blurred snapshot of the activity's content view.
 */
public class BaseTransparentFragment extends Fragment {

    @InjectView(R.id.background)
    View window;
    @InjectView(R.id.filter)
    View filter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any failure while blurring is swallowed, and the fragment then shows without the blurred
        // background.
        try {
            setBlurScreen();
        } catch (Exception e) {
            // nothing
        }
    }

    private void setBlurScreen() {
        Activity activity = getActivity();
        View content = activity.findViewById(android.R.id.content);

        // A one-element array so the inner classes can store the bitmap.
        final Bitmap[] image = {null};
        // Sets the bitmap as the background, if there is one by the time it runs.
        final Runnable showBlur = new Runnable() {
            @Override
            public void run() {
                if (image[0] != null) {
                    // setBackground exists only from API 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        window.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), image[0]));
                    } else {
                        window.setBackground(new BitmapDrawable(activity.getResources(), image[0]));
                    }

                    // The filter starts transparent and fades in over 1 ms.
                    ViewHelper.setAlpha(filter, 0f);
                    filter.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(filter, "alpha", 0f, 1f).setDuration(1).start();
                }
            }
        };
        // Zero width means content isn't laid out yet, so blurring waits for the first global
        // layout, which then sets the background itself.
        if (content.getWidth() > 0) {
            image[0] = BlurBuilder.blurScreen(content);
        } else {
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    image[0] = BlurBuilder.blurScreen(content);
                    showBlur.run();
                }
            });
        }

        // A zero delay still runs after the current message. If no bitmap exists by then, the
        // background is left to the layout listener.
        new Handler().postDelayed(showBlur, 0);
    }

    public void dismissSelf() {
        // Needs the fragment to still be attached, since getActivity is used.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
