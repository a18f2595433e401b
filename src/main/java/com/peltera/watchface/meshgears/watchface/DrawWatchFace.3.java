package com.peltera.watchface.meshgears.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

import com.peltera.watchface.meshgears.R;
import com.google.android.gms.common.api.GoogleApiClient;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private boolean isRound;
    private boolean isWidget;
    private int screenSize;
    private Context context;

    private float secondShadowX, secondShadowY, minuteShadowX, minuteShadowY, hourShadowX, hourShadowY, mCenterX, mCenterY, scale;
    private int screenWidth, screenHeight;

    private Bitmap backgroundAmbientBitmap, plateBitmap, plateAmbientBitmap, hourHandBitmap, hourHandAmbientBitmap, minuteHandBitmap, minuteHandAmbientBitmap, secondHandBitmap, centerBitmap, maskBitmap, watchIconBitmap, phoneIconBitmap, stepCounterBitmap, topBitmap, ticksBitmap, ticksBottomBitmap, glow1Bitmap, backgroundBitmap, metalBitmap, metalAmbientBitmap, gearBitmap, fanBitmap, digitalPlateBitmap, datePlateBitmap, digitalAmbientPlateBitmap, dateAmbientPlateBitmap, meshBitmap, numbersBitmap, numbersColorBitmap, metalGlowBitmap;
    private Bitmap secondHandShadowBitmap, minuteHandShadowBitmap, hourHandShadowBitmap, canvasMaskBitmap, secondHandColorBitmap, minuteHandColorBitmap, hourHandColorBitmap, palletBitmap, emptyWatch;

    private Paint digitalHourPaint, digitalColonPaint, digitalMinutePaint, digitalAmPmPaint, digitalSecondsPaint, datePaint, weatherTextPaint, watchBatteryTextPaint, phoneBatteryTextPaint, complicationTextPaint, complicationLongTextPaint, stepTextPaint, backgroundBitmapPaint, weatherBitmapPaint, watchBitmapPaint, phoneBitmapPaint;
    private String digital_mAmString, digital_mPmString, tempDate1, tempDate2, tempSteps;

    private boolean drawClock;
    private SharedPreferences sharedPrefs;

    private SparseArray<Float> compXCenterArray, compYCenterArray, compWidthArray, compHeightArray, tempAnimateArray;
    private SparseArray<Boolean> isAnimatingArray, isArrivingArray, isCompActiveArray;


    public void setAmbientScreenColors() {
        // The ambient colour branch is chosen either while the face is in ambient mode or when it
        // is always ambient. Screen mode 0 tints every text paint and icon with the picked ambient
        // colour. Mode 2 uses the grey theme, and any other mode uses the colour theme.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                // Options 15, 11 and 9 take the same ambient colour as the paints.
                setupOptions(15, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(11, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(9, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == 2) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(15, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(11, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(9, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == 2) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else {
            resetHandsFilter();
            setThemeOptionsColor();
        }
    }

    private Paint createTextPaint(int color) {
        return createTextPaint(color, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int color, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    public void setPaintTextSizes() {
        context.getResources();
        // Text sizes depend only on screenWidth, so this must run after scaleAllImages has set it.
        isRound = true;
        {
            resetTextPaint(datePaint, 66, 15);
            resetTextPaint(digitalHourPaint, 110, 23);
            resetTextPaint(digitalMinutePaint, 60, 23);
            resetTextPaint(digitalAmPmPaint, 49, 12);
            resetTextPaint(digitalSecondsPaint, 53, 13);
            resetTextPaint(digitalColonPaint, 74, 27);
            resetTextPaint(watchBatteryTextPaint, 82, 20);
            resetTextPaint(phoneBatteryTextPaint, 82, 20);
            resetTextPaint(weatherTextPaint, 82, 20);
            resetTextPaint(stepTextPaint, 75, 18);
        }
    }

    synchronized private void resetTextPaint(Paint paint, int screenSize, int textSize) {
        // The design is based on a 300 px wide screen, so text grows in proportion to screenWidth.
        // For example, a size of 23 on a 400 px screen gives about 30.7 px. The screenSize
        // parameter is not used.
        paint.setTextSize(textSize * (screenWidth / 300f));
    }

    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        // SRC_ATOP replaces the colour of opaque icon pixels but keeps their alpha, so the icons
        // take the colour without losing their shape. stepTextPaint gets the colour and also this
        // filter.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint.setColorFilter(colorFilter);
    }

    /**
     * Pads to two digits. For example, 7 becomes "07", and 12 stays "12".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    private String getAmPmString(int amPm) {
        // 0 means AM, and any other value means PM.
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    /**
     * The IDs match COMPLICATION_IDS. Any other ID counts as inactive. The switch defaults decide
     * what a fresh install shows: digital and date are on, the rest are off.
     */
    private boolean isCompActive(int compID) {
        switch (compID) {
            case 0:
                return sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
            case 1:
                return sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDate", false);
            case 2:
                return sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
            case 5:
                return sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompStep", false);
        }
        return false;
    }

    public void scaleAllImages() {
        // drawClock stays false while the arrays and bitmaps are rebuilt. It turns true only at
        // the end, so a draw never sees a half-built state.
        drawClock = false;
        // The face is treated as square, with both sides equal to screenSize, and every position
        // below is a fraction of that side. For example, on a 400 px screen, complication 2 is
        // centred at x ≈ 102.8 and complication 0 at y ≈ 104.1.
        screenWidth = screenHeight = screenSize;
        mCenterX = mCenterY = screenSize / 2.0f;
        compXCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        tempAnimateArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        isAnimatingArray = new SparseArray<Boolean>(COMPLICATION_IDS.length);
        isArrivingArray = new SparseArray<Boolean>(COMPLICATION_IDS.length);
        isCompActiveArray = new SparseArray<Boolean>(COMPLICATION_IDS.length);

        // Every complication starts at rest and marked as arriving. Each one is active if its own
        // switch or its third-party switch is on in the preferences.
        for (int i : COMPLICATION_IDS) {
            isAnimatingArray.put(i, false);
        }
        for (int i : COMPLICATION_IDS) {
            isArrivingArray.put(i, true);
        }
        for (int i : COMPLICATION_IDS) {
            isCompActiveArray.put(i, isCompActive(i));
        }

        compXCenterArray.put(0, screenWidth * 0.5f);
        compXCenterArray.put(1, screenWidth * 0.5f);
        compXCenterArray.put(2, screenWidth * 0.25692424f);
        compXCenterArray.put(5, screenWidth * 0.7430758f);
        compYCenterArray.put(0, screenHeight * 0.2603151f);
        compYCenterArray.put(1, screenHeight * 0.73668414f);
        compYCenterArray.put(2, screenHeight * 0.5f);
        compYCenterArray.put(5, screenHeight * 0.5f);
        compWidthArray.put(0, screenWidth * 0.19954988f);
        compWidthArray.put(1, screenWidth * 0.19954988f);
        compWidthArray.put(2, screenWidth * 0.18454614f);
        compWidthArray.put(5, screenWidth * 0.18454614f);
        compHeightArray.put(0, screenHeight * 0.0660165f);
        compHeightArray.put(1, screenHeight * 0.0660165f);
        compHeightArray.put(2, screenHeight * 0.087771945f);
        compHeightArray.put(5, screenHeight * 0.087771945f);

        // setImageScale must run first because it fills in scale. Every scaleImage call below and
        // the shadow offsets all multiply by it.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        setThemeOptionsColor();
        setAmbientScreenColors();
        setNumbers();

        {
            backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);
            topBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_top), screenWidth, false);
            ticksBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks), screenWidth, false);
            ticksBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks_bottom), screenWidth, false);
            numbersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
            numbersColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers_color), screenWidth, false);
            glow1Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_glow1), screenWidth, false);
            backgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background), screenWidth, false);
            metalBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_metal), screenWidth, false);
            metalGlowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_metal_glow), screenWidth, false);
            metalAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_metal_ambient), screenWidth, false);
            gearBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_gear), screenWidth, false);
            meshBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_mesh), screenWidth, false);
            fanBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_fan), screenWidth, false);
            digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital), screenWidth, false);
            digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital_ambient), screenWidth, false);
            datePlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date), screenWidth, false);
            dateAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date_ambient), screenWidth, false);
            plateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_plate), screenWidth, false);
            plateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_plate_ambient), screenWidth, false);
            hourHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour), screenWidth, false);
            hourHandColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_color), screenWidth, false);
            hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
            hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
            minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute), screenWidth, false);
            minuteHandColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_color), screenWidth, false);
            minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
            minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
            secondHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second), screenWidth, false);
            secondHandColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second_color), screenWidth, false);
            secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);
            centerBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_center), screenWidth, false);
        }
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }
        // Icon sizes follow the complication heights rather than the screen width. For example, on
        // a 400 px screen, complication 2's height is about 35.1 px, so the watch and phone icons
        // are about 24.6 px.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(2) * 0.7f, true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(2) * 0.7f, true);
        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(5) * 0.8f, true);
        maskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        // Shadow offsets are in design pixels scaled to the screen. The second hand's shadow is
        // set further away than the hour and minute hands' shadows.
        hourShadowX = 6f * scale;
        hourShadowY = 9f * scale;
        minuteShadowX = 6f * scale;
        minuteShadowY = 9f * scale;
        secondShadowX = 8f * scale;
        secondShadowY = 12f * scale;

        // Animated complications start outside the visible area
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // The digital and date plates start one 0.276 plate-height beyond the top and bottom
            // edges. The side plates start half a plate-width beyond the left and right edges.
            // These plate sizes are read from bitmaps already scaled above, so this step has to
            // come after them.
            compYCenterArray.put(0, 0f - digitalPlateBitmap.getHeight() * 0.27628866f);
            compYCenterArray.put(1, screenHeight + datePlateBitmap.getHeight() * 0.27628866f);
            compXCenterArray.put(2, 0f - plateBitmap.getWidth() * 0.5f);
            compXCenterArray.put(5, screenWidth + plateBitmap.getWidth() * 0.5f);
        }
        drawClock = true;
    }

    private void resetCompCenters() {
        // These x resting centres for 2 and 5 differ from the ones set in scaleAllImages, which
        // are 0.2569 and 0.7431. tempAnimateArray receives the same targets as the centres.
        compXCenterArray.put(2, screenWidth * 0.2708177f);
        compXCenterArray.put(5, screenWidth * 0.72768193f);
        compYCenterArray.put(0, screenHeight * 0.2603151f);
        compYCenterArray.put(1, screenHeight * 0.73668414f);
        tempAnimateArray.put(2, screenWidth * 0.2708177f);
        tempAnimateArray.put(5, screenWidth * 0.72768193f);
        tempAnimateArray.put(0, screenHeight * 0.2603151f);
        tempAnimateArray.put(1, screenHeight * 0.73668414f);
    }


    private void setImageScale(Resources resources, int resImagePath) {
        Log.d("DrawWatchFace", "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, resImagePath);
        // Every bitmap is scaled by this factor, so it must be set before any scaleImage call. The
        // mask's pixel width counts as the design width; a 1600 px mask on a 400 px screen gives
        // 0.25. A mask of width 0 would divide by zero here.
        scale = ((float) screenWidth) / ((float) backgroundBitmap.getWidth());
        Log.d("DrawWatchFace", "screenWidth:" + screenWidth);
        Log.d("DrawWatchFace", "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d("DrawWatchFace", "Image Scale:" + scale);
        // The decoded mask is only needed for its width. It is recycled here, and backgroundBitmap
        // is decoded again later in scaleAllImages.
        recycleBitmap(backgroundBitmap);
    }

    private Bitmap scaleImage(Bitmap bitmap, int scaleWidth, boolean isSmaller) {
        Bitmap returnBitmap = bitmap;
        if (isSmaller) {
            // With isSmaller set, a bitmap is resized only when it is more than one pixel wider
            // than scaleWidth. Without it, the bitmap is always resized by scale. In both cases
            // scaleWidth itself is never used as the target size.
            if (bitmap.getWidth() > scaleWidth + 1) {
                returnBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            }
        } else {
            // The new size is truncated to whole pixels. For example, a 1600 px bitmap at scale
            // 0.25 becomes 400 px. A factor small enough to give 0 px would make
            // createScaledBitmap throw.
            returnBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        }
        return returnBitmap;
    }

    /**
     * Recycles everything, then rebuilds the widget image with the widget flag set only for that
     * build. The cached date and step strings are cleared so that the next draw will not treat
     * them as unchanged.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempDate1 = "";
        tempDate2 = "";
        tempSteps = "";
    }

    public void setLiveWallpaper(Canvas canvas, float leftX) {
        float centerY;
        if (canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    // Any wallpaperSize other than 0 centres the watch horizontally and ignores
                    // the given leftX.
                    leftX = canvas.getWidth() / 2;
                }

                // Placement 2 puts the watch near the top, 3 at about two-thirds down, and every
                // other value near the bottom, 14% above the bottom edge. All three positions are
                // offset by half the empty watch's height.
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    centerY = canvas.getHeight() * 0.025f + 0 + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    centerY = canvas.getHeight() * 0.66f - emptyWatch.getHeight() / 2;
                } else {
                    centerY = canvas.getHeight() - canvas.getHeight() * 0.14f - emptyWatch.getHeight() / 2;
                }

                // The pallet is drawn first, so the watch image sits on top of it. Both are
                // centred on the same point.
                canvas.drawBitmap(palletBitmap, leftX - palletBitmap.getWidth() / 2, centerY - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, leftX - emptyWatch.getWidth() / 2, centerY - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
