/*
 * Checks the clock widget providers through Robolectric's shadow application and alarm manager.
 * startedServices drains the queue of started-service intents, so each call returns only the
 * services started since the previous call, and started searches that list by class and action.
 * Placing a widget should mark it active, start the refresh and weather services and schedule a
 * 45-minute alarm. Removing widgets should clear those flags, and in these tests the weather
 * service is stopped and the alarm cancelled only when the last widget goes.
 */
package com.peltera.watchface.meshgears.widgets;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.near;
import static com.peltera.watchface.meshgears.FaceSupport.place;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.widgetImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltera.watchface.meshgears.FaceSupport.Face;
import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.weather.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private List<Intent> startedServices() {
        ShadowApplication application = shadowOf(app());
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this loop empties the record;
        // tests also call it just to discard earlier starts.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    private boolean started(List<Intent> intents, Class<?> service, String action) {
        for (Intent intent : intents) {
            // Matches on the component's class name and the exact action; an intent with no action
            // matches nothing, because equals is called on the expected action.
            if (intent.getComponent().getClassName().equals(service.getName()) && action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void placingLargeWidgetShowsFaceInChosenFrameAndStartsServices() {
        // widgetImage 3 selects frame 3, whose colour is probed above the face at y -35, and the
        // weather switch makes placing the widget start the weather service.
        prefs().edit().putBoolean("isWeatherSwitch", true).putInt("widgetImage", 3).commit();

        int id = place(ClockWidgetLarge.class, R.layout.widget_large);

        assertTrue(prefs().getBoolean("isLargeWidgetActive", false));
        List<Intent> intents = startedServices();
        assertTrue(started(intents, RefreshService.class, "Start"));
        assertTrue(started(intents, WeatherService.class, "Start"));
        Intent weather = intents.stream().filter(i -> i.getComponent().getClassName().equals(WeatherService.class.getName()))
                .findFirst().get();
        // The extra is true because no weatherLastChecked has been stored yet, which is
        // timeToCheck's never-checked case.
        assertTrue("never checked counts as due", weather.getBooleanExtra(WeatherService.EXTRA_TIME_TO_CHECK, false));
        // 45 * 60 * 1000 = 2,700,000 ms, the same interval that UtilsTest uses.
        assertEquals(45 * 60 * 1000L, shadowOf(alarms()).peekNextScheduledAlarm().getIntervalMs());

        Face face = Face.ofWidget(widgetImage(id));
        // Face coordinates reach beyond the 0 to 400 design, so negative points land on the frame
        // around the face.
        assertTrue("frame 3", near(face.at(200, -35), Color.parseColor("#C9A24D")));
        assertTrue("face's top ring", near(face.at(200, 395), Color.parseColor("#B7950B")));
        assertTrue("date text on its plate", face.count(150, 270, 250, 330, near(Color.WHITE)) > 20);
        assertFalse("corner outside the frame", Color.alpha(face.at(-75, -75)) > 0);
    }

    @Test
    public void placingSmallWidgetShowsSmallerFace() {
        int large = place(ClockWidgetLarge.class, R.layout.widget_large);
        int small = place(ClockWidgetSmall.class, R.layout.widget_small);

        assertTrue(prefs().getBoolean("isSmallWidgetActive", false));
        Bitmap smallImage = widgetImage(small);
        // Only the relative size is checked; the small face is then probed at the same design
        // coordinates as the large one.
        assertTrue(smallImage.getWidth() < widgetImage(large).getWidth());
        Face face = Face.ofWidget(smallImage);
        assertTrue("frame 0", near(face.at(200, -35), Color.parseColor("#9E9E9E")));
        assertTrue(near(face.at(200, 395), Color.parseColor("#B7950B")));
    }

    @Test
    public void removingLastWidgetStopsWeatherAndCancelsItsAlarm() {
        prefs().edit().putBoolean("isWeatherSwitch", true).commit();
        place(ClockWidgetLarge.class, R.layout.widget_large);
        place(ClockWidgetSmall.class, R.layout.widget_small);
        // Drains the starts caused by placing both widgets, so the next call sees only what
        // onDisabled starts.
        startedServices();

        // onDisabled is called directly on a new provider instance.
        new ClockWidgetLarge().onDisabled(app());
        assertFalse(prefs().getBoolean("isLargeWidgetActive", true));
        List<Intent> intents = startedServices();
        // On removal the refresh service is started with an empty action, unlike the Start action
        // used on placing.
        assertTrue("refresh service told", started(intents, RefreshService.class, ""));
        assertFalse("small widget still needs weather", started(intents, WeatherService.class, "Stop"));
        // One alarm stays scheduled while the small widget is still active.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

        new ClockWidgetSmall().onDisabled(app());
        assertFalse(prefs().getBoolean("isSmallWidgetActive", true));
        assertTrue(started(startedServices(), WeatherService.class, "Stop"));
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }
}
