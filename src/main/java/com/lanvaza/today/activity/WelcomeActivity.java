/*
 * Runs the first screen: a three-page guide pager with a dot indicator, plus login and sign-up
 * buttons that both open LoginActivity with a flag saying which was pressed. onCreate must set the
 * layout before injecting the widget fields, and only then wire the click, touch and page
 * listeners that use them. A static reference to the newest instance lets killSelf close the
 * screen from elsewhere, and onResume and onPause report the screen to the analytics agent.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.widget.IndicatorView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate to the newest instance and not cleared in this class, so killSelf finishes
     * whichever welcome screen was created last.
     */
    private static WelcomeActivity INSTANCE;

    @InjectView(R.id.welcome_login_in) Button loginButton;
    @InjectView(R.id.welcome_sign_up) Button signUpButton;
    @InjectView(R.id.viewPager) ViewPager viewPager;
    @InjectView(R.id.indicator) IndicatorView indicator;
    @InjectView(R.id.btn_debug_tool) Button btnDebugTool;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Moves the indicator's active dot to the page just selected; with three guide layouts
            // the position runs from 0 to 2.
            indicator.updateActivePosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        setContentView(R.layout.activity_welcome);
        // Must come after setContentView, because the injector searches the inflated layout; every
        // field used below is null until this runs.
        ButterKnife.inject(this);
        loginButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        loginButton.setOnTouchListener(onTouchListener);
        signUpButton.setOnTouchListener(onTouchListener);

        viewPager.setAdapter(new WelcomeGuidePageAdapter());
        viewPager.setOnPageChangeListener(onPageChangeListener);

        // debug
        btnDebugTool.setVisibility(View.GONE);
    }

    private void onDebugToolClicked(View v) {
        Intent intent = new Intent(this, DebugToolsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        // Both buttons share this handler. Only the login id gives true, so the sign-up button, or
        // any other view, sends false in the extra and logs sign-up.
        boolean isLogin = (v.getId() == R.id.welcome_login_in);
        intent.putExtra("extra_is_login", isLogin);
        startActivity(intent);
        // Applied right after startActivity so the next screen slides in from the right while this
        // one fades out.
        overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
        MainApp.sendMixpanelEvent(isLogin ? "sign-in" : "sign-up");
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((Button) v).setTextColor(getResources().getColor(R.color.color_text_pressed));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((Button) v).setTextColor(getResources().getColor(R.color.color_text_normal));
            }
            // Returning false leaves the event unconsumed, so the button still handles the press
            // and onClick fires.
            return false;
        }
    };

    public static void killSelf() {
        // Does nothing when no welcome screen has been created yet.
        if (INSTANCE != null) {
            INSTANCE.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent can time each visit to this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class WelcomeGuidePageAdapter extends PagerAdapter {

        public final int[] PAGE_VIEW_RES = {R.layout.page_guide_1, R.layout.page_guide_2, R.layout.page_guide_3};
        private List<View> views = new ArrayList<View>();

        public WelcomeGuidePageAdapter() {
            for (int i = 0; i < PAGE_VIEW_RES.length; i++) {
                // Every page is inflated once, without a parent, and kept for the adapter's whole
                // life; destroyItem only detaches it.
                View view = getLayoutInflater().inflate(PAGE_VIEW_RES[i], null);
                views.add(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inserts the prebuilt view and returns the view itself as the page key, which
            // isViewFromObject then matches by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
