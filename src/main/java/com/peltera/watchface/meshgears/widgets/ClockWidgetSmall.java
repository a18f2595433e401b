/*
 * Does the same work as the large widget provider, but for the small clock widget, through the
 * "isSmallWidgetActive" flag. Adding the first instance sets the flag and starts the refresh
 * service, and also the weather service when "isWeatherSwitch" is on. Removing the last instance
 * clears the flag and stops weather work only if no face is active. Every callback commits the
 * flag before calling Utils.
 */
package com.peltera.watchface.meshgears.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {

    private final String TAG = "ClockWidgetSmall";
    private final String SHARED_PREF_NAME = "MeshGears_Prefs";

    /**
     * Static, so all instances share these fields, and each callback reassigns them first.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;

    static final String UPDATE_TIME = "com.peltera.watchface.meshgears.WIDGET_UPDATE";

    public ClockWidgetSmall() {
        super();
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        // update shared pref
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // A synchronous commit, so Utils.updateWidgets sees the new flag.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_KEY!");

        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // 45*60*1000L is 45 minutes in milliseconds, computed as a long.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 45*60*1000L));
        }

        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);

        // update shared pref
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_KEY!");

        Utils.refreshServiceAction(context.getApplicationContext(), "");

        // Stop weather updates when no watch face is active.
        if (!Utils.isFaceActive(sharedPrefs)) {
            // Both the service stop and the alarm cancel use the application context.
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", 45*60*1000L));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Reasserts the flag as true on each widget refresh.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
