/*
 * Picks a drawable from the first two characters of a weather code and the day or night suffix.
 * Only clear sky and few clouds have night variants; every other known condition has a single
 * icon.
 */
package com.lanvaza.util;

import com.lanvaza.today.R;

/**
 * Maps the weather icon code of a Weather card to a drawable. Codes are two digits for the
 * condition and "d" or "n" for day or night, e.g. "01d" clear sky by day, "10n" rain at night.
 */
public class WeatherIconMapper {

    private WeatherIconMapper() {
    }

    /**
     * The drawable for the code, or -1 for a null or unknown code.
     */
    public static int getIconId(String icon) {
        // Codes shorter than two characters cannot hold a condition, so they return -1 before
        // substring could throw.
        if (icon == null || icon.length() < 2) {
            return -1;
        }
        // Only a trailing "n" means night. A "d", any other letter or a bare two-digit code counts
        // as day, so "02" gives the few-clouds day icon.
        boolean isNight = icon.endsWith("n");
        switch (icon.substring(0, 2)) {
            case "01":
                return isNight ? R.drawable.ic_weather_clear_night : R.drawable.ic_weather_clear_day;
            case "02":
                return isNight ? R.drawable.ic_weather_few_clouds_night : R.drawable.ic_weather_few_clouds_day;
            case "03":
            // Both codes share one clouds icon, with no night variant.
            case "04":
                return R.drawable.ic_weather_clouds;
            case "09":
                return R.drawable.ic_weather_shower_rain;
            case "10":
                return R.drawable.ic_weather_rain;
            case "11":
                return R.drawable.ic_weather_thunderstorm;
            case "13":
                return R.drawable.ic_weather_snow;
            case "50":
                return R.drawable.ic_weather_mist;
            // Unknown conditions such as "12d" give -1, which callers must check before using the
            // result as a resource id.
            default:
                return -1;
        }
    }
}
