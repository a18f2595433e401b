/*
 * Runs WeatherService against a local OpenWeatherServer fed two places, and checks what the
 * service stores. Each line gives a latitude, a longitude, a temperature, a condition id and a
 * description. The Before method points weatherUrl at that server and turns weather on, and the
 * After method stops the server. checkWeather starts the service with the Start action and the
 * time-to-check extra. One test sets a last known network location near the second place and
 * expects that place's data to be stored and shown; the other sets no location and expects nothing
 * stored.
 */
package com.peltera.watchface.meshgears.weather;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.idleUntil;
import static com.peltera.watchface.meshgears.FaceSupport.place;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.widgetImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.utils.Utils;
import com.peltera.watchface.meshgears.widgets.ClockWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import openweather.OpenWeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private OpenWeatherServer server;
    /**
     * Reads the "data" store the service writes; as UtilsTest shows, a different key still sees
     * the same values.
     */
    private final PelteraData data = new PelteraData(app(), "data", "test");

    @Before
    public void startReplacement() throws Exception {
        server = new OpenWeatherServer("52.52,13.40,10,800,clear sky\n-33.87,151.21,25,501,moderate rain\n");
        prefs().edit().putString("weatherUrl", server.getUrl()).putBoolean("isWeatherSwitch", true).commit();
    }

    @After
    public void stopReplacement() {
        server.stop();
    }

    private void checkWeather() {
        Robolectric.buildService(WeatherService.class, new Intent(app(), WeatherService.class)
                .setAction("Start").putExtra(WeatherService.EXTRA_TIME_TO_CHECK, true)).create().startCommand(0, 1);
    }

    @Test
    public void storesNearestPlacesWeatherAndFaceShowsIt() throws InterruptedException {
        // (-34, 151) lies nearest the second line, so its temperature of 25 and condition id 501
        // are expected.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-34.0);
        here.setLongitude(151.0);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        int id = place(ClockWidgetLarge.class, R.layout.widget_large);
        Bitmap before = widgetImage(id);

        checkWeather();
        // stored off the main thread, then the widgets are redrawn on it
        idleUntil(() -> widgetImage(id) != before);

        // 25 °C is 25 * 9 / 5 + 32 = 77 °F, so currentTemp holds Fahrenheit, and condition 501
        // becomes code 11.
        assertEquals(77, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", 0));
        assertTrue(data.getLong("weatherLastChecked", 0) > 0);
        // The shown text follows the unit choice: 25° by default, and 77° once isCelciusRadio is
        // false and the widgets are redrawn.
        assertEquals("25°", prefs().getString("temp", null));
        prefs().edit().putBoolean("isCelciusRadio", false).commit();
        Utils.updateWidgets(app(), prefs());
        assertEquals("77°", prefs().getString("temp", null));
    }

    @Test
    public void storesNothingWithoutLocation() throws InterruptedException {
        checkWeather();
        // The real sleep gives any background work time to store something, so finding no data
        // afterwards shows that nothing was stored.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertEquals(0, data.getLong("weatherLastChecked", 0));
        assertEquals(-1, data.getInt("weatherCondition", -1));
    }
}
