/*
 * Runs the wallpaper engine against a bitmap-backed surface holder and reads where the framed face
 * lands. drawnCentreY scans the middle column for pixels that are not transparent and returns the
 * midpoint of the first and last ones found. The test checks the default placement, two other
 * placement values, and the scroll-following size 0, and that hiding the engine stops drawing.
 */
package com.peltera.watchface.meshgears.watchface;

import static com.peltera.watchface.meshgears.FaceSupport.frames;
import static com.peltera.watchface.meshgears.FaceSupport.near;
import static com.peltera.watchface.meshgears.FaceSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.meshgears.BitmapSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceWallpaperServiceTest {

    /** The middle of the drawn rows: the centre of the frame, whose ring is 272 of its 592 wide. */
    private static int drawnCentreY(Bitmap bitmap) {
        // -1 marks that no drawn row has been found yet; if the column stays empty, (-1 + -1) / 2
        // yields -1, which the final assertion relies on.
        int top = -1;
        int bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, y)) > 0) {
                top = top < 0 ? y : top;
                bottom = y;
            }
        }
        return (top + bottom) / 2;
    }

    @Test
    public void drawsFaceInFrameAtChosenPlacementWhileVisible() {
        prefs().edit().putInt("updateTime", 100).commit();
        WallpaperService.Engine engine = Robolectric.setupService(WatchFaceWallpaperService.class).onCreateEngine();
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(480, 800);
        // The surface is sized before visibility is turned on, so the first draw already has the
        // 480 by 800 dimensions.
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);

        // placement 2 (the default): near the top, the 480 px frame's centre at 800 * 0.025 + 240
        assertEquals(260, drawnCentreY(surface.bitmap), 3);
        // the face's top ring inside the frame: face 324 px wide
        assertTrue(near(surface.bitmap.getPixel(240, Math.round(260 + 162 * 195 / 200f)), Color.parseColor("#B7950B")));
        assertTrue("frame 0", near(surface.bitmap.getPixel(240 - 190, 260), Color.parseColor("#9E9E9E")));

        prefs().edit().putInt("wallpaperPlacement", 3).commit();
        frames(150);
        // Placement 3: 800 * 0.66 - 240 = 288.
        assertEquals(800 * 0.66 - 240, drawnCentreY(surface.bitmap), 3);

        prefs().edit().putInt("wallpaperPlacement", 1).commit();
        frames(150);
        // Placement 1: 800 - 112 - 240 = 448.
        assertEquals(800 - 800 * 0.14 - 240, drawnCentreY(surface.bitmap), 3);

        // wallpaperSize 0: the face follows the home screen's scroll
        prefs().edit().putInt("wallpaperSize", 0).commit();
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -100, 0);
        // 448 is the centre left by placement 1, and 448 + 157.95 rounds to 606; the -100 x pixel
        // offset moves the face 100 px left, so the ring is found at x 140 rather than 240.
        int ringY = Math.round(448 + 162 * 195 / 200f);
        assertTrue(near(surface.bitmap.getPixel(140, ringY), Color.parseColor("#B7950B")));
        assertFalse(near(surface.bitmap.getPixel(240, ringY), Color.parseColor("#B7950B")));

        engine.onVisibilityChanged(false);
        // Clearing the bitmap first means any pixel found later could only come from a draw made
        // after hiding.
        surface.bitmap.eraseColor(Color.TRANSPARENT);
        frames(500);
        assertEquals("nothing drawn once hidden", -1, drawnCentreY(surface.bitmap));
    }
}
