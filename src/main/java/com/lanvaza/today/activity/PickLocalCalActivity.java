package com.lanvaza.today.activity;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.lanvaza.today.R;
import com.lanvaza.today.fragment.PickLocalCalFragment;

/**
 * Hosts PickLocalCalFragment, which lists the device calendars to show and moves on to
 * HomeActivity, or only finishes when the boolean extra "extra_can_return" is true.
 */
public class PickLocalCalActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_local_cal);
        ButterKnife.inject(this);
        // Right after sign-in there is no screen to go back to: the fragment's menu item is the
        // way on, so there is no up arrow and no swipe back.
        if (getIntent().getBooleanExtra("extra_can_return", false)) {
            setToolbar();
        } else {
            setSwipeBackEnable(false);
        }
        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PickLocalCalFragment.newInstance())
                    .commit();
        }
    }
}
