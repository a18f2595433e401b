package com.peltera.watchface.meshgears.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.watchface.DrawWatchFace;
import com.peltera.watchface.meshgears.weather.WeatherService;
import com.peltera.watchface.meshgears.widgets.ClockWidgetLarge;
import com.peltera.watchface.meshgears.widgets.ClockWidgetSmall;
import com.peltera.watchface.meshgears.widgets.RefreshService;

/**
 * Static helpers shared by the widgets, the services and the watch face.
 */
public class Utils {

    /**
     * Weather is checked again every 45 minutes.
     */
    private static final long WEATHER_INTERVAL = 45 * 60 * 1000L;

    /**
     * "Start" starts the refresh service; any other action lets it stop once no widget is left.
     */
    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    /**
     * "Start" starts the weather service, which checks the weather when isTimeToCheck is set, and
     * sets the alarm that starts it again with a check due every 45 minutes; "Stop" stops it.
     */
    public static void weatherServiceAction(Context context, String action, boolean isTimeToCheck) {
        context.startService(weatherIntent(context, action, isTimeToCheck));
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                    WEATHER_INTERVAL, weatherAlarmIntent(context));
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(weatherAlarmIntent(context));
    }

    private static Intent weatherIntent(Context context, String action, boolean isTimeToCheck) {
        return new Intent(context, WeatherService.class).setAction(action)
                .putExtra(WeatherService.EXTRA_TIME_TO_CHECK, isTimeToCheck);
    }

    private static PendingIntent weatherAlarmIntent(Context context) {
        return PendingIntent.getService(context, 0, weatherIntent(context, "Start", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * True when at least interval ms have passed since the time stored under key; a time never
     * stored counts as due.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        long lastChecked = pelteraData.getLong(key, 0);
        return lastChecked == 0 || System.currentTimeMillis() - lastChecked >= interval;
    }

    /**
     * True while a large or a small widget is placed.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * Draws the face into every placed widget kind; the large widget gets the screen's shorter side
     * as its face size, the small one half of it.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, appWidgetManager, ClockWidgetLarge.class, R.layout.widget_large, screenSize);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, appWidgetManager, ClockWidgetSmall.class, R.layout.widget_small, screenSize / 2);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     Class<?> provider, int layout, int screenSize) {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, screenSize);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * The drawable scaled to the given width, its aspect ratio kept.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId, float width) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        int height = Math.round(bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), height, true);
    }
}
