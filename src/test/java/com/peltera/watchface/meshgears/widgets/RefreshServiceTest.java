/*
 * Robolectric tests of RefreshService: a battery broadcast is stored as a percentage string and
 * redraws a placed widget, and repeated starts register one time-tick receiver, which is released
 * when the service stops itself once no widget flag is set.
 */
package com.peltera.watchface.meshgears.widgets;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.place;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.widgetImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import com.peltera.watchface.meshgears.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

    /**
     * Nothing runs until the caller invokes create and startCommand on the returned controller.
     */
    private ServiceController<RefreshService> start(String action) {
        return Robolectric.buildService(RefreshService.class, new Intent(app(), RefreshService.class).setAction(action));
    }

    /**
     * Counts receivers for ACTION_TIME_TICK, which shows whether the service's tick receiver is
     * registered.
     */
    private int timeTickReceivers() {
        return shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size();
    }

    @Test
    public void storesBatteryLevelAndRedrawsWidgets() {
        prefs().edit().putBoolean("isPhoneSwitch", true).commit();
        int id = place(ClockWidgetLarge.class, R.layout.widget_large);
        Bitmap before = widgetImage(id);
        start("Start").create().startCommand(0, 1);

        // Level 21 of scale 50 gives 21 * 100 / 50 = 42, hence the expected "42%".
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Idling the main looper delivers the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("42%", prefs().getString("phoneBattery", null));
        // Passes only if widgetImage now returns a different Bitmap instance.
        assertNotSame("redrawn", before, widgetImage(id));
    }

    @Test
    public void startsOnceAndStopsOnlyWhenNoWidgetIsLeft() {
        ServiceController<RefreshService> service = start("Start").create();
        service.startCommand(0, 1);
        // A second "Start" must not register a second receiver.
        service.startCommand(0, 2);
        assertEquals("registered once", 1, timeTickReceivers());

        prefs().edit().putBoolean("isSmallWidgetActive", true).commit();
        // With the small-widget flag set, an empty action leaves the service running.
        service.withIntent(new Intent(app(), RefreshService.class).setAction("")).startCommand(0, 3);
        assertFalse("a widget is still placed", shadowOf(service.get()).isStoppedBySelf());

        prefs().edit().putBoolean("isSmallWidgetActive", false).commit();
        // The empty-action intent stays on the controller, so this start sees no flag set.
        service.startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After destroy, no tick receiver may remain.
        service.destroy();
        assertEquals(0, timeTickReceivers());
    }
}
