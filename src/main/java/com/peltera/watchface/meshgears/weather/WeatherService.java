/*
 * Runs one weather check per "Start" intent that asks for it. The service takes the last known
 * location, fetches and parses the response on a pool thread, writes the values to the "data"
 * store, and then redraws the widgets on the main thread. A failed location lookup, HTTP error or
 * parse error leaves the stored values as they were.
 */
package com.peltera.watchface.meshgears.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.utils.Utils;
import com.peltera.watchface.meshgears.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches OpenWeather's current weather for the device's last known location and stores it in
 * PelteraData: currentTemp (Fahrenheit), weatherCondition (the app's code) and weatherLastChecked.
 */
public class WeatherService extends Service {

    /**
     * Utils sets this extra to true for checks the alarm starts, and to the caller's choice for
     * direct starts.
     */
    public static final String EXTRA_TIME_TO_CHECK = "isTimeToCheck";

    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "MeshGears_Prefs";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes an empty action, so neither branch runs and the intent is never
        // read.
        String action = intent == null ? "" : intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);
        if ("Start".equals(action)) {
            if (intent.getBooleanExtra(EXTRA_TIME_TO_CHECK, false)) {
                Location location = getLastLocation();
                if (location != null) {
                    // Without a location nothing is fetched, and the stored weather and its
                    // timestamp stay unchanged.
                    new WeatherTask(location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else if ("Stop".equals(action)) {
            stopSelf();
        }
        // Not sticky, so the system does not restart the service with a null intent; the repeating
        // alarm starts it again instead.
        return START_NOT_STICKY;
    }

    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Tries the network provider first and falls back to GPS only when the network
            // provider has no fix.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            return location;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d(TAG, "no location: " + e);
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class WeatherTask extends AsyncTask<Void, Void, Boolean> {

        private final Location location;

        WeatherTask(Location location) {
            this.location = location;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Both the URL and the key can be overridden in MeshGears_Prefs, with string resources
            // as the fallback. Imperial units make the temperature Fahrenheit, the unit
            // ConverterUtil converts from.
            String url = sharedPrefs.getString("weatherUrl", getString(R.string.weather_url))
                    + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&units=imperial&appid=" + sharedPrefs.getString("weatherApiKey", getString(R.string.weather_api_key));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // With a 15-second limit each for connecting and reading, a stalled request ends
                // up in the catch below and does not block the pool thread indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "weather request failed: " + connection.getResponseCode());
                    return false;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                JSONObject weather = new JSONObject(body.toString("UTF-8"));
                // Only the first entry of the weather array is used; its id goes through
                // ConvertCondition into the codes WeatherIcons understands.
                int condition = ConvertCondition.ConvertConditionResult(
                        weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
                // The temperature is rounded to a whole degree, so 47.6 is stored as 48 and 47.4
                // as 47.
                int temp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));

                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "PLACEHOLDER_KEY!");
                pelteraData.putInt("currentTemp", temp);
                pelteraData.putInt("weatherCondition", condition);
                // The timestamp is written last and only after both values, so Utils.timeToCheck
                // treats a partly failed check as still due.
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                return true;
            } catch (Exception e) {
                Log.d(TAG, "weather request failed: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean stored) {
            // Runs on the main thread and redraws only after new values were stored.
            if (stored) {
                Utils.updateWidgets(WeatherService.this,
                        getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
            }
        }
    }
}
