/*
 * Keeps the "isLargeWidgetActive" flag in the "MeshGears_Prefs" preferences in step with whether
 * the large clock widget is placed, and starts or stops background work to match. Android calls
 * onEnabled when the first instance is added, onDisabled when the last one is removed, and
 * onUpdate on each refresh. Each callback re-reads the preferences and writes the flag with a
 * synchronous commit before handing off to Utils. Weather work starts only when "isWeatherSwitch"
 * is on, and stops only when Utils.isFaceActive returns false.
 */
package com.peltera.watchface.meshgears.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {

    private final String TAG = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "MeshGears_Prefs";

    /**
     * Static, so every instance of this class shares the preferences handle and editor, and each
     * callback reassigns them before use.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;

    static final String UPDATE_TIME = "com.peltera.watchface.meshgears.WIDGET_UPDATE";

    public ClockWidgetLarge() {
        super();
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        // update shared pref
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is already stored when Utils.updateWidgets
        // reads the same preferences below.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_KEY!");

        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            // 45*60*1000L is 2,700,000 ms, or 45 minutes, and the L keeps the product in long
            // arithmetic; it goes to Utils.timeToCheck together with the "weatherLastChecked" key.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData,"weatherLastChecked",45*60*1000L));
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
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_KEY!");

        Utils.refreshServiceAction(context.getApplicationContext(), "");

        // Stop weather updates when no watch face is active.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", 45*60*1000L));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is written as true on every refresh, not only in onEnabled.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
