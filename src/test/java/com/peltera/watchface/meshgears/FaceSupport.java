package com.peltera.watchface.meshgears;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * Shared steps of the tests: the app's preferences, placing widgets, reading a drawn face back.
 * Faces are read in design units: the placeholder mask is 400 wide, its centre at (200, 200).
 */
public final class FaceSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("MeshGears_Prefs", Context.MODE_PRIVATE);
    }

    public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
    }

    public static Bitmap widgetImage(int widgetId) {
        ImageView view = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId)
                .findViewById(R.id.widget_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A face drawn at [left, left + size) in both directions. */
    public static final class Face {
        final Bitmap bitmap;
        final float left;
        final float size;

        public Face(Bitmap bitmap, float left, float size) {
            this.bitmap = bitmap;
            this.left = left;
            this.size = size;
        }

        /** A widget image: the face is 1 / 1.4 of it, centred. */
        public static Face ofWidget(Bitmap widget) {
            float size = widget.getWidth() / 1.4f;
            return new Face(widget, (widget.getWidth() - size) / 2, size);
        }

        public int at(double x, double y) {
            return bitmap.getPixel((int) Math.round(left + x * size / 400), (int) Math.round(left + y * size / 400));
        }

        /** The pixel at a clock angle (degrees, 0 at 12 o'clock) and a radius from the centre. */
        public int atAngle(double degrees, double radius) {
            double a = Math.toRadians(degrees);
            return at(200 + radius * Math.sin(a), 200 - radius * Math.cos(a));
        }

        /** The part of the face in a design rectangle, as its own bitmap. */
        public Bitmap crop(double x, double y, double width, double height) {
            return Bitmap.createBitmap(bitmap, (int) Math.round(left + x * size / 400), (int) Math.round(left + y * size / 400),
                    (int) Math.round(width * size / 400), (int) Math.round(height * size / 400));
        }

        public int count(double x0, double y0, double x1, double y1, IntPredicate test) {
            int n = 0;
            for (double y = y0; y <= y1; y += 400 / size) {
                for (double x = x0; x <= x1; x += 400 / size) {
                    if (test.test(at(x, y))) {
                        n++;
                    }
                }
            }
            return n;
        }
    }

    public static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40
                && Color.alpha(color) > 200;
    }

    public static IntPredicate near(int expected) {
        return color -> near(color, expected);
    }

    /** The on-screen face of a started MainActivity, once its setup task has drawn it. */
    public static Face shownFace(Activity activity) throws InterruptedException {
        ImageView view = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idleUntil(() -> view.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return new Face(bitmap, 0, bitmap.getWidth());
    }

    /** Lets the face's refresh loop run for the given simulated time. */
    public static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and waits for background tasks) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** An analog zone id in which the hour hand stands at least 60 degrees from the minute hand. */
    public static String zoneAwayFromMinuteHand(int minute, int skipHour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int offset = 0; offset < 12; offset++) {
            int hour = (utc.get(Calendar.HOUR) + offset) % 12;
            double gap = Math.abs(hour * 30 + minute * 0.5 - minute * 6) % 360;
            if (Math.min(gap, 360 - gap) >= 60 && hour != skipHour) {
                return "GMT+" + offset;
            }
        }
        throw new AssertionError();
    }

    /** Waits while the current minute is about to change, so two readings see the same minute. */
    public static void awayFromMinuteChange() throws InterruptedException {
        while (System.currentTimeMillis() / 1000 % 60 >= 54) {
            Thread.sleep(500);
        }
    }

    private FaceSupport() {
    }
}
