package com.peltera.watchface.meshgears.watchface;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;

@SuppressWarnings("Duplicates")
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // Complication ids: 0 = digital, 1 = date, 2 = watch/phone, 5 = step/weather
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

    private Paint backgroundBitmapPaint;

    private Bitmap dateAmbientPlateBitmap;
    private Bitmap digitalAmbientPlateBitmap;

    private Bitmap datePlateBitmap;
    private Bitmap digitalPlateBitmap;

    private Bitmap plateBitmap;
    private Bitmap plateAmbientBitmap;

    private int screenWidth;
    private int screenHeight;
    private int screenSize;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;

    private Paint ambientColorTintPaint;
    private boolean isWidget;
    private boolean drawAmbient;

    /**
     * Shrinks the paint's text size one unit at a time until the text fits elementWidth. The paint
     * keeps the reduced size afterwards, and the final size is also returned.
     */
    private float resizePaintTextSize(String text, float elementWidth, Paint paint) {
        float textSize = paint.getTextSize();
        boolean isFitting = false;
        while (!isFitting) {
            if (paint.measureText(text) > elementWidth) {
                textSize -= 1;
                paint.setTextSize(textSize);
            } else {
                isFitting = true;
            }
        }
        return textSize;
    }

    private boolean isDateCompSwitch;
    private boolean isStepCompSwitch;
    private boolean isWatchCompSwitch;
    private boolean isDigitalCompSwitch;

    private boolean isDigitalSwitchTemp;
    private boolean isWatchSwitchTemp;
    private boolean isDateSwitchTemp;
    private boolean isStepSwitchTemp;
    private boolean isPhoneSwitchTemp;
    private boolean isWeatherSwitchTemp;

    private SparseArray<Float> tempAnimateArray;

    private boolean isAnimatingPlates;

    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;

    private SparseArray<Boolean> isAnimatingArray;
    private SparseArray<Boolean> isArrivingArray;
    private SparseArray<Boolean> isCompActiveArray;

    private void startAnimation(int compId, boolean isComeOn) {
        Log.d("DrawWatchFace", "startAnimation: " + isComeOn);
        isAnimatingPlates = true;
        isAnimatingArray.put(compId, true);

        // Sliding only happens when "isAnimated" is on, this is not a widget, and
        // "isAlwaysAmbient" is off. Otherwise every plate snaps straight to its resting center
        // through resetCompCenters().
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (isComeOn) {
                // Remember the resting position and move the plate off screen
                switch (compId) {
                    case 0:
                        // The resting center is a fixed fraction of the screen size. On a 400 px
                        // tall screen the digital plate rests at about 104 px and the date plate
                        // (line 94) at about 295 px.
                        tempAnimateArray.put(0, screenHeight * 0.2603151f);
                        // The plate sits 0.276 of its own height above y = 0, the same offset that
                        // animateComp and endAnimation treat as the fully-hidden limit.
                        compYCenterArray.put(compId, 0 - digitalPlateBitmap.getHeight() * 0.27628866f);
                        break;
                    case 1:
                        tempAnimateArray.put(1, screenHeight * 0.73668414f);
                        compYCenterArray.put(compId, screenHeight + datePlateBitmap.getHeight() * 0.27628866f);
                        break;
                    case 2:
                        tempAnimateArray.put(2, screenWidth * 0.2708177f);
                        compXCenterArray.put(2, 0 - plateBitmap.getWidth() * 0.5f);
                        break;
                    case 5:
                        tempAnimateArray.put(5, screenWidth * 0.72768193f);
                        compXCenterArray.put(5, screenWidth + plateBitmap.getWidth() * 0.5f);
                        break;
                }
            } else {
                switch (compId) {
                    case 0:
                        compYCenterArray.put(0, screenHeight * 0.2603151f);
                        break;
                    case 1:
                        compYCenterArray.put(1, screenHeight * 0.73668414f);
                        break;
                    case 2:
                        compXCenterArray.put(3, screenWidth * 0.2708177f);
                        break;
                    case 5:
                        compXCenterArray.put(5, screenWidth * 0.72768193f);
                        break;
                }
            }
        } else {
            resetCompCenters();
        }
    }

    private void endAnimation(int compId, boolean isComeOn) {
        Log.d("DrawWatchFace", "endAnimation: " + "");
        // Uses the same animation gate as startAnimation, so one animation is always finished
        // under one rule.
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // An arriving plate snaps exactly to its stored resting center. This removes the
            // remainder left over when the per-frame step does not divide the distance evenly.
            if (isComeOn) {
                switch (compId) {
                    case 0:
                        compYCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                    case 1:
                        compYCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                    case 2:
                        compXCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                    case 5:
                        compXCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                }
            } else {
                switch (compId) {
                    // A leaving plate is parked at the off-screen limit. Its switch and
                    // third-party flags are then cleared with commit(), which writes
                    // synchronously, so the preference is off before the next frame's checks read
                    // it.
                    case 0:
                        compYCenterArray.put(compId, 0 - digitalPlateBitmap.getHeight() * 0.27628866f);
                        prefEditor.putBoolean("isDigitalSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDigital", false).commit();
                        break;
                    case 1:
                        compYCenterArray.put(compId, screenHeight + datePlateBitmap.getHeight() * 0.27628866f);
                        prefEditor.putBoolean("isDateSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDate", false).commit();
                        break;
                    case 2:
                        compXCenterArray.put(2, 0 - plateBitmap.getWidth() * 0.5f);
                        prefEditor.putBoolean("isWatchSwitch", false).commit();
                        prefEditor.putBoolean("isPhoneSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompWatch", false).commit();
                        break;
                    case 5:
                        compXCenterArray.put(5, screenWidth + plateBitmap.getWidth() * 0.5f);
                        prefEditor.putBoolean("isWeatherSwitch", false).commit();
                        prefEditor.putBoolean("isStepSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompStep", false).commit();
                        break;
                }
            }
        } else {
            // Without animation, the cached switch values are written back unchanged instead of
            // being cleared.
            prefEditor.putBoolean("isDigitalSwitch", isDigitalSwitchTemp).commit();
            prefEditor.putBoolean("isDateSwitch", isDateSwitchTemp).commit();
            prefEditor.putBoolean("isWatchSwitch", isWatchSwitchTemp).commit();
            prefEditor.putBoolean("isPhoneSwitch", isPhoneSwitchTemp).commit();
            prefEditor.putBoolean("isWeatherSwitch", isWeatherSwitchTemp).commit();
            prefEditor.putBoolean("isStepSwitch", isStepSwitchTemp).commit();
        }
        // These three updates must run last in every path. Clearing the animating flag lets
        // updateAnimations check ids 2 and 5 again. isCompActive is recomputed only after the
        // preferences above have been written.
        isAnimatingArray.put(compId, false);
        isArrivingArray.put(compId, !isComeOn);
        isCompActiveArray.put(compId, isCompActive(compId));
    }

    private boolean isAnimatingPlate() {
        for (int compId : COMPLICATION_IDS) {
            // Every id in COMPLICATION_IDS needs an entry in isAnimatingArray. SparseArray.get
            // returns null for a missing key, and unboxing that null throws.
            if (isAnimatingArray.get(compId)) return true;
        }
        return false;
    }

    private void animateComp(int compId, boolean isComeOn) {
        // Pixels moved per frame
        int animationTime = screenSize > 300 ? 7 : 3;
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (isComeOn) {
                switch (compId) {
                    case 0:
                        // The next step is taken only if it stays short of the target. The last
                        // partial step is left to endAnimation, so the plate never overshoots.
                        if (compYCenterArray.get(compId) + animationTime < tempAnimateArray.get(compId)) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case 1:
                        if (compYCenterArray.get(compId) - animationTime > tempAnimateArray.get(compId)) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case 2:
                        if (compXCenterArray.get(compId) + animationTime < tempAnimateArray.get(compId)) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case 5:
                        if (compXCenterArray.get(compId) - animationTime > tempAnimateArray.get(compId)) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                }
            } else {
                switch (compId) {
                    case 0:
                        // The leaving limits here must match the parking positions in
                        // startAnimation and endAnimation, or the plate stops short or jumps.
                        if (compYCenterArray.get(compId) - animationTime > 0 - digitalPlateBitmap.getHeight() * 0.27628866f) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case 1:
                        if (compYCenterArray.get(compId) + animationTime < screenHeight + datePlateBitmap.getHeight() * 0.27628866f) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case 2:
                        if (compXCenterArray.get(compId) - animationTime > 0 - plateBitmap.getWidth() * 0.5f) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case 5:
                        if (compXCenterArray.get(compId) + animationTime < screenWidth + plateBitmap.getWidth() * 0.5f) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                }
            }
        } else {
            // With animation disabled, a request finishes on the same frame.
            endAnimation(compId, isComeOn);
        }
    }

    public void updateAnimations(int compId) {
        Log.d("DrawWatchFace", "updateAnimations: ");
        // The catch blocks absorb failures such as unboxing a missing SparseArray entry, so one
        // bad frame does not stop the watch face.
        try {
            switch (compId) {
                case 0:
                    animationCheck(0, isDigitalSwitchTemp);
                    break;
                case 1:
                    animationCheck(1, isDateSwitchTemp);
                    break;
                case 2:
                    // Ids 2 and 5 each share one plate between two switches. While the plate is
                    // moving, neither switch is checked, so the second check cannot restart an
                    // animation the first one began.
                    if (!isAnimatingArray.get(2)) {
                        animationCheck(2, isWatchSwitchTemp);
                        // Both switches are checked in turn. Because animationCheck only starts on
                        // a state change, at most one of the two calls starts anything.
                        animationCheck(2, isPhoneSwitchTemp);
                    }
                    break;
                case 5:
                    if (!isAnimatingArray.get(5)) {
                        animationCheck(5, isStepSwitchTemp);
                        animationCheck(5, isWeatherSwitchTemp);
                    }
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void animationCheck(int compId, boolean isComeOn) {
        Log.d("DrawWatchFace", "animationCheck: ");
        // An animation starts only on a transition. Arriving requires the plate to be inactive
        // with at least one of its switches on. Leaving requires it to be active with all of its
        // switches off. Repeated calls with an unchanged state do nothing.
        switch (compId) {
            case 0:
                if (isComeOn) {
                    if (!isCompActiveArray
                            .get(compId) && (isDigitalSwitchTemp || isDigitalCompSwitch)) {
                        startAnimation(compId, isComeOn);
                    }
                } else {
                    if (isCompActiveArray
                            .get(compId) && !isDigitalSwitchTemp && !isDigitalCompSwitch) {
                        startAnimation(compId, isComeOn);
                    }
                }
                break;
            case 1:
                if (isComeOn) {
                    if (!isCompActiveArray
                            .get(compId) && (isDateSwitchTemp || isDateCompSwitch)) {
                        startAnimation(compId, isComeOn);
                    }
                } else {
                    if (isCompActiveArray
                            .get(compId) && !isDateSwitchTemp && !isDateCompSwitch) {
                        startAnimation(compId, isComeOn);
                    }
                }
                break;
            case 2:
                if (isComeOn) {
                    if (!isCompActiveArray
                            .get(compId) && (isWatchSwitchTemp || isPhoneSwitchTemp || isWatchCompSwitch)) {
                        startAnimation(compId, isComeOn);
                    }
                } else {
                    if (isCompActiveArray
                            .get(compId) && !isWatchSwitchTemp && !isPhoneSwitchTemp && !isWatchCompSwitch) {
                        startAnimation(compId, isComeOn);
                    }
                }
                break;
            case 5:
                if (isComeOn) {
                    if (!isCompActiveArray
                            .get(compId) && (isWeatherSwitchTemp || isStepSwitchTemp || isStepCompSwitch)) {
                        startAnimation(compId, isComeOn);
                    }
                } else {
                    if (isCompActiveArray
                            .get(compId) && !isWeatherSwitchTemp && !isStepSwitchTemp && !isStepCompSwitch) {
                        startAnimation(compId, isComeOn);
                    }
                }
        }
    }

    private void drawCompBackground(Canvas canvas, int compId) {
        switch (compId) {
            case 0:
                if (drawAmbient) {
                    // The digital plate's top is drawn 0.715 of its height above the stored
                    // center. With a 200 px tall plate, the top lands 143 px above the center.
                    canvas.drawBitmap(digitalAmbientPlateBitmap,
                            canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(compId) - digitalAmbientPlateBitmap.getHeight() * 0.71546394f,
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(digitalPlateBitmap,
                            canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(compId) - digitalPlateBitmap.getHeight() * 0.71546394f,
                            backgroundBitmapPaint);
                }
                break;
            case 1:
                if (drawAmbient) {
                    // The date plate uses a 0.276 offset, the same factor used for its off-screen
                    // limit.
                    canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(compId) - dateAmbientPlateBitmap.getHeight() * 0.27628866f,
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2,
                            compYCenterArray.get(compId) - datePlateBitmap.getHeight() * 0.27628866f,
                            backgroundBitmapPaint);
                }
                break;
            case 2:
                if (drawAmbient) {
                    // The side plate is shifted left by about 6% of the screen width from its
                    // center, which is about 24 px on a 400 px screen.
                    canvas.drawBitmap(plateAmbientBitmap,
                            compXCenterArray.get(compId) - plateAmbientBitmap.getWidth() / 2 - screenWidth * 0.05963991f,
                            compYCenterArray.get(compId) - plateAmbientBitmap.getHeight() / 2,
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(plateBitmap,
                            compXCenterArray.get(compId) - plateBitmap.getWidth() / 2 - screenWidth * 0.05963991f,
                            compYCenterArray.get(compId) - plateBitmap.getHeight() / 2,
                            backgroundBitmapPaint);
                }
                break;
            case 5:
                // Same plate as the watch complication, mirrored around its center
                canvas.save();
                canvas.rotate(180, compXCenterArray.get(compId), compYCenterArray.get(compId));
                if (drawAmbient) {
                    canvas.drawBitmap(plateAmbientBitmap,
                            compXCenterArray.get(compId) - plateAmbientBitmap.getWidth() / 2 - screenWidth * 0.05963991f,
                            compYCenterArray.get(compId) - plateAmbientBitmap.getHeight() / 2,
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(plateBitmap,
                            compXCenterArray.get(compId) - plateBitmap.getWidth() / 2 - screenWidth * 0.05963991f,
                            compYCenterArray.get(compId) - plateBitmap.getHeight() / 2,
                            backgroundBitmapPaint);
                }
                canvas.restore();
                break;
        }
    }
}
