/*
 * Checks what DrawWatchFace renders, reading pixels from the large widget's image in 400-unit
 * design coordinates. The Before method places one widget, and redraw reruns Utils.updateWidgets
 * with the current preferences and wraps the new image, so each test edits preferences and then
 * redraws. The tests cover hand angles in a chosen analog zone, digital time in 12 or 24 hours and
 * in a chosen zone, and a widget face built directly and waited on until ready. They also cover
 * how theme colours, the glow, the numbers switch and the three ambient screen modes change fixed
 * probe points.
 */
package com.peltera.watchface.meshgears.watchface;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.awayFromMinuteChange;
import static com.peltera.watchface.meshgears.FaceSupport.idleUntil;
import static com.peltera.watchface.meshgears.FaceSupport.near;
import static com.peltera.watchface.meshgears.FaceSupport.place;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.widgetImage;
import static com.peltera.watchface.meshgears.FaceSupport.zoneAwayFromMinuteHand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.peltera.watchface.meshgears.FaceSupport.Face;
import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.Utils;
import com.peltera.watchface.meshgears.widgets.ClockWidgetLarge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The face as the large widget shows it, on a 600 x 800 screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp")
public class DrawWatchFaceTest {

    /**
     * Id of the widget placed before each test; redraw reads this widget's image.
     */
    private int widgetId;

    @Before
    public void placeWidget() {
        widgetId = place(ClockWidgetLarge.class, R.layout.widget_large);
    }

    private Face redraw() {
        Utils.updateWidgets(app(), prefs());
        return Face.ofWidget(widgetImage(widgetId));
    }

    @Test
    public void handsShowTimeInChosenAnalogZone() throws InterruptedException {
        // The time is read after awayFromMinuteChange and again after drawing, and both reads must
        // fall in the same minute for the expected angles to match.
        awayFromMinuteChange();
        String zone = zoneAwayFromMinuteHand(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE), -1);
        prefs().edit().putString("analogTimeZoneSelectedId", zone)
                .putInt("hoursColorPicker", Color.RED).putInt("minutesColorPicker", Color.BLUE).commit();

        Face face = redraw();

        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // For example 4:30 gives 4 * 30 + 30 * 0.5 = 135 degrees for the hour hand and 30 * 6 =
        // 180 for the minute hand; the probes sit 60 and 130 units from the centre.
        double hourAngle = now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) * 0.5;
        double minuteAngle = now.get(Calendar.MINUTE) * 6;
        assertTrue("hour hand", near(face.atAngle(hourAngle, 60), Color.RED));
        assertTrue("minute hand", near(face.atAngle(minuteAngle, 130), Color.BLUE));
        assertFalse("no hour hand opposite", near(face.atAngle(hourAngle + 180, 60), Color.RED));
    }

    @Test
    public void digitalTimeIsTwelveHourWithAmPmOrTwentyFourHourInChosenZone() throws InterruptedException {
        awayFromMinuteChange();
        // GMT+0 with the 12-hour default puts AM or PM in the small box under the time.
        prefs().edit().putBoolean("isAnalogSwitch", false).putString("digitalTimeZoneSelectedId", "GMT+0").commit();
        Face twelveHour = redraw();
        assertTrue("AM/PM under the time", twelveHour.count(186, 121, 214, 130, near(Color.WHITE)) > 5);

        prefs().edit().putBoolean("isArmyTimeSwitch", true).commit();
        Face utc = redraw();
        assertEquals("no AM/PM", 0, utc.count(186, 121, 214, 130, near(Color.WHITE)));

        // Moving the digital zone five hours changes the hour digits, so the crop around them must
        // differ from the GMT+0 image.
        prefs().edit().putString("digitalTimeZoneSelectedId", "GMT+5").commit();
        Face plusFive = redraw();
        assertFalse("the hours follow the digital zone", utc.crop(140, 88, 120, 28).sameAs(plusFive.crop(140, 88, 120, 28)));
    }

    @Test
    public void widgetFaceSetUpInTheBackgroundIsDrawnOnce() throws InterruptedException {
        // The face is built directly rather than through a widget; createWatch finishes in the
        // background, so the test waits on isWatchfaceReady before reading getWidgetBitmap.
        DrawWatchFace widget = new DrawWatchFace(app(), null, true, 400);
        widget.createWatch();
        idleUntil(widget::isWatchfaceReady);
        assertTrue("face's top ring", near(Face.ofWidget(widget.getWidgetBitmap()).at(200, 395), Color.parseColor("#B7950B")));
    }

    @Test
    public void themeColoursScreenModesAndSwitches() {
        prefs().edit().putBoolean("isAnalogSwitch", false).putInt("numberColorPicker", Color.BLUE).commit();
        Face face = redraw();
        assertTrue("numbers in the theme's colour", near(face.at(200, 16), Color.BLUE));
        assertTrue("mesh", near(face.atAngle(100, 140), Color.parseColor("#34495E")));
        assertTrue("gear", near(face.atAngle(100, 160), Color.parseColor("#8D6E63")));

        // glow2 is read from resources, so the check follows the colour resource whatever value it
        // holds.
        prefs().edit().putBoolean("isGlow2Switch", true).commit();
        assertTrue("glow over the gear", near(redraw().atAngle(100, 160),
                app().getResources().getColor(R.color.glow2)));

        prefs().edit().putBoolean("isNumbersSwitch", false).commit();
        assertFalse("numbers off", near(redraw().at(200, 16), Color.BLUE));

        // With inAmbientMode on, screenMode 2 tints the numbers black, 1 keeps the theme colours,
        // and 0 drops the mesh and numbers onto a white backdrop.
        prefs().edit().putBoolean("isNumbersSwitch", true).putBoolean("inAmbientMode", true)
                .putInt("screenMode", 2).commit();
        assertTrue("grey mode tints the numbers black", near(redraw().at(200, 16), Color.BLACK));

        prefs().edit().putInt("screenMode", 1).commit();
        assertTrue("full colour mode keeps the theme", near(redraw().at(200, 16), Color.BLUE));

        prefs().edit().putInt("screenMode", 0).commit();
        Face outline = redraw();
        assertTrue("outline mode: plain backdrop, no mesh", near(outline.atAngle(100, 140), Color.WHITE));
        assertFalse("outline mode: no numbers", near(outline.at(200, 16), Color.BLUE));
    }
}
