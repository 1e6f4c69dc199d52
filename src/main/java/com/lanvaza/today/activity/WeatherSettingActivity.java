/*
 * Shows the weather settings layout inside the swipe action-bar screen, with no logic of its own.
 */
package com.lanvaza.today.activity;

import android.os.Bundle;

import com.lanvaza.today.R;

public class WeatherSettingActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_setting);
    }

}
