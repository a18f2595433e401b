package com.peltera.watchface.meshgears.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own data store: plain values in the private preferences file given by name. Callers
 * pass different keys for the same file, so the key does not change where or how a value is
 * stored.
 */
public class PelteraData {

    private SharedPreferences sharedPrefs;

    public PelteraData(Context context, String name, String key) {
        sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String name, int defaultValue) {
        return sharedPrefs.getInt(name, defaultValue);
    }

    public long getLong(String name, long defaultValue) {
        return sharedPrefs.getLong(name, defaultValue);
    }

    public void putInt(String name, int value) {
        sharedPrefs.edit().putInt(name, value).commit();
    }

    public void putLong(String name, long value) {
        sharedPrefs.edit().putLong(name, value).commit();
    }
}
