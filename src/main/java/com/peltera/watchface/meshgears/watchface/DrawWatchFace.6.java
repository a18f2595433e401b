package com.peltera.watchface.meshgears.watchface;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Renders the watch face's complication slots onto a Canvas. Layout comes from per-slot size and
 * centre arrays keyed by complication id, and content comes from SharedPreferences. It also
 * receives the GoogleApiClient connection callbacks.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    // Shared Preferences
    private SharedPreferences sharedPrefs;

    // Screen
    private int screenWidth;

    // Strings
    private String dateString1, dateString2;
    /**
     * The date strings that datePaint was last sized for. Comparing against them lets the date
     * slot skip re-measuring text on frames where the date has not changed.
     */
    private String tempDate1, tempDate2;

    // Date
    private Date date;

    // Digital clock
    private Paint digitalHourPaint, digitalSecondsPaint, digitalAmPmPaint;
    /**
     * shortcutBWPaint is used for small images in ambient mode and shortcutPaint otherwise, so the
     * image's look can differ between modes.
     */
    private Paint shortcutPaint, shortcutBWPaint;
    private Paint    datePaint;
    /**
     * Reused on every frame instead of creating a new Calendar each draw. Its time is set from the
     * current clock just before the fields are read.
     */
    private Calendar digitalCalendar;

    // Complications
    private SparseArray<Float> compWidthArray;
    /**
     * Like compWidthArray, keyed by complication id (0, 1, 2 or 5). get returns null for an id
     * with no entry, and unboxing that null into a float throws, so every drawn id needs an entry
     * in all four arrays.
     */
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    /**
     * complicationTextPaint is shared by short-text and ranged layouts and
     * complicationLongTextPaint by long-text layouts. Each drawing path resets its paint before
     * resizing, because the text size carries over between calls.
     */
    private Paint complicationTextPaint, complicationLongTextPaint;
    /**
     * compRangedValue1Paint draws the full-length track arc and compRangedValue2Paint draws the
     * value arc on top of it.
     */
    private Paint compRangedValue1Paint, compRangedValue2Paint;
    private Bitmap phoneIconBitmap, watchIconBitmap, stepCounterBitmap, weatherIconBitmap;
    private Paint phoneBatteryTextPaint, watchBatteryTextPaint, stepTextPaint, weatherTextPaint;
    /**
     * Refreshed from the "stepsTotal" preference each time a built-in steps layout is drawn.
     */
    private int     stepsTotal;
    /**
     * The formatted step string that stepTextPaint was last sized for. The paint is only reset and
     * resized when the formatted string changes.
     */
    private String  tempSteps;
    /**
     * Drawn as given by the built-in weather layouts. It must not be null when weather is switched
     * on, because it is both drawn and measured.
     */
    private String  currentTemp;
    /**
     * In widget mode the seconds line of the digital clock is never drawn.
     */
    private boolean isWidget;

    // Draw section
    private boolean drawAmbient;
    /**
     * weatherBitmapPaint is not limited to weather: it also draws every third-party icon and the
     * step counter icon.
     */
    private Paint phoneBitmapPaint, watchBitmapPaint, weatherBitmapPaint;

    /**
     * *********************************************
     * ************* Complications *****************
     * *********************************************
     */

    private void drawComplications(int complicationId, Canvas canvas) {
        // Layout for this slot: width, height and centre point, all in canvas pixels. The text and
        // icon offsets below are fractions of these values, of the paint's text size, or of the
        // canvas height.
        float compWidth   = compWidthArray.get(complicationId);
        float compHeight  = compHeightArray.get(complicationId);
        float compXCenter = compXCenterArray.get(complicationId);
        float compYCenter = compYCenterArray.get(complicationId);
        String complicationData;
        String complicationText       = "";
        String complicationTitle      = "";
        boolean hasIcon           = false;
        boolean isLongText        = false;
        float complicationRange      = -1;
        float complicationMinValue   = -1;
        float complicationMaxValue   = -1;
        Bitmap complicationIconBitmap = null;
        String[] values;

        // Dispatches on slot id: 0 is the digital clock slot, 1 the date slot, 2 the battery slot
        // and 5 the steps/weather slot. Any other id draws nothing. Every slot first checks its
        // "isThirdPartyComp..." preference and either draws the built-in content or parses a
        // third-party data string.
        if (complicationId == 0) {
            // Built-in digital clock unless a third-party complication has been chosen for this
            // slot. The switch defaults to on, so the clock shows when the preference was never
            // written.
            if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                    drawCompBackground(canvas, complicationId);

                    // Digital clock
                    String minute, hour, second = "", amPm = "";
                    // One timestamp feeds both the Calendar and the Date. This keeps hour, minute,
                    // second and the Date object on the same instant within a frame.
                    long now = System.currentTimeMillis();
                    digitalCalendar.setTimeInMillis(now);
                    date.setTime(now);

                    // Seconds
                    second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                    // Minutes
                    minute = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                    // Hours
                    if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        // The 24-hour format is zero-padded, for example 09:05. The 12-hour branch
                        // below is not padded, giving 9:05.
                        hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                    } else {
                        int hour_int = digitalCalendar.get(Calendar.HOUR);
                        // Calendar.HOUR reports noon and midnight as 0. The 12-hour clock shows
                        // these as 12, so 00:30 displays as 12:30 with an AM marker.
                        if (hour_int == 0) {
                            hour_int = 12;
                        }
                        hour = String.valueOf(hour_int);
                    }

                    // AM/PM
                    if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        // Only computed in 12-hour mode. In 24-hour mode amPm stays empty and the
                        // AM/PM line below is skipped.
                        amPm = getAmPmString(digitalCalendar.get(Calendar.AM_PM));
                    }

                    // Text is positioned by its baseline. Adding 0.35 of the text size moves the
                    // baseline down so the hour:minute line sits roughly centred on compYCenter.
                    // The seconds line goes above it (minus 0.8 of its size) and AM/PM below it
                    // (plus 1.7 of its size).
                    canvas.drawText(hour + ":" + minute, compXCenter,
                                    compYCenter + digitalHourPaint.getTextSize() * 0.35f,
                                    digitalHourPaint);

                    // Seconds are hidden in ambient mode, which the "inAmbientMode" preference
                    // reports. Widget mode hides them too.
                    if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
                        if (!isWidget) {
                            canvas.drawText(second, compXCenter,
                                            compYCenter - digitalSecondsPaint.getTextSize() * 0.8f,
                                            digitalSecondsPaint);
                        }
                    }
                    if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        canvas.drawText(amPm, compXCenter,
                                        compYCenter + digitalAmPmPaint.getTextSize() * 1.7f,
                                        digitalAmPmPaint);
                    }
                }
            } else {
                // Get third party complication
                complicationData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                // Parse the data string
                values = complicationData.split("_");
                // The third-party data is seven '_'-separated fields: 0 hasIcon, 1 title, 2 text,
                // 3 current value, 4 minimum, 5 maximum, 6 isLongText. With fewer than seven
                // fields the defaults remain (empty title, value -1), so none of the content
                // branches below draws anything. A non-numeric field 3, 4 or 5 makes
                // Float.parseFloat throw a NumberFormatException. Any '_' inside the title or text
                // splits that field, which shifts every later field.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // A minimum of -1 means no minimum was given. Otherwise the maximum becomes
                    // the span from the minimum, so the arc scale starts at zero. For example,
                    // minimum -20 and maximum 80 give a span of 100, and minimum 10 and maximum 60
                    // give a span of 50. Both branches come to maximum minus minimum.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        // Adding its own magnitude sets a negative value to 0. For example, -5
                        // plus 5 gives 0. A value at or above zero is left unchanged.
                        if (complicationRange < 0) {
                            complicationRange += complicationRange * -1;
                        }
                    }
                }

                // Get the complication icon bitmap
                if (hasIcon) {
                    // getIcon is only consulted when the data says an icon exists. Otherwise the
                    // bitmap stays null and every icon-based branch below falls through.
                    complicationIconBitmap = getIcon(complicationId);
                }

                // The branch order decides the layout: icon-only, small image, long text, ranged
                // value, then plain short text. A "TYPE-ICON" title whose bitmap failed to load
                // skips this branch. It can then reach the short-text branch and be drawn as the
                // literal title.
                if (complicationTitle.equals("TYPE-ICON") && complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        // The icon-only layout scales the icon to 1.5 times the slot height and
                        // centres it on the slot.
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 1.5f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                    }
                } else if (complicationTitle.equals("TYPE-SMALL-IMAGE") &&
                        complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        // Small images are sized from the screen width rather than the slot size.
                        // A text field of exactly "1" selects full size and any other value
                        // selects 75%. For example, on a 400 px screen that is about 67.5 px or
                        // 50.6 px.
                        float size = screenWidth * 0.1687922f;
                        if (complicationText.equals("1")) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size, true);
                        } else {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size * 0.75f, true);
                        }

                        // Ambient mode draws small images with the black-and-white paint, and
                        // interactive mode uses the normal shortcut paint.
                        if (drawAmbient) {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutBWPaint);
                        } else {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutPaint);
                        }
                    }
                } else if (isLongText) {
                    // The long-text layout draws its background even when the title is empty, in
                    // which case nothing else is drawn.
                    drawCompBackground(canvas, complicationId);

                    if (complicationTitle.length() >= 1) {
                        // setLongText splits the title into lines for this slot. Index 0 is always
                        // read. Indices 1 and 2 are compared against "" to choose between one, two
                        // or three lines, so the list must hold at least three entries in the
                        // no-icon path and at least two in the icon path.
                        ArrayList<String> strings = setLongText(complicationId, complicationTitle);

                        if (complicationIconBitmap != null) {
                            // With an icon, the icon takes the upper part of the slot: it is
                            // scaled to the slot height and raised by 1.2 of its height. At most
                            // two text lines are drawn below the centre.
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, compHeight, true);
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() *
                                                      1.2f,
                                              weatherBitmapPaint);

                            if (strings.get(1) != "") {
                                // Resetting first means sizing starts from the paint's base values
                                // on each frame, not from the size left by an earlier slot or
                                // frame. All lines share this paint, so they are drawn at whatever
                                // size remains after every resize call for them.
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                // Baselines at 0.5 and 1.5 text sizes below the centre stack the
                                // two lines under the icon.
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.5f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 1.5f,
                                                complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                // A single line under an icon uses the same 0.35 text-size offset
                                // as the clock to sit near the centre line.
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                            }
                        } else {
                            // Without an icon there is room for three lines. Baselines at -0.6,
                            // +0.35 and +1.4 text sizes space them about one text size apart
                            // around the centre.
                            if (strings.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(2), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                        complicationLongTextPaint.getTextSize() * 0.6f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(2), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 1.4f,
                                                complicationLongTextPaint);
                            } else {
                                // Two lines without an icon are placed at -0.3 and +0.9 text
                                // sizes, keeping the pair roughly centred.
                                if (strings.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    resizePaintTextSize(strings.get(1), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                            complicationLongTextPaint.getTextSize() * 0.3f,
                                                    complicationLongTextPaint);
                                    canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                            complicationLongTextPaint.getTextSize() * 0.9f,
                                                    complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter,
                                                    compYCenter + complicationLongTextPaint
                                                            .getTextSize() * 0.35f,
                                                    complicationLongTextPaint);
                                }
                            }
                        }
                    }
                } else if (complicationRange != -1) {
                    // Ranged layout: a gauge arc plus either an icon with the title, or the title
                    // with the text.
                    drawCompBackground(canvas, complicationId);

                    // The float-coordinate Canvas.drawArc overload used here needs API 21. On
                    // older versions the arc is skipped and only the icon and text are drawn.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The gauge spans 340 degrees, so the value's sweep is its share of the
                        // span times 340. For example, value 25 with span 100 sweeps 85 degrees,
                        // and a value equal to the span sweeps the full 340.
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
                            // The arc's bounding square is 0.39 of the slot width on each side of
                            // the centre, so the arc's diameter is 78% of the slot width.
                            float bounds = compWidth * 0.39f;
                            // Android measures angles clockwise from 3 o'clock. Starting at -80
                            // and sweeping 340 degrees runs from 10 degrees past 12 o'clock to 10
                            // degrees before it, leaving a 20-degree gap at the top. The track is
                            // left out in ambient mode, so only the value arc shows there.
                            canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                           compXCenter + bounds, compYCenter + bounds, -80, 340, false,
                                           compRangedValue1Paint);
                        }
                        // Value
                        float bounds = compWidth * 0.39f;
                        // The value arc uses the same bounds and start angle as the track, so it
                        // overlays it exactly.
                        canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                       compXCenter + bounds, compYCenter + bounds, -80, percentage, false,
                                       compRangedValue2Paint);
                    }

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        // This repeats the icon lookup done before the branch choice, so the
                        // ranged layout uses a freshly fetched bitmap whenever hasIcon is true.
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        // Inside the gauge the icon is 0.8 of the slot height and sits with its
                        // bottom edge on the centre line. The title is drawn one text size below
                        // the centre.
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 0.8f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() * 1f,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        // Text inside the gauge is fitted to half the slot width so it stays
                        // within the arc.
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 1f,
                                        complicationTextPaint);
                    } else {
                        // Each line is reset and resized on its own, so the title and the text can
                        // end up at different sizes. The title's baseline is 0.3 text sizes above
                        // the centre and the text's is 0.9 below.
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - complicationTextPaint.getTextSize() * 0.3f,
                                        complicationTextPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationText, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 0.9f,
                                        complicationTextPaint);
                    }
                } else if (complicationTitle.length() >= 1) {
                    // Plain short-text layout, used when no earlier branch matched and the title
                    // is non-empty.
                    drawCompBackground(canvas, complicationId);

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        // In this layout the offsets are fractions of the canvas height, not of
                        // the text size. The icon is centred 5% of the canvas height above the
                        // slot centre, and the title's baseline is 5% below it.
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - canvas.getHeight() * 0.05f -
                                                  complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.05f,
                                        complicationTextPaint);
                    } else {
                        // Title and text share one paint size: both are resized before either is
                        // drawn, so both come out at the size left after the second call. Changing
                        // this order would draw the title at a different size.
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - canvas.getHeight() * 0.02f,
                                        complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.06f,
                                        complicationTextPaint);
                    }
                }
            }
        } else if (complicationId == 1) {
            // Built-in date slot, switched on by default like the clock. The third-party branch
            // below follows the same seven-field format and branch order as slot 0.
            if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                    drawCompBackground(canvas, complicationId);

                    // Date complication
                    setDateStrings();
                    // Sizing happens only when a date string differs from the last one sized. The
                    // paint is reset once, and then only the string that changed is measured and
                    // cached. On frames with no change the paint keeps its previous size.
                    if (!dateString1.equals(tempDate1) || !dateString2.equals(tempDate2)) {
                        resetTextPaint(datePaint, 90, 22);
                    }
                    if (!dateString1.equals(tempDate1)) {
                        resizePaintTextSize(dateString1, compWidth, datePaint);
                        tempDate1 = dateString1;
                    }
                    if (!dateString2.equals(tempDate2)) {
                        resizePaintTextSize(dateString2, compWidth, datePaint);
                        tempDate2 = dateString2;
                    }
                    // Two-line date: the first line's baseline is 0.3 text sizes above the centre
                    // and the second's is 0.75 below.
                    canvas.drawText(dateString1, compXCenter,
                                    compYCenter - datePaint.getTextSize() * 0.3f, datePaint);
                    canvas.drawText(dateString2, compXCenter,
                                    compYCenter + datePaint.getTextSize() * 0.75f, datePaint);
                }
            } else {
                // Get third party complication
                complicationData = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                // Parse the data string
                values = complicationData.split("_");
                // The same seven-field parse as slot 0, with the same defaults when there are
                // fewer than seven fields and the same minimum/maximum adjustment.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // The maximum becomes the span from the given minimum. A minimum of -1 means
                    // none was given, and it leaves the maximum as it is.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        // A negative current value ends at 0.
                        if (complicationRange < 0) {
                            complicationRange += complicationRange * -1;
                        }
                    }
                }

                // Get the complication icon bitmap
                if (hasIcon) {
                    complicationIconBitmap = getIcon(complicationId);
                }

                // Same branch order as slot 0: icon-only first, which is only taken when a bitmap
                // was actually obtained.
                if (complicationTitle.equals("TYPE-ICON") && complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 1.5f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                    }
                } else if (complicationTitle.equals("TYPE-SMALL-IMAGE") &&
                        complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        // Slot 1 uses the same screen-width fraction for small images as slot 0. A
                        // text field of "1" selects full size and anything else selects 75%.
                        float size = screenWidth * 0.1687922f;
                        if (complicationText.equals("1")) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size, true);
                        } else {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size * 0.75f, true);
                        }

                        if (drawAmbient) {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutBWPaint);
                        } else {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutPaint);
                        }
                    }
                } else if (isLongText) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationTitle.length() >= 1) {
                        // The same line-layout rules as slot 0: the list must provide the entries
                        // read at indices 1 and 2.
                        ArrayList<String> strings = setLongText(complicationId, complicationTitle);

                        if (complicationIconBitmap != null) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, compHeight, true);
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() *
                                                      1.2f,
                                              weatherBitmapPaint);

                            // Two lines under the icon at 0.5 and 1.5 text sizes below the centre.
                            if (strings.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.5f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 1.5f,
                                                complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                            }
                        } else {
                            // Three lines without an icon, about one text size apart around the
                            // centre.
                            if (strings.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(2), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                        complicationLongTextPaint.getTextSize() * 0.6f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(2), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 1.4f,
                                                complicationLongTextPaint);
                            } else {
                                if (strings.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    resizePaintTextSize(strings.get(1), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                            complicationLongTextPaint.getTextSize() * 0.3f,
                                                    complicationLongTextPaint);
                                    canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                            complicationLongTextPaint.getTextSize() * 0.9f,
                                                    complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter,
                                                    compYCenter + complicationLongTextPaint
                                                            .getTextSize() * 0.35f,
                                                    complicationLongTextPaint);
                                }
                            }
                        }
                    }
                } else if (complicationRange != -1) {
                    drawCompBackground(canvas, complicationId);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // 340 degrees scaled by value over span. For example, value 10 with span
                        // 40 sweeps 85 degrees.
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
                            // The same 0.39 bounds factor as slot 0.
                            float bounds = compWidth * 0.39f;
                            canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                           compXCenter + bounds, compYCenter + bounds, -80, 340, false,
                                           compRangedValue1Paint);
                        }
                        // Value
                        float bounds = compWidth * 0.39f;
                        canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                       compXCenter + bounds, compYCenter + bounds, -80, percentage, false,
                                       compRangedValue2Paint);
                    }

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 0.8f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() * 1f,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 1f,
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - complicationTextPaint.getTextSize() * 0.3f,
                                        complicationTextPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationText, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 0.9f,
                                        complicationTextPaint);
                    }
                } else if (complicationTitle.length() >= 1) {
                    drawCompBackground(canvas, complicationId);

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - canvas.getHeight() * 0.05f -
                                                  complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.05f,
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        // Both lines end at the size left after the text is resized.
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - canvas.getHeight() * 0.02f,
                                        complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.06f,
                                        complicationTextPaint);
                    }
                }
            }
        } else if (complicationId == 2) {
            // Built-in battery slot. It is drawn only when at least one of the phone and watch
            // switches is on, and both default to off.
            if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                if (sharedPrefs.getBoolean("isPhoneSwitch", false) ||
                        sharedPrefs.getBoolean("isWatchSwitch", false)) {
                    drawCompBackground(canvas, complicationId);

                    // With both switches on, the watch battery goes above the centre and the phone
                    // battery below it. Each percentage's text is shifted right by 0.55 of the
                    // icon width. Each icon is shifted left of the centre by 0.55 of its width
                    // plus half its text width, so icon and text sit side by side as a centred
                    // pair.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        // Watch battery
                        canvas.drawText(
                                sharedPrefs.getString("watchBattery", "100%"),
                                compXCenterArray.get(complicationId) + watchIconBitmap.getWidth() *
                                        0.55f,
                                compYCenterArray.get(complicationId) - watchBatteryTextPaint
                                        .getTextSize() * 0.4f, watchBatteryTextPaint);
                        // This measures the same string that is drawn, so the icon's offset
                        // follows the width of the displayed percentage.
                        canvas.drawBitmap(watchIconBitmap,
                                compXCenterArray.get(complicationId) - watchIconBitmap.getWidth() *
                                        0.55f - watchBatteryTextPaint.measureText(
                                        sharedPrefs.getString("watchBattery", "100%")) / 2,
                                compYCenterArray.get(complicationId) - watchIconBitmap.getHeight() *
                                        1.35f, watchBitmapPaint);
                        // Phone battery
                        canvas.drawText(
                                sharedPrefs.getString("phoneBattery", "100%"),
                                compXCenterArray.get(complicationId) + phoneIconBitmap.getWidth() *
                                        0.55f,
                                compYCenterArray.get(complicationId) + phoneBatteryTextPaint
                                        .getTextSize() * 1f, phoneBatteryTextPaint);
                        // The phone icon is placed just below the centre, 0.25 of its height down,
                        // matching the phone text's baseline one text size below.
                        canvas.drawBitmap(phoneIconBitmap,
                                compXCenterArray.get(complicationId) - phoneIconBitmap.getWidth() *
                                        0.55f - phoneBatteryTextPaint.measureText(
                                        sharedPrefs.getString("phoneBattery", "100%")) / 2,
                                compYCenterArray.get(complicationId) + phoneIconBitmap.getHeight() *
                                        0.25f, phoneBitmapPaint);
                    } else if (sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        // Watch battery
                        canvas.drawText(
                                sharedPrefs.getString("watchBattery", "100%"),
                                compXCenterArray.get(complicationId),
                                compYCenterArray.get(complicationId) + watchBatteryTextPaint
                                        .getTextSize() * 1f, watchBatteryTextPaint);
                        // With a single battery, the icon is centred horizontally above the centre
                        // (raised 1.4 of its height) and the text is centred below it.
                        canvas.drawBitmap(watchIconBitmap,
                                compXCenterArray.get(complicationId) - watchIconBitmap.getWidth() /
                                        2,
                                compYCenterArray.get(complicationId) - watchIconBitmap.getHeight() *
                                        1.4f, watchBitmapPaint);
                    } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        // Phone battery
                        canvas.drawText(
                                sharedPrefs.getString("phoneBattery", "100%"),
                                compXCenterArray.get(complicationId),
                                compYCenterArray.get(complicationId) + phoneBatteryTextPaint
                                        .getTextSize() * 1f, phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap,
                                compXCenterArray.get(complicationId) - phoneIconBitmap.getWidth() /
                                        2,
                                compYCenterArray.get(complicationId) - phoneIconBitmap.getHeight() *
                                        1.4f, phoneBitmapPaint);
                    }
                }
            } else {
                // Get third party complication
                complicationData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                // Parse the data string
                values = complicationData.split("_");
                // The same seven-field parse as the other slots.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // The maximum becomes the span from the given minimum, and a negative current
                    // value becomes 0.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        if (complicationRange < 0) {
                            complicationRange += complicationRange * -1;
                        }
                    }
                }

                // Get the complication icon bitmap
                if (hasIcon) {
                    complicationIconBitmap = getIcon(complicationId);
                }

                if (complicationTitle.equals("TYPE-ICON") && complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 1.5f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                    }
                } else if (complicationTitle.equals("TYPE-SMALL-IMAGE") &&
                        complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        // Slots 2 and 5 size small images from a larger screen-width fraction than
                        // slots 0 and 1. On a 400 px screen that is about 94.8 px, or 71.1 px at
                        // 75%.
                        float size = screenWidth * 0.23705927f;
                        if (complicationText.equals("1")) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size, true);
                        } else {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size * 0.75f, true);
                        }

                        if (drawAmbient) {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutBWPaint);
                        } else {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutPaint);
                        }
                    }
                } else if (isLongText) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationTitle.length() >= 1) {
                        // The same long-text rules as the other slots.
                        ArrayList<String> strings = setLongText(complicationId, complicationTitle);

                        if (complicationIconBitmap != null) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, compHeight, true);
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() *
                                                      1.2f,
                                              weatherBitmapPaint);

                            if (strings.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.5f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 1.5f,
                                                complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                            }
                        } else {
                            if (strings.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(2), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                        complicationLongTextPaint.getTextSize() * 0.6f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(2), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 1.4f,
                                                complicationLongTextPaint);
                            } else {
                                if (strings.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    resizePaintTextSize(strings.get(1), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                            complicationLongTextPaint.getTextSize() * 0.3f,
                                                    complicationLongTextPaint);
                                    canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                            complicationLongTextPaint.getTextSize() * 0.9f,
                                                    complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter,
                                                    compYCenter + complicationLongTextPaint
                                                            .getTextSize() * 0.35f,
                                                    complicationLongTextPaint);
                                }
                            }
                        }
                    }
                } else if (complicationRange != -1) {
                    drawCompBackground(canvas, complicationId);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The sweep is the value's share of the span times 340 degrees.
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
                            // Slots 2 and 5 use a wider gauge than slots 0 and 1: 0.45 of the slot
                            // width on each side, so the arc's diameter is 90% of the slot width.
                            float bounds = compWidth * 0.45f;
                            canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                           compXCenter + bounds, compYCenter + bounds, -80, 340, false,
                                           compRangedValue1Paint);
                        }
                        // Value
                        float bounds = compWidth * 0.45f;
                        canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                       compXCenter + bounds, compYCenter + bounds, -80, percentage, false,
                                       compRangedValue2Paint);
                    }

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 0.8f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() * 1f,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 1f,
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - complicationTextPaint.getTextSize() * 0.3f,
                                        complicationTextPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationText, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 0.9f,
                                        complicationTextPaint);
                    }
                } else if (complicationTitle.length() >= 1) {
                    drawCompBackground(canvas, complicationId);

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - canvas.getHeight() * 0.05f -
                                                  complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.05f,
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        // Both lines share the size left after the second resize.
                        resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - canvas.getHeight() * 0.02f,
                                        complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.06f,
                                        complicationTextPaint);
                    }
                }
            }
        } else if (complicationId == 5) {
            // Built-in steps/weather slot. It is drawn only when at least one of the step and
            // weather switches is on, and both default to off.
            if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                if (sharedPrefs.getBoolean("isStepSwitch", false) ||
                        sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                    drawCompBackground(canvas, complicationId);

                    // With both on, weather goes above the centre and steps below it. Each text is
                    // shifted right by 0.52 of its icon's width, and each icon is shifted left by
                    // half its text width plus 0.52 of its own width, so each pair is centred on
                    // the slot.
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Weather
                        canvas.drawText(
                                currentTemp,
                                compXCenter + weatherIconBitmap.getWidth() * 0.52f,
                                compYCenter - weatherTextPaint.getTextSize() * 0.36f,
                                weatherTextPaint);
                        // This measures currentTemp with weatherTextPaint, so the icon's offset
                        // follows the width of the temperature as drawn.
                        canvas.drawBitmap(weatherIconBitmap, compXCenter - weatherTextPaint
                                .measureText(currentTemp) / 2 - weatherIconBitmap.getWidth() *
                                0.52f, compYCenter - weatherIconBitmap.getHeight() * 1.1f,
                                          weatherBitmapPaint);

                        // Steps
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // Formatted with the device locale's grouping. For example, 12345 becomes
                        // "12,345" in an English locale and "12.345" in a German one. The cache
                        // compares these formatted strings, so a locale change also triggers
                        // resizing.
                        String stepsString =
                                NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        // The paint is reset and fitted only when the displayed step text changes,
                        // so the fitted size carries over between frames.
                        if (!stepsString.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 75, 18);
                            // When shared with weather, the step text is fitted to the slot width
                            // minus the icon width so the icon and number fit side by side. The
                            // single-steps layout below fits to the full slot width.
                            resizePaintTextSize(stepsString, compWidthArray.get(5) -
                                    stepCounterBitmap.getWidth(), stepTextPaint);
                            tempSteps = stepsString;
                        }
                        canvas.drawText(stepsString,
                                        compXCenter + stepCounterBitmap.getWidth() * 0.52f,
                                        compYCenter + stepTextPaint.getTextSize() * 1.f,
                                        stepTextPaint);
                        // The step icon sits just below the centre, 0.05 of its height down, level
                        // with the step text's baseline one text size below.
                        canvas.drawBitmap(stepCounterBitmap,
                                          compXCenter - stepTextPaint.measureText(stepsString) / 2 -
                                                  stepCounterBitmap.getWidth() * 0.52f,
                                          compYCenter + stepCounterBitmap.getHeight() * 0.05f,
                                          weatherBitmapPaint);
                    } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            !sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Weather
                        canvas.drawText(currentTemp,
                                compXCenter, compYCenter + weatherTextPaint.getTextSize() * 1f,
                                        weatherTextPaint);
                        // Weather alone: the icon is raised 1.1 of its height above the centre and
                        // the temperature text is centred one text size below.
                        canvas.drawBitmap(weatherIconBitmap,
                                          compXCenter - weatherIconBitmap.getWidth() / 2,
                                          compYCenter - weatherIconBitmap.getHeight() * 1.1f,
                                          weatherBitmapPaint);
                    } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Steps
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        String stepsString =
                                NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        // In steps-only mode the cache is shared with the combined layout, which
                        // fits to a narrower width. Switching between the two layouts without the
                        // step count changing keeps the size fitted for the other layout.
                        if (!stepsString.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 75, 18);
                            resizePaintTextSize(stepsString, compWidthArray.get(5), stepTextPaint);
                            tempSteps = stepsString;
                        }
                        canvas.drawText(stepsString,
                                        compXCenter, compYCenter + stepTextPaint.getTextSize() *
                                        1f, stepTextPaint);
                        // Steps alone: the icon is centred horizontally and raised 1.4 of its
                        // height above the centre.
                        canvas.drawBitmap(stepCounterBitmap,
                                          compXCenter - stepCounterBitmap.getWidth() / 2,
                                          compYCenter - stepCounterBitmap.getHeight() * 1.4f,
                                          weatherBitmapPaint);
                    }
                }
            } else {
                // Get third party complication
                complicationData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                // Parse the data string
                values = complicationData.split("_");
                // The same seven-field parse as the other slots.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // The maximum becomes the span from the given minimum, and a negative current
                    // value becomes 0.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        if (complicationRange < 0) {
                            complicationRange += complicationRange * -1;
                        }
                    }
                }

                // Get the complication icon bitmap
                if (hasIcon) {
                    complicationIconBitmap = getIcon(complicationId);
                }

                if (complicationTitle.equals("TYPE-ICON") && complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 1.5f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                    }
                } else if (complicationTitle.equals("TYPE-SMALL-IMAGE") &&
                        complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        // The same larger small-image size as slot 2.
                        float size = screenWidth * 0.23705927f;
                        if (complicationText.equals("1")) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size, true);
                        } else {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size * 0.75f, true);
                        }

                        if (drawAmbient) {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutBWPaint);
                        } else {
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() / 2,
                                              shortcutPaint);
                        }
                    }
                } else if (isLongText) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationTitle.length() >= 1) {
                        // The same long-text rules as the other slots.
                        ArrayList<String> strings = setLongText(complicationId, complicationTitle);

                        if (complicationIconBitmap != null) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, compHeight, true);
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() *
                                                      1.2f,
                                              weatherBitmapPaint);

                            if (strings.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.5f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 1.5f,
                                                complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter,
                                                compYCenter + complicationLongTextPaint
                                                        .getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                            }
                        } else {
                            if (strings.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(2), compWidth,
                                                    complicationLongTextPaint);
                                canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                        complicationLongTextPaint.getTextSize() * 0.6f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 0.35f,
                                                complicationLongTextPaint);
                                canvas.drawText(strings.get(2), compXCenter, compYCenter +
                                        complicationLongTextPaint.getTextSize() * 1.4f,
                                                complicationLongTextPaint);
                            } else {
                                if (strings.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    resizePaintTextSize(strings.get(1), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter, compYCenter -
                                            complicationLongTextPaint.getTextSize() * 0.3f,
                                                    complicationLongTextPaint);
                                    canvas.drawText(strings.get(1), compXCenter, compYCenter +
                                            complicationLongTextPaint.getTextSize() * 0.9f,
                                                    complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(strings.get(0), compWidth,
                                                        complicationLongTextPaint);
                                    canvas.drawText(strings.get(0), compXCenter,
                                                    compYCenter + complicationLongTextPaint
                                                            .getTextSize() * 0.35f,
                                                    complicationLongTextPaint);
                                }
                            }
                        }
                    }
                } else if (complicationRange != -1) {
                    drawCompBackground(canvas, complicationId);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The sweep is the value's share of the span times 340 degrees, starting
                        // from -80 degrees like the other gauges.
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
                            // The same wider 0.45 gauge bounds as slot 2.
                            float bounds = compWidth * 0.45f;
                            canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                           compXCenter + bounds, compYCenter + bounds, -80, 340, false,
                                           compRangedValue1Paint);
                        }
                        // Value
                        float bounds = compWidth * 0.45f;
                        canvas.drawArc(compXCenter - bounds, compYCenter - bounds,
                                       compXCenter + bounds, compYCenter + bounds, -80, percentage, false,
                                       compRangedValue2Paint);
                    }

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 0.8f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight() * 1f,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 1f,
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - complicationTextPaint.getTextSize() * 0.3f,
                                        complicationTextPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationText, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 0.9f,
                                        complicationTextPaint);
                    }
                } else if (complicationTitle.length() >= 1) {
                    drawCompBackground(canvas, complicationId);

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - canvas.getHeight() * 0.05f -
                                                  complicationIconBitmap.getHeight() / 2,
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.05f,
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                        // Title and text share the size left after the text is resized.
                        resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - canvas.getHeight() * 0.02f,
                                        complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + canvas.getHeight() * 0.06f,
                                        complicationTextPaint);
                    }
                }
            }
        }
    }
}
