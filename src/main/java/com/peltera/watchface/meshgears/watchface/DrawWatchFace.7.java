package com.peltera.watchface.meshgears.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.DateFormatter;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Paint backgroundPaint;
    private Paint backgroundBitmapPaint;

    private int backgroundRotateDegree = 0;


    private boolean isWidget = false;

    // ANALOG RELATED
    private Paint ambientColorTintPaint;
    private Paint clockHandBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint numbersBitmapPaint;

    private Bitmap backgroundBitmap;
    private Bitmap topBitmap;
    private Bitmap glow1Bitmap;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap metalBitmap;
    private Bitmap metalGlowBitmap;
    private Bitmap metalAmbientBitmap;
    private Bitmap emptyWatch;
    private Bitmap hourHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap secondHandColorBitmap;
    private Bitmap secondHandShadowBitmap;
    private Bitmap centerBitmap;
    private Bitmap maskBitmap;
    private Bitmap numbersBitmap;
    private Bitmap numbersColorBitmap;
    private Bitmap plateBitmap;
    private Bitmap plateAmbientBitmap;
    private Bitmap digitalPlateBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap dateAmbientPlateBitmap;
    private Bitmap gearBitmap;
    private Bitmap meshBitmap;
    private Bitmap fanBitmap;
    private Matrix handHourMatrix;
    private Matrix handMinuteMatrix;
    private Matrix handSecondMatrix;
    private Matrix handHourMatrixShadow;
    private Matrix handMinuteMatrixShadow;
    private Matrix handSecondMatrixShadow;

    private float secondShadowX;
    private float secondShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float hourShadowX;
    private float hourShadowY;

    private Bitmap weatherIconBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap stepCounterBitmap;
    private int tempInCelcius;
    private int tempInFahrenheit;
    private String currentTemp;
    private boolean drawClock;

    private Calendar analogCalendar;
    private Calendar digitalCalendar;

    private boolean stepsRequested = false;

    private SimpleDateFormat dayOfWeekFormat;

    private DateFormat dateFormat;

    private float mCenterX;
    private float mCenterY;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private Context context;
    private PelteraData pelteraData;
    private boolean isWatchfaceReady;
    private Handler mHandler;
    private Runnable refreshWatchRunnable;
    private int dateLines;
    private String dateString1;
    private String dateString2;
    private boolean isAbrev;
    private SparseArray<Float> compHeightArray;
    private boolean isLiveWallpaper;

    /**
     * Splits text on single spaces into at most three lines of about 9 characters each. Empty text
     * yields an empty list, otherwise exactly three entries, padded with "" once the words run
     * out. maxLines is not read.
     */
    private ArrayList<String> setLongText(int maxLines, String text) {

        ArrayList<String> strings = new ArrayList<>();
        ArrayList<String> temp = new ArrayList<>(Arrays.asList(text.split(" ")));
        int maxChars = 9;

        if (text.length() >= 1) {
            // Always three passes, so callers can index 0..2 without a size check whenever the
            // input was non-empty.
            for (int k = 0; k < 3; k++) {
                StringBuilder sb = new StringBuilder();
                ArrayList<Integer> indexesToRemove = new ArrayList<>();
                if (temp.size() >= 1) {
                    boolean addWord = true;
                    for (int i = 0; i < temp.size(); i++) {
                        // The first word of a line is taken whatever its length, so one long word
                        // becomes a line longer than maxChars rather than being split or dropped.
                        if (sb.length() == 0) {
                            sb.append(temp.get(i));
                            indexesToRemove.add(i);
                        } else {
                            // The length check leaves out the joining space: "abcd" plus "efgh"
                            // gives 4+4=8 <= 9, and the result "abcd efgh" is 9 characters.
                            // "abcde" plus "efgh" gives 9, so "abcde efgh" at 10 characters still
                            // passes.
                            if (sb.length() + temp.get(i).length() <= maxChars && addWord) {
                                sb.append(" ").append(temp.get(i));
                                indexesToRemove.add(i);
                            } else {
                                // Once a word is refused, no later word joins this line, even a
                                // short one, so word order is kept.
                                addWord = false;
                            }
                        }
                    }
                    if (indexesToRemove.size() >= 1) {
                        // Indices are removed from highest to lowest so earlier removals do not
                        // shift the positions of the ones still to go.
                        Collections.reverse(indexesToRemove);
                        for (Integer j : indexesToRemove) {
                            // The cast to int selects remove(int index). Passing the Integer would
                            // call remove(Object) and search for a matching string instead.
                            temp.remove((int) j);
                        }
                    }
                }
                if (sb.length() >= 1) {
                    strings.add(sb.toString());
                } else {
                    strings.add("");
                }

            }
        }
        return strings;
    }

    private boolean drawComps() {
        // Complications are hidden only in ambient mode with the draw-comps switch off. In every
        // other case they are drawn.
        return !(sharedPrefs.getBoolean("inAmbientMode", false) && !sharedPrefs.getBoolean("isDrawCompsSwitch", true));
    }

    private void drawDigital(Canvas canvas) {
        drawComplications(0, canvas);
        drawComplications(1, canvas);
        drawComplications(2, canvas);
        drawComplications(5, canvas);
    }

    private void drawAnalog(Canvas canvas, Time now) {
        long timeMs = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(timeMs);
        // Fractional seconds, e.g. 12 s 500 ms gives 12.5, which puts a smooth second hand at 75
        // degrees.
        float smoothSeconds = analogCalendar.get(Calendar.SECOND) + (analogCalendar.get(Calendar.MILLISECOND) / 1000.0f);
        float handSecond;
        if (!sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            // Each second is 6 degrees. The stepped hand only uses whole seconds, so it jumps once
            // per second.
            handSecond = analogCalendar.get(Calendar.SECOND) * 6.0f;
        } else {
            handSecond = smoothSeconds * 6.0f;
        }
        analogCalendar.get(Calendar.MINUTE);
        analogCalendar.get(Calendar.MINUTE);
        analogCalendar.get(Calendar.HOUR);
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hoursInt = analogCalendar.get(Calendar.HOUR);
            int minutesInt = analogCalendar.get(Calendar.MINUTE);
            analogCalendar.get(Calendar.SECOND);
            // Hour angle is 30 degrees per hour plus half a degree per minute, e.g. 3:30 gives 90
            // + 15 = 105. HOUR is 0..11, so noon and midnight give 0. The cast to int rounds odd
            // minutes down, e.g. 3:31 gives 105.5, then 105.
            int handHour = (int) ((hoursInt * 30) + (0.5f * minutesInt));
            // Minute hand moves in whole-minute steps of 6 degrees, with no seconds term.
            int handMinute = minutesInt * 6;
            // With screenMode 0, ambient mode and the always-ambient setting both draw the reduced
            // hands. Any other screenMode keeps the full hands.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == 0) {
                    analogAmbient(canvas, handHour, handMinute);
                } else {
                    analogNonAmbient(canvas, handHour, handMinute, handSecond);
                }
            } else if (!sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                analogNonAmbient(canvas, handHour, handMinute, handSecond);
            } else if (sharedPrefs.getInt("screenMode", 0) == 0) {
                analogAmbient(canvas, handHour, handMinute);
            } else {
                analogNonAmbient(canvas, handHour, handMinute, handSecond);
            }
        }
    }

    private void analogAmbient(Canvas canvas, int handHourInt, int handMinuteInt) {
        ambientColorTintPaint.setColor(getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, 0.4f * centerBitmap.getWidth(), ambientColorTintPaint);
        handHourMatrix.reset();
        // Each hand turns about its bottom-centre point. The translation then puts that pivot on
        // the face centre, so hand images must be drawn pointing up, with the pivot at the bottom
        // edge.
        handHourMatrix.setRotate(handHourInt, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 1);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);
        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(handMinuteInt, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 1);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
    }

    private void analogNonAmbient(Canvas canvas, int handHourInt, int handMinuteInt, float handSecondInt) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(handHourInt, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 1);
        handHourMatrix.setRotate(handHourInt, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1);
        // The shadow uses the same rotation as its hand, offset by a fixed x/y amount, so it
        // always falls in the same direction whatever the hand angle.
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() * 1 + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 1);
        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(handMinuteInt, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 1);
        handMinuteMatrix.setRotate(handMinuteInt, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1);
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() * 1 + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 1);
        // Shadows are drawn before the centre cap and the hands, so every hand paints over every
        // shadow.
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        // The second hand is skipped in ambient mode and in widgets. This check is repeated
        // further down, and both must stay the same, or handSecondMatrix gets used without being
        // reset for this frame.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(handSecondInt, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 1);
            handSecondMatrix.setRotate(handSecondInt, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 1);
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - secondHandBitmap.getHeight() * 1 + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 1);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
        }
        // The centre cap goes below the hands here, but no cap is drawn in the ambient path.
        canvas.drawBitmap(centerBitmap, mCenterX - centerBitmap.getWidth() / 2, mCenterY - centerBitmap.getHeight() / 2, backgroundPaint);
        // Each hand is drawn twice with one matrix: the base image, then a colour layer through
        // its own tint paint, so the two layers stay lined up.
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, backgroundBitmapPaint);
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, backgroundBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, backgroundBitmapPaint);
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }
    }

    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            // In ambient mode the numbers appear only if screenMode is not 0. Outside ambient mode
            // only the numbers switch decides.
            if (sharedPrefs.getInt("screenMode", 0) != 0 && sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
            }
        } else if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
            canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
        }
    }

    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }

            initFormats();

        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }

        // Set on both shown and hidden, so it becomes true after the first visibility change and
        // never goes back to false here.
        isWatchfaceReady = true;
    }

    public void registerReceiver() {

    }

    public void setNumbers() {
    }

    public void unregisterReceiver() {
    }

    /**
     * The formats share digitalCalendar, so they follow the digital time zone set in setTimeZones,
     * not the analog one.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);

        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("DrawWatchFace", "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("DrawWatchFace", "suspended GoogleAPI");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("DrawWatchFace", "connectionFailed GoogleAPI");
    }


    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    private void setBackgroundRotateDegree(int degrees) {
        // Turns counter-clockwise by subtracting. At -360 or lower it resets to 0, not to the
        // remainder, e.g. -350 with 20 more becomes 0, not -10.
        backgroundRotateDegree -= degrees;
        // Wrap around after a full turn
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "\u00b0";
        } else {
            currentTemp = tempInFahrenheit + "\u00b0";
        }
        // commit() writes to storage before it returns, on the calling thread.
        prefEditor.putString("temp", currentTemp).commit();
    }

    public void setDateStrings() {
        String[] dateStringArray = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev)
                .getDateStringArray();
        // A null entry keeps the previous string, so a partial result leaves the old date text
        // showing on that line.
        if (dateStringArray[0] != null) {
            dateString1 = dateStringArray[0];
        }
        if (dateStringArray[1] != null) {
            dateString2 = dateStringArray[1];
        }
    }

    public void setWeather() {
        // drawClock is false while the icon is swapped, since the old bitmap is recycled before
        // the new one exists.
        drawClock = false;
        // The stored temperature is in Fahrenheit. Celsius is derived from it, and both are read
        // from the same key.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        recycleBitmap(weatherIconBitmap);
        // The icon is scaled to 80% of the height stored for complication slot 5. That entry must
        // be set before this runs.
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),
                compHeightArray.get(5) * 0.8f, true);
        drawClock = true;
    }

    public void updateSeconds() {
        if (mHandler != null) {
            // The delay is read from preferences in milliseconds, with a default of 30.
            mHandler.sendEmptyMessageDelayed(0, sharedPrefs.getInt("updateTime", 30));
        }
    }

    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }

    public void setTimeZones() {
        // The string "default" stands for the system zone. Any other value is passed to
        // TimeZone.getTimeZone.
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }
        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void recycleAllBitmaps() {
        Log.d("DrawWatchFace", "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(backgroundAmbientBitmap);
        recycleBitmap(metalBitmap);
        recycleBitmap(metalGlowBitmap);
        recycleBitmap(metalAmbientBitmap);
        recycleBitmap(topBitmap);
        recycleBitmap(glow1Bitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(numbersColorBitmap);
        recycleBitmap(gearBitmap);
        recycleBitmap(meshBitmap);
        recycleBitmap(fanBitmap);
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(digitalAmbientPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(dateAmbientPlateBitmap);
        recycleBitmap(plateBitmap);
        recycleBitmap(plateAmbientBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandColorBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(maskBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    // Returns the smaller of the two values
    private int larger(int e1, int e2) {
        if (e1 > e2) {
            return e2;
        } else {
            return e1;
        }
    }

    // Advances the long text refresh counter, wrapping back to 0 after 4
    private int updateLongTextRefresh(int count) {
        // Counts 0,1,2,3,4, then back to 0, a cycle of five values.
        if (count <= 3) {
            return count + 1;
        }
        return 0;
    }

    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Setup runs off the main thread. Failures, including running out of memory, are only
            // logged, and onPostExecute still runs.
            try {

                setupEverything();
                scaleAllImages();
                setPaintTextSizes();

            } catch (OutOfMemoryError error) {
                Log.d("DrawWatchFace", "OutOfMemoryError");
                error.printStackTrace();
            } catch (Exception e) {
                Log.d("DrawWatchFace", "Exception");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Registers receivers and builds the date formats before the ready flag is written and
            // drawing starts.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget) {
                // Widgets get no handler or runnable.
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // Reschedules itself, so drawing repeats until endWatchRefresh removes the
                        // callback.
                        mHandler.postDelayed(this, (long) sharedPrefs.getInt("updateTime", 30));
                    }
                };
            }

            setTimeZones();
            onDraw();
            // refreshWatchRunnable is only created when this is not a widget. In a widget it is
            // null here unless it was set earlier.
            refreshWatchRunnable.run();
        }
    }
}
