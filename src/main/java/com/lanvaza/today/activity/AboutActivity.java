package com.lanvaza.today.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;
import com.lanvaza.util.LogUtil;

/**
 * App name, installed version and a line about the app.
 */
public class AboutActivity extends SwipeActionBarActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.inject(this);
        setToolbar();
        getSupportActionBar().setTitle(R.string.about_today);

        TextView version = (TextView) findViewById(R.id.about_version);
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "own package not found", e);
        }
        if (versionName != null) {
            version.setText(getString(R.string.about_version, versionName));
        } else {
            version.setVisibility(View.GONE);
        }
    }
}
