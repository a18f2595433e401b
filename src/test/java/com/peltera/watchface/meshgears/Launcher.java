/*
 * Runs the app once under Robolectric. It applies the optional settings, fakes a location and a
 * local OpenWeather server, places both widgets, and runs the services the app started. It then
 * feeds a battery level, opens the activity and runs the wallpaper engine, and saves the four
 * images. Simulated time advances only through frames and idleUntil, so each step is followed by
 * looper idling before its output is read.
 */
package com.peltera.watchface.meshgears;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.frames;
import static com.peltera.watchface.meshgears.FaceSupport.idleUntil;
import static com.peltera.watchface.meshgears.FaceSupport.place;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.shownFace;
import static com.peltera.watchface.meshgears.FaceSupport.widgetImage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.meshgears.utils.DateFormatter;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.watchface.WatchFaceWallpaperService;
import com.peltera.watchface.meshgears.widgets.ClockWidgetLarge;
import com.peltera.watchface.meshgears.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import openweather.OpenWeatherServer;

/**
 * Starts the app in Robolectric as the system would and saves what it shows under target/launch.
 * Only the README's command runs it (its name keeps it out of the test run). An optional
 * properties file sets MeshGears_Prefs values: true/false, whole numbers, #RRGGBB colours or text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class Launcher {

    /**
     * An empty or missing first argument leaves launch.settings unset, so applySettings does
     * nothing.
     */
    public static void main(String[] args) {
        if (args.length > 0 && args[0] != null && !args[0].isEmpty()) {
            System.setProperty("launch.settings", args[0]);
        }
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The app's background threads would keep the JVM waiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void applySettings(SharedPreferences prefs) throws IOException {
        String path = System.getProperty("launch.settings", "");
        if (path.isEmpty()) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key).trim();
            // The order of checks decides the type: "true" becomes a boolean, "#00FF00" a colour
            // int, "-5" an int, and "1.5" falls through to a string. A whole number beyond int
            // range throws and fails the launch.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.startsWith("#")) {
                editor.putInt(key, Color.parseColor(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(key, Integer.parseInt(value));
            } else {
                editor.putString(key, value);
            }
        }
        // All values are written in one commit, before anything in the app reads them.
        editor.commit();
    }

    /** Runs each service that the app asked the system to start, one instance per class. */
    private static void runStartedServices(Map<String, ServiceController<? extends Service>> services) throws Exception {
        // Each popped intent is removed from the queue, and services started during a run are
        // picked up by later passes, so the loop ends only when no starts are pending.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // A service class is created once and reused for its later intents, as the system
                // keeps a running service.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    private static String save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/launch", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void launch() throws Exception {
        // Sets the device clock to the host's current time so that the faces show the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SharedPreferences prefs = prefs();
        applySettings(prefs);

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        // Only the network provider gets a location, which is the provider WeatherService asks
        // first.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        OpenWeatherServer server = new OpenWeatherServer(
                "52.52,13.40,8,803,broken clouds\n48.85,2.35,12,500,light rain\n40.71,-74.01,-2,601,snow\n");
        // Points WeatherService at the local server, since a weatherUrl preference overrides the
        // string resource.
        prefs.edit().putString("weatherUrl", server.getUrl()).commit();
        // The finally block stops the server even when a step fails.
        try {
            int large = place(ClockWidgetLarge.class, R.layout.widget_large);
            int small = place(ClockWidgetSmall.class, R.layout.widget_small);
            Map<String, ServiceController<? extends Service>> services = new HashMap<>();
            runStartedServices(services);
            // With RefreshService registered, this stores "87%" as phoneBattery and redraws the
            // widgets.
            app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
            frames(100);
            // Weather is awaited only when the settings enable it; idleUntil gives up after 400
            // rounds, about ten seconds of waiting.
            if (prefs.getBoolean("isWeatherSwitch", false)) {
                PelteraData data = new PelteraData(app(), "data", "launcher");
                // This is the same "data" file WeatherService writes, and weatherLastChecked is
                // its last write.
                idleUntil(() -> data.getLong("weatherLastChecked", 0) != 0);
            }

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Bitmap face = shownFace(activity).bitmap;
            // Lets the activity's refresh loop run for one simulated second after the first image
            // is taken.
            frames(1000);

            WallpaperService.Engine engine = Robolectric.setupService(WatchFaceWallpaperService.class).onCreateEngine();
            BitmapSurfaceHolder surface = new BitmapSurfaceHolder(480, 800);
            // The surface matches the 480 by 800 qualifiers. The size is set first because
            // onVisibilityChanged draws only once a face exists.
            engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
            engine.onVisibilityChanged(true);
            // About ten frames at the default 30 ms delay; the bitmap keeps the last one.
            frames(300);

            System.out.println("Large widget: " + save(widgetImage(large), "widget_large.png"));
            System.out.println("Small widget: " + save(widgetImage(small), "widget_small.png"));
            System.out.println("On-screen face: " + save(face, "activity.png"));
            System.out.println("Live wallpaper: " + save(surface.bitmap, "wallpaper.png"));

            // Rebuilds the time and date as the face would format them from the same preferences,
            // for comparison with the saved images.
            String zone = prefs.getString("digitalTimeZoneSelectedId", "default");
            SimpleDateFormat time = new SimpleDateFormat(
                    prefs.getBoolean("isArmyTimeSwitch", false) ? "HH:mm" : "h:mm a", Locale.getDefault());
            time.setTimeZone(zone.equals("default") ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
            // dateFormat defaults to 1, so month comes first, for example "Mar, 5", with short
            // names.
            String[] date = new DateFormatter(2, prefs.getInt("dateFormat", 1), true).getDateStringArray();
            System.out.println("The face showed: time " + time.format(new Date()) + ", date " + date[0] + " " + date[1]
                    + ", phone battery " + prefs.getString("phoneBattery", "-")
                    + ", temperature " + prefs.getString("temp", "-"));
        } finally {
            server.stop();
        }
    }
}
