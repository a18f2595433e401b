/*
 * Drives MainActivity under Robolectric on a 600 by 800 dp screen and checks the face bitmap it
 * shows across its lifecycle. The single test writes preferences, sets up the activity, and checks
 * the face's size, ring colour and a transparent masked corner. It then lets real time pass while
 * pumping frames and expects the image to change. Next it switches the default time zone and
 * broadcasts the change, expecting the hour hand to move. Finally it stops the controller and
 * expects the bitmap to stay the same, and the old zone is restored in a finally block so later
 * tests in the same JVM are not left in the new zone.
 */
package com.peltera.watchface.meshgears;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static com.peltera.watchface.meshgears.FaceSupport.awayFromMinuteChange;
import static com.peltera.watchface.meshgears.FaceSupport.frames;
import static com.peltera.watchface.meshgears.FaceSupport.near;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static com.peltera.watchface.meshgears.FaceSupport.shownFace;
import static com.peltera.watchface.meshgears.FaceSupport.zoneAwayFromMinuteHand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltera.watchface.meshgears.FaceSupport.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp")
public class MainActivityTest {

    @Test
    public void showsFaceRedrawnWhileShownAndFollowsZoneChange() throws InterruptedException {
        // commit writes synchronously, unlike apply, so the values are in place before setup()
        // lets the activity read them.
        prefs().edit().putInt("updateTime", 200).putInt("hoursColorPicker", Color.RED).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Face face = shownFace(controller.get());
        assertEquals("the screen's shorter side", 600, face.bitmap.getWidth());
        assertTrue("face's top ring", near(face.at(200, 395), Color.parseColor("#B7950B")));
        assertEquals("masked corner", 0, Color.alpha(face.at(2, 2)));

        // A snapshot is needed because face.bitmap is redrawn in place; without the copy the
        // comparison would be between the bitmap and itself.
        Bitmap before = face.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Real time has to pass so that the drawn clock moves on; frames then gives the draw loop
        // a chance to repaint.
        Thread.sleep(1100);
        frames(400);
        assertFalse("redrawn a second later", before.sameAs(face.bitmap));

        TimeZone defaultZone = TimeZone.getDefault();
        try {
            // Ambient full colour: no second hand to cross the hour hand.
            prefs().edit().putBoolean("inAmbientMode", true).putInt("screenMode", 1).commit();
            awayFromMinuteChange();
            int minute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
            // The old hour is read in the starting zone before the switch, so the final assertion
            // can check that the hand left that spot.
            int oldHour = Calendar.getInstance(defaultZone).get(Calendar.HOUR);
            String zone = zoneAwayFromMinuteHand(minute, oldHour);
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
            frames(400);
            Calendar now = Calendar.getInstance();
            // Hours are 30 degrees each plus half a degree per minute, so 3:20 gives 90 + 10 = 100
            // degrees; the minute was read once in UTC, so the chosen zone has to share UTC's
            // minute.
            assertTrue("hour hand in the new zone",
                    near(face.atAngle(now.get(Calendar.HOUR) * 30 + minute * 0.5, 60), Color.RED));
            assertFalse(near(face.atAngle(oldHour * 30 + minute * 0.5, 60), Color.RED));
        } finally {
            TimeZone.setDefault(defaultZone);
        }

        // The same sleep and frame pump used above is repeated after stop, so any drawing still
        // running would show up as a changed bitmap.
        controller.stop();
        Bitmap stopped = face.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Thread.sleep(1100);
        frames(1000);
        assertTrue("no redraws once stopped", stopped.sameAs(face.bitmap));
    }
}
