package com.lanvaza.today.activity;

import android.os.Bundle;

import com.lanvaza.today.R;

/**
 * Explains the voice add announced by the banner on the home screen. It slides in from the
 * bottom and slides out again when closed.
 */
public class FeatureIntroActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_intro);
        getSupportActionBar().setTitle(R.string.title_feature_intro);
        findViewById(R.id.feature_intro_close).setOnClickListener(view -> finish());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_down_out);
    }
}
