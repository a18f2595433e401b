/*
 * Checks the complication plates on the face, mostly through the large widget's image and partly
 * through MainActivity's animated face. Preferences choose which plates appear and what they hold.
 * drawWidget places a widget and forces a redraw, and pixel probes at each slot look for the plate
 * colour, white text, or the red seconds colour that marks a ranged value. Third-party data
 * arrives as one underscore-separated string whose fields pick the layout. The last two tests show
 * that a switch change is written to a Temp preference first, and that the stored switch follows
 * once the plate has finished moving.
 */
package com.peltera.watchface.meshgears.watchface;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.frames;
import static com.peltera.watchface.meshgears.FaceSupport.near;
import static com.peltera.watchface.meshgears.FaceSupport.place;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.shownFace;
import static com.peltera.watchface.meshgears.FaceSupport.widgetImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.peltera.watchface.meshgears.FaceSupport.Face;
import com.peltera.watchface.meshgears.MainActivity;
import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.Utils;
import com.peltera.watchface.meshgears.widgets.ClockWidgetLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The complication plates: slot 2 (battery) rests at x 108, slot 5 (weather/steps) at x 291, both
 * at y 200 of the 400-wide design.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp")
public class ComplicationsTest {

    /**
     * Plate fill colour; finding it at a slot's centre means the plate is drawn there.
     */
    private static final int PLATE = Color.parseColor("#0B0F14");

    /**
     * Places a new large widget on each call and redraws every widget from the current
     * preferences, so preferences must be committed before calling it.
     */
    private Face drawWidget() {
        int id = place(ClockWidgetLarge.class, R.layout.widget_large);
        Utils.updateWidgets(app(), prefs());
        return Face.ofWidget(widgetImage(id));
    }

    @Test
    public void builtInBatteryStepsAndWeatherShowOnlyWhenSwitchedOn() {
        // With the analog face off and no complication switch set, neither slot gets a plate or
        // white text.
        prefs().edit().putBoolean("isAnalogSwitch", false).commit();
        Face off = drawWidget();
        assertFalse(near(off.at(108, 200), PLATE));
        assertEquals(0, off.count(80, 170, 140, 230, near(Color.WHITE)));
        assertEquals(0, off.count(260, 170, 320, 230, near(Color.WHITE)));

        prefs().edit().putBoolean("isPhoneSwitch", true).putBoolean("isWatchSwitch", true)
                .putString("phoneBattery", "42%").putString("watchBattery", "77%")
                .putBoolean("isStepSwitch", true).putInt("stepsTotal", 12345)
                .putBoolean("isWeatherSwitch", true).commit();
        Face on = drawWidget();
        // More than 30 white pixels in the 60 by 60 box around a slot stands for text being
        // present; glyph positions themselves are not tested.
        assertTrue("battery text", on.count(80, 170, 140, 230, near(Color.WHITE)) > 30);
        assertTrue("weather and steps text", on.count(260, 170, 320, 230, near(Color.WHITE)) > 30);
    }

    /**
     * Red seconds colour lets the value part of a ranged arc be told apart from its white track.
     */
    private Face thirdParty(String data) {
        prefs().edit().putBoolean("isAnalogSwitch", false).putBoolean("isThirdPartyCompStep", true)
                .putInt("secondsColorPicker", Color.RED).putString("COMPLICATION_STEP_DATA", data).commit();
        return drawWidget();
    }

    /** A point of the ranged arc around slot 5, angle clockwise from 3 o'clock as Canvas.drawArc. */
    private int arc(Face face, double degrees) {
        // The radius is a fixed fraction of the 400-wide design, and 291.07, 200 is slot 5's
        // centre.
        double a = Math.toRadians(degrees);
        double radius = 400 * 0.18454614 * 0.45;
        return face.at(291.07 + radius * Math.cos(a), 200 + radius * Math.sin(a));
    }

    @Test
    public void thirdPartyDataStringsPickTheirLayout() throws IOException {
        // value 60 on -20..80: 80 of a 100 span, 272 of the gauge's 340 degrees from -80
        Face ranged = thirdParty("false_Ranged_x_60_-20_80_false");
        // The value sweep runs from -80 to -80 + 272 = 192 degrees, so 150 lies on the value and
        // 210 on the bare track.
        assertTrue("value arc", near(arc(ranged, 150), Color.RED));
        assertFalse("value ends before 210 degrees", near(arc(ranged, 210), Color.RED));
        assertTrue("track", near(arc(ranged, 210), Color.WHITE));
        // value 35 on 10..60: 25 of a 50 span, 170 degrees
        assertFalse("counted from the minimum", near(arc(thirdParty("false_Ranged_x_35_10_60_false"), 120), Color.RED));
        // Probing at 0 degrees, 80 past the start, would show red for any sweep longer than 80, so
        // a clean spot there means no sweep was drawn.
        assertFalse("a value under the minimum counts as 0", near(arc(thirdParty("false_Ranged_x_-30_-20_80_false"), 0), Color.RED));

        // The long-text case ends in true and is probed over a taller box, y 170 to 230, than the
        // short text's 185 to 215.
        assertTrue("short text", thirdParty("false_Hi_there_-1_-1_-1_false").count(265, 185, 317, 215, near(Color.WHITE)) > 20);
        assertTrue("long text", thirdParty("false_Hello wide world_x_-1_-1_-1_true").count(265, 170, 317, 230, near(Color.WHITE)) > 20);
        // A string with only two fields leaves slot 5 without even its plate.
        assertFalse("fewer than seven fields draw nothing", near(thirdParty("false_Hi").at(291, 200), PLATE));

        // The icon file sits under the app's data directory in icons, named after the step
        // complication; both image cases below expect to find it there.
        File icons = new File(Environment.getDataDirectory(), "data/" + app().getPackageName() + "/icons");
        icons.mkdirs();
        // A solid magenta square separates the two image cases: the small image keeps magenta,
        // while the icon is expected in white.
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(icons, "MeshGears_COMPLICATION_STEP_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue("small image in its own colours",
                near(thirdParty("true_TYPE-SMALL-IMAGE_1_-1_-1_-1_false").at(291, 200), Color.MAGENTA));
        assertTrue("icon in the text colour", near(thirdParty("true_TYPE-ICON_x_-1_-1_-1_false").at(291, 200), Color.WHITE));
    }

    @Test
    public void switchingOffSlidesPlateOutThenClearsSwitch() throws InterruptedException {
        // With animation on, the plate slides into place; 3000 ms of frames gives it time to
        // arrive before x 60 is probed.
        prefs().edit().putBoolean("isAnalogSwitch", false).putBoolean("isAnimated", true)
                .putBoolean("isWatchSwitch", true).commit();
        Face face = shownFace(Robolectric.buildActivity(MainActivity.class).setup().get());
        frames(3000);
        assertTrue("arrived", near(face.at(60, 200), PLATE));

        // Only the Temp key changes here; the stored switch stays true while the plate slides out
        // and turns false once it is gone.
        prefs().edit().putBoolean("isWatchSwitchTemp", false).commit();
        frames(100);
        assertTrue("still sliding out", prefs().getBoolean("isWatchSwitch", false));
        frames(3000);
        assertFalse("stored once out", prefs().getBoolean("isWatchSwitch", true));
        assertFalse(near(face.at(60, 200), PLATE));
    }

    @Test
    public void switchingOnWithoutAnimationStoresSwitchOnNextFrame() throws InterruptedException {
        prefs().edit().putBoolean("isAnalogSwitch", false).commit();
        Face face = shownFace(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Without animation, the Temp value reaches the stored switch within one 100 ms run of
        // frames, and the plate is drawn by the next run.
        prefs().edit().putBoolean("isStepSwitchTemp", true).commit();
        frames(100);
        assertTrue(prefs().getBoolean("isStepSwitch", false));
        frames(100);
        assertTrue("plate shown", near(face.at(340, 200), PLATE));
    }
}
