package com.lanvaza.today.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Weather;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.WeatherIconMapper;

/**
 * Shows the weather stored under "weather_data" by HomePresenter.getWeather: icon, temperature,
 * description and place.
 */
public class WeatherDetailActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_detail);
        ButterKnife.inject(this);
        setToolbar();
        getSupportActionBar().setTitle(R.string.title_weather_detail);

        Weather weather = (Weather) MainApp.PREF_UTIL.getObject("weather_data", Weather.class);
        // As for the weather card, a temperature of exactly 0 counts as no data.
        if (weather == null || weather.temp == 0) {
            findViewById(R.id.weather_content).setVisibility(View.GONE);
            findViewById(R.id.weather_empty).setVisibility(View.VISIBLE);
            return;
        }

        ImageView icon = (ImageView) findViewById(R.id.weather_icon);
        int iconId = WeatherIconMapper.getIconId(weather.icon);
        if (iconId != -1) {
            icon.setImageResource(iconId);
        } else {
            icon.setVisibility(View.GONE);
        }
        // temp is in kelvin; shown in whole degrees Celsius, truncated as on the card.
        ((TextView) findViewById(R.id.weather_temp)).setText((int) (weather.temp - 273.15) + "°");
        ((TextView) findViewById(R.id.weather_desc)).setText(weather.description);
        ((TextView) findViewById(R.id.weather_place)).setText(weather.name);
    }
}
