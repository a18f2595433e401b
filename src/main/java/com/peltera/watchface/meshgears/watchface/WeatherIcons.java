/*
 * Maps a condition code to one of nine bundled weather drawables and decodes it. Several codes
 * share one icon, and any code not listed falls to the default branch.
 */
package com.peltera.watchface.meshgears.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.meshgears.R;

/**
 * Picks the icon for a condition code made by ConvertCondition.
 */
public class WeatherIcons {

    /**
     * Every code gets a bitmap: 3200 (unknown), -1 (never checked) and any code outside the groups
     * below get the "not available" icon.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        int icon;
        // The codes are the app's own values, as stored under weatherCondition, not the service's
        // raw ids.
        switch (condition) {
            case 4:
            case 37:
                icon = R.drawable.weather_thunder;
                break;
            case 9:
            case 11:
            case 12:
                icon = R.drawable.weather_rain;
                break;
            case 5:
            case 8:
            case 10:
            case 17:
                icon = R.drawable.weather_sleet;
                break;
            case 14:
            case 16:
            case 25:
            case 41:
                icon = R.drawable.weather_snow;
                break;
            case 15:
                icon = R.drawable.weather_fog;
                break;
            case 2:
            case 20:
            case 24:
                icon = R.drawable.weather_wind;
                break;
            case 32:
            case 36:
                icon = R.drawable.weather_clear;
                break;
            case 44:
                icon = R.drawable.weather_cloudy;
                break;
            default:
                icon = R.drawable.weather_na;
                break;
        }
        // A new bitmap is decoded on every call and nothing is cached. The result has the
        // drawable's own density-scaled size, so callers scale it themselves.
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
