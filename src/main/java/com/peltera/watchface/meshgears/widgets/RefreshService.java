/*
 * Keeps placed widgets current with two runtime receivers: the minute tick and the battery
 * broadcast. Both redraw every placed widget. The battery receiver first stores the level as a
 * percentage string. The receivers are registered once on "Start" and removed in onDestroy. Any
 * other action stops the service only when no widget remains.
 */
package com.peltera.watchface.meshgears.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.meshgears.utils.Utils;

/**
 * Keeps the widgets current: redraws them every minute and whenever the phone's battery changes,
 * storing that level as phoneBattery. It runs while a widget is placed.
 */
public class RefreshService extends Service {

    private final String TAG = "RefreshService";
    private final String SHARED_PREF_NAME = "MeshGears_Prefs";

    private SharedPreferences sharedPrefs;
    private boolean isRegistered = false;

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Integer division truncates, so 87 of 100 gives "87%" and 2 of 3 gives "66%". A
                // missing level or a zero scale skips the store, but the widgets are still
                // redrawn.
                sharedPrefs.edit().putString("phoneBattery", level * 100 / scale + "%").commit();
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the receivers are registered, so neither receiver can see a null preferences
        // object.
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A restart by the system comes without an intent and counts as "Start".
        String action = intent == null ? "Start" : intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);
        if ("Start".equals(action)) {
            // Repeated "Start" intents reach a running instance; the flag keeps the receivers from
            // being registered twice.
            if (!isRegistered) {
                registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                // Battery changes are sticky broadcasts, so the receiver also gets the current
                // level right after registering.
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                isRegistered = true;
            }
        } else if (!Utils.isFaceActive(sharedPrefs)) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, so the flag guards this.
        if (isRegistered) {
            unregisterReceiver(timeReceiver);
            unregisterReceiver(batteryReceiver);
            isRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
