package com.peltera.watchface.meshgears.watchface;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * These ids are used for the start-up and ongoing complication animations. Each one needs an
     * entry in isAnimatingArray and isArrivingArray.
     */
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

    private Calendar analogCalendar;

    private Paint tickPaint;


    private Bitmap metalBitmap;
    private Bitmap ticksBitmap;
    private Bitmap metalAmbientBitmap;
    private Bitmap fanBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap gearBitmap;
    private Bitmap meshBitmap;
    private Bitmap glow1Bitmap;
    private Bitmap topBitmap;
    private Bitmap ticksBottomBitmap;
    private Bitmap metalGlowBitmap;
    private Bitmap palletBitmap;
    private Bitmap maskBitmap;
    private Bitmap emptyWatch;

    /**
     * Angles in degrees. They are kept between full turns by setRotateDegree.
     */
    private int fanRotateDegree;
    private int gearRotateDegree;
    private Bitmap widgetBitmap;
    private Paint maskPaint;
    private SharedPreferences sharedPrefs;
    private Paint ambientColorTintPaint;
    private Paint backgroundColorTintPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;
    private Paint backgroundPaint;
    private Paint backgroundBitmapPaint;
    private Canvas canvas;
    private Bitmap canvasMaskBitmap;
    protected Time time;
    private Paint canvasMaskPaint;

    private float mCenterX, mCenterY;

    // Flag for if a complication is transitioning between on and off.
    private SparseArray<Boolean> isAnimatingArray;

    /**
     * Holds the direction of each complication's running animation, as passed to animateComp.
     */
    private SparseArray<Boolean> isArrivingArray;

    private int screenSize;
    private int screenWidth, screenHeight;
    private boolean isWidget,
            drawAmbient,
            startingWatchFace,
            isWatchfaceReady,
            drawClock,
            isLiveWallpaper;

    // Fan and gear rotation speeds
    private int fanAnimationSpeed;
    private int gearAnimationSpeed;
    private ImageView imageView;
    private Context context;


    /**
     * Returns widgetBitmap unchanged when the larger screen side exceeds its width. Otherwise it
     * returns a square copy scaled to the larger side. Returns null if scaling fails, including on
     * out of memory.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenW = size.x;
        int screenH = size.y;
        int widgetWidth;
        Bitmap bitmap;
        widgetWidth = widgetBitmap.getWidth();
        if (larger(screenW, screenH) > widgetWidth) {
            bitmap = widgetBitmap;
            return bitmap;
        } else {
            try {
                bitmap = Bitmap.createScaledBitmap(widgetBitmap, larger(screenW, screenH), larger(screenW, screenH),
                        true);
                return bitmap;

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Loads the frame image at 1.48 times screenSize. An index outside 0..7 leaves the previous
     * emptyWatch as it is.
     */
    public void setupWidgetImage(int widgetImage) {
        switch (widgetImage) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null instead of throwing when scaling fails, so callers must check the result.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;

    }

    /**
     * There are twelve ticks at 30 degree steps, starting at 12 o'clock; y is negated because
     * canvas y grows downward. Ticks are 50 px long on screens larger than 300 and 10 px long
     * otherwise, and they end at radius mCenterX.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
        } else {
            innerTickRadius = mCenterX - 10;
        }
        float outerTickRadius = mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    public void onDraw() {
        if (Log.isLoggable("DrawWatchFace", Log.VERBOSE)) {
            Log.v("DrawWatchFace", "onDraw");
        }
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        time.setToNow();

        // In widget mode, preferences, weather and the frame image are reloaded on every draw, so
        // changes show up without a restart.
        if (isWidget) {
            setWeather();
            int widgetImage = sharedPrefs.getInt("widgetImage", 0);
            setupWidgetImage(widgetImage);
            setAmbientScreenColors();
            setTimeZones();
        }


        // On the first frame, every complication that is already active starts its arrival
        // animation. The flag is then cleared so this runs only once.
        if (startingWatchFace) {
            for (int complicationId : COMPLICATION_IDS) {
                if (isCompActive(complicationId)) {
                    startAnimation(complicationId, true);
                }
            }
            startingWatchFace = false;
        }

        // get() returns a Boolean. An id with no entry in isAnimatingArray yields null, and the
        // unboxing throws, so every id in COMPLICATION_IDS needs an entry before onDraw.
        for (int complicationId : COMPLICATION_IDS) {
            if (isAnimatingArray.get(complicationId)) {
                animateComp(complicationId, isArrivingArray.get(complicationId));
            }
        }

        // Background
        if (drawClock) {
            // Nothing is drawn until setup marks the face ready. This avoids drawing with bitmaps
            // that have not been loaded yet.
            if (isWatchfaceReady) {
                drawBackground(this.canvas);
                drawAnalog(this.canvas, time);
            }

        } else {
            this.canvas.drawCircle(this.canvas.getWidth() / 2, this.canvas.getHeight() / 2,
                    this.canvas.getWidth() / 2 * 1, backgroundPaint);
        }


        // A missing mask bitmap must not stop the frame, so the failure is only logged.
        try {
            this.canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // DST_IN keeps the already drawn pixels only where maskBitmap is opaque. It must run
            // after everything else on the canvas is drawn, or later drawing would escape the
            // mask.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            this.canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The widget image is 1.4 times screenSize. For example, screenSize 400 gives a 560x560
        // bitmap. The pallet image and the frame image are both centred on it, with the frame
        // drawn on top. A new bitmap is allocated on every frame.
        if (isWidget) {
            double bitmapDim = screenSize * 1.4;
            int bitmapWidth = (int) (bitmapDim);
            int bitmapHeight = (int) (bitmapDim);
            widgetBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);

            int canvasWidth = widgetCanvas.getWidth();
            int canvasHeight = widgetCanvas.getHeight();

            int bitmapReferenceWidth = canvasWidth / 2;
            int bitmapReferenceHeight = canvasHeight / 2;

            int bitmapEffectiveWidth = bitmapReferenceWidth - (palletBitmap.getWidth() / 2);
            int bitmapEffectiveHeight = bitmapReferenceHeight - (palletBitmap.getHeight() / 2);

            widgetCanvas.drawBitmap(palletBitmap, bitmapEffectiveWidth, bitmapEffectiveHeight, backgroundBitmapPaint);

            bitmapReferenceWidth = canvasWidth / 2;
            bitmapReferenceHeight = canvasHeight / 2;

            bitmapEffectiveWidth = bitmapReferenceWidth - (emptyWatch.getWidth() / 2);
            bitmapEffectiveHeight = bitmapReferenceHeight - (emptyWatch.getHeight() / 2);

            widgetCanvas.drawBitmap(emptyWatch, bitmapEffectiveWidth, bitmapEffectiveHeight, backgroundBitmapPaint);


        } else {
            if (!isLiveWallpaper) {
                if (imageView != null)
                    imageView.setImageBitmap(palletBitmap);
            }
        }

    }

    /**
     * The ambient look is used only when in ambient mode or always-ambient mode, and screenMode is
     * 0. Any other screenMode draws the full background even in those modes. drawAmbient records
     * which path was taken.
     */
    private void drawBackground(Canvas canvas) {
        // Choose between the ambient and the non-ambient background
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {

            int screenMode = sharedPrefs.getInt("screenMode", 0);


            if (screenMode == 0) {

                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {

                drawAmbient = false;

                backgroundNonAmbient(canvas);
            }


        } else {
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                int screenMode = sharedPrefs.getInt("screenMode", 0);


                if (screenMode == 0) {
                    drawAmbient = true;
                    backgroundAmbient(canvas);
                } else {
                    drawAmbient = false;
                    backgroundNonAmbient(canvas);
                }

            } else {
                drawAmbient = false;

                backgroundNonAmbient(canvas);
            }


        }
    }

    /**
     * The ambient layers are drawn with the ambient tint paint, and the ticks are drawn last so
     * they sit above the complications.
     */
    private void backgroundAmbient(Canvas canvas) {

        canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundPaint);
        canvas.drawBitmap(metalAmbientBitmap,
                (canvas.getWidth() / 2) - (metalAmbientBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (metalAmbientBitmap.getHeight() / 2),
                ambientColorTintPaint);

        canvas.drawBitmap(backgroundAmbientBitmap,
                (canvas.getWidth() / 2) - (backgroundAmbientBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (backgroundAmbientBitmap.getHeight() / 2),
                ambientColorTintPaint);

        if (drawComps()) {
            drawDigital(canvas);
        }


        drawTicks(canvas);

    }

    /**
     * Id 0 steps the shared fan angle and id 2 steps the gear angle; other ids do nothing. The fan
     * turns four times faster and in reverse while isAnimatingPlate() is true. Each angle resets
     * to 0 once it reaches a full turn, so it stays within -359..359.
     */
    private void setRotateDegree(int id) {
        switch (id) {
            case 0:
                if (isAnimatingPlate()) {
                    fanRotateDegree -= fanAnimationSpeed * 4;
                    if (fanRotateDegree <= -360) {
                        fanRotateDegree = 0;
                    }

                } else {
                    fanRotateDegree += fanAnimationSpeed;
                    if (fanRotateDegree >= 360) {
                        fanRotateDegree = 0;
                    }
                }


                break;
            case 2:
                gearRotateDegree -= gearAnimationSpeed;
                if (gearRotateDegree <= -360) {
                    gearRotateDegree = 0;
                }
                break;
            default:
                break;
        }

    }


    /**
     * Returns a value in 0..360 inclusive. A new Random is created on every call.
     */
    private int getRandomDegree() {
        Random r = new Random();
        int randomNumber = r.nextInt(361);
        return randomNumber;
    }

    /**
     * The drawing order sets the layering, from bottom to top: background, tint, gear, mesh, glow,
     * metal gears, fans, complications, glow, top layer, ticks and numbers.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        // Background
        canvas.drawBitmap(backgroundBitmap,
                (canvas.getWidth() / 2) - (backgroundBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (backgroundBitmap.getHeight() / 2),
                backgroundBitmapPaint);

        // Color tint for background
        if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
            canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);
        }

        // Gears animation
        if (!sharedPrefs.getBoolean("inAmbientMode", false) &&
                sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setRotateDegree(2);
            canvas.save();
            canvas.rotate(gearRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(gearBitmap, mCenterX - (gearBitmap.getWidth() / 2),
                    mCenterY - (gearBitmap.getHeight() / 2), backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(gearRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(gearBitmap, mCenterX - (gearBitmap.getWidth() / 2),
                    mCenterY - (gearBitmap.getHeight() / 2), backgroundBitmapPaint);
            canvas.restore();
        }

        // Mesh background
        canvas.drawBitmap(meshBitmap,
                (canvas.getWidth() / 2) - (meshBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (meshBitmap.getHeight() / 2),
                backgroundBitmapPaint);

        // Mesh background glow
        if (sharedPrefs.getBoolean("isGlow2Switch", false)) {
            canvas.drawBitmap(metalGlowBitmap,
                    (canvas.getWidth() / 2) - (metalGlowBitmap.getWidth() / 2),
                    (canvas.getHeight() / 2) - (metalGlowBitmap.getHeight() / 2),
                    colorGlow2TintBitmapPaint);
        }

        // Mesh Gears
        canvas.drawBitmap(metalBitmap,
                (canvas.getWidth() / 2) - (metalBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (metalBitmap.getHeight() / 2),
                backgroundBitmapPaint);

        // the 4 inner fans animation
        if (!sharedPrefs.getBoolean("inAmbientMode", false) &&
                sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // All four fans share fanRotateDegree, and each animated branch calls
            // setRotateDegree(0) again. The angle therefore advances four steps per frame, and
            // each fan ends up at a different angle. Moving these calls changes the visible speed.
            setRotateDegree(0);
            canvas.save();
            // The fan pivots are fixed fractions of screenWidth and screenHeight, so the fans
            // follow the screen size rather than the canvas size.
            canvas.rotate(fanRotateDegree, screenWidth * 0.19692422f,
                    (screenHeight * 0.2644411f));
            canvas.drawBitmap(fanBitmap, screenWidth * 0.19692422f - (fanBitmap.getWidth() / 2),
                    screenHeight * 0.2644411f - (fanBitmap.getHeight() / 2), backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(fanRotateDegree, screenWidth * 0.19692422f,
                    (screenHeight * 0.2644411f));
            canvas.drawBitmap(fanBitmap, screenWidth * 0.19692422f - (fanBitmap.getWidth() / 2),
                    screenHeight * 0.2644411f - (fanBitmap.getHeight() / 2), backgroundBitmapPaint);
            canvas.restore();
        }
        if (!sharedPrefs.getBoolean("inAmbientMode", false) &&
                sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setRotateDegree(0);
            canvas.save();
            // The +75, -100 and +200 offsets keep the four fans from turning in visual lockstep.
            // The else branches draw the same fans at the last angle with no stepping, so they
            // freeze in place instead of vanishing.
            canvas.rotate(fanRotateDegree + 75, screenWidth * 0.803826f, screenHeight * 0.2644411f);
            canvas.drawBitmap(fanBitmap, screenWidth * 0.803826f - (fanBitmap.getWidth() / 2),
                    screenHeight * 0.2644411f - (fanBitmap.getHeight() / 2),
                    backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(fanRotateDegree + 75, screenWidth * 0.803826f, screenHeight * 0.2644411f);
            canvas.drawBitmap(fanBitmap, screenWidth * 0.803826f - (fanBitmap.getWidth() / 2),
                    screenHeight * 0.2644411f - (fanBitmap.getHeight() / 2),
                    backgroundBitmapPaint);
            canvas.restore();
        }
        if (!sharedPrefs.getBoolean("inAmbientMode", false) &&
                sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setRotateDegree(0);
            canvas.save();
            canvas.rotate(fanRotateDegree - 100, screenWidth * 0.19692422f,
                    (screenHeight * 0.73612154f));
            canvas.drawBitmap(fanBitmap, screenWidth * 0.19692422f - (fanBitmap.getWidth() / 2),
                    (screenHeight * 0.73612154f) - (fanBitmap.getHeight() / 2),
                    backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(fanRotateDegree - 100, screenWidth * 0.19692422f,
                    (screenHeight * 0.73612154f));
            canvas.drawBitmap(fanBitmap, screenWidth * 0.19692422f - (fanBitmap.getWidth() / 2),
                    (screenHeight * 0.73612154f) - (fanBitmap.getHeight() / 2),
                    backgroundBitmapPaint);
            canvas.restore();
        }
        if (!sharedPrefs.getBoolean("inAmbientMode", false) &&
                sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setRotateDegree(0);
            canvas.save();
            canvas.rotate(fanRotateDegree + 200, screenWidth * 0.803826f, screenHeight * 0.73612154f);
            canvas.drawBitmap(fanBitmap, screenWidth * 0.803826f - (fanBitmap.getWidth() / 2),
                    (screenHeight * 0.73612154f) - (fanBitmap.getHeight() / 2),
                    backgroundBitmapPaint);

            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(fanRotateDegree + 200, screenWidth * 0.803826f, screenHeight * 0.73612154f);
            canvas.drawBitmap(fanBitmap, screenWidth * 0.803826f - (fanBitmap.getWidth() / 2),
                    (screenHeight * 0.73612154f) - (fanBitmap.getHeight() / 2),
                    backgroundBitmapPaint);
            canvas.restore();
        }

        /* comps on background*/
        if (drawComps()) {
            drawDigital(canvas);
        }

        // Glow background and mesh
        if (sharedPrefs.getBoolean("isGlow1Switch", false)) {
            canvas.drawBitmap(glow1Bitmap,
                    (canvas.getWidth() / 2) - (glow1Bitmap.getWidth() / 2),
                    (canvas.getHeight() / 2) - (glow1Bitmap.getHeight() / 2),
                    colorGlow1TintBitmapPaint);
        }
        // Mesh top
        canvas.drawBitmap(topBitmap,
                (canvas.getWidth() / 2) - (topBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (topBitmap.getHeight() / 2),
                backgroundBitmapPaint);

        canvas.drawBitmap(ticksBottomBitmap,
                (canvas.getWidth() / 2) - (ticksBottomBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (ticksBottomBitmap.getHeight() / 2),
                colorHighlight1TintBitmapPaint);

        canvas.drawBitmap(ticksBitmap,
                (canvas.getWidth() / 2) - (ticksBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (ticksBitmap.getHeight() / 2),
                colorHighlight2TintBitmapPaint);

        drawNumbers(canvas);

    }

    /**
     * Icons are read from the app's private icons directory. The file name prefix is the part of
     * the preferences name before the underscore. An unknown id leaves file null, and the
     * resulting exception is caught, so null is returned. A missing file also gives null.
     */
    private Bitmap getIcon(int id) {
        Bitmap bitmap = null;
        File file = null;
        File iconsDir = new File(Environment.getDataDirectory()
                + "/data/" + context.getPackageName() + "/icons/");
        String prefs = "MeshGears_Prefs";
        String[] prefParser = prefs.split("_");

        switch (id) {
            case 0:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case 1:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case 2:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case 3:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case 4:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case 5:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_STEP_icon.png");
                break;
            default:
                break;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory
                    .decodeFile(file.getAbsolutePath(), options);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Scales the image uniformly so its larger side equals maxSize, keeping the aspect ratio. For
     * example, 200x100 with maxSize 50 becomes 50x25. On any failure the original bitmap is
     * returned.
     */
    public Bitmap scaleBitmap(Bitmap bm, float maxSize, boolean useFilter) {
        Bitmap resizedBitmap;
        try {
            float scaleFactor = Math.min(maxSize / bm.getWidth(),
                    maxSize / bm.getHeight());

            resizedBitmap = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth()
                            * scaleFactor), Math.round(bm.getHeight() * scaleFactor),
                    useFilter);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
            return bm;
        }

        return resizedBitmap;
    }

    /**
     * Returns a window of at most tickerSize characters starting at startCharacter. Text no longer
     * than tickerSize comes back whole. For "ABCDEFGH" with start 6 and size 4, the end index 10
     * is clamped to the length 8, giving "GH". A start past the end throws inside the try, and the
     * full source text is returned instead.
     */
    private String getTickerText(String sourceText, int startCharacter,
                                 int tickerSize) {
        String finalText = "";
        int sourceTextLength = sourceText.length();
        int lastCharacterIndex = startCharacter + tickerSize;
        if (sourceText.length() > tickerSize) {
            try {
                finalText = sourceText.substring(startCharacter,
                        lastCharacterIndex < sourceTextLength ? lastCharacterIndex
                                : sourceTextLength);

            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return sourceText;

            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return sourceText;

            } catch (Exception e) {
                e.printStackTrace();
                return sourceText;

            }
            return finalText;
        } else {
            return sourceText;
        }
    }


    /**
     * Advances the ticker start by one character per call, but only when tickerSpeed is 0. Any
     * other speed keeps the current position. On the last index it wraps to 0, so for a
     * 5-character text the sequence runs 0,1,2,3,4,0.
     */
    private int setStartCharacter(String sourceText, int currentCharacter,
                                  int tickerSpeed) {
        int textLength = sourceText.length();
        int nextCharacter;
        if (tickerSpeed == 0) {
            if (currentCharacter < (textLength - 1)) {
                nextCharacter = currentCharacter + 1;
            } else {
                nextCharacter = 0;
            }
        } else {
            nextCharacter = currentCharacter;
        }

        return nextCharacter;
    }
}
