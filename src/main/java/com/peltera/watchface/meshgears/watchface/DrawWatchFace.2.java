package com.peltera.watchface.meshgears.watchface;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.format.Time;

import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds all paints, the offscreen canvas and theme state for drawing the watch face and its widget
 * variant; color changes go through setupOptions so that each element's paint is updated
 * consistently.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private boolean isDigitalSwitchTemp,
            isDateSwitchTemp, isPhoneSwitchTemp, isWeatherSwitchTemp, isWatchSwitchTemp, isStepSwitchTemp,
            isWidget,
            isDigitalCompSwitch, isDateCompSwitch, isWatchCompSwitch, isStepCompSwitch;

    private int backgroundColor, glow1Color, glow2Color, highlight1Color, highlight2Color, numbersColor,
            ambientColor, secondsColor, minutesColor, hoursColor, textColor, screenSize,
            weatherCondition;

    // ambient color
    private Paint ambientColorTintPaint, canvasMaskPaint, maskPaint;
    private Paint ambientCircleCenterPaint; // ambient middle point bitmap

    // background color
    private Paint backgroundBitmapPaint; //  (background)

    // tint paints
    private Paint backgroundColorTintPaint, colorHighlight1TintBitmapPaint, colorHighlight2TintBitmapPaint, colorGlow1TintBitmapPaint,
            colorGlow2TintBitmapPaint, colorSecondsTintBitmapPaint, colorMinutesTintBitmapPaint, colorHoursTintBitmapPaint,
            numbersBitmapPaint, clockHandBitmapPaint, mHandCenterPaintBitmap, clockHandTintBitmapPaint;

    //Bitmaps
    private Bitmap palletBitmap;

    private Date date;

    //Canvas
    private Canvas canvas;

    //Watchface background
    private Paint backgroundPaint;

    // digital text layout
    private float digital_mLineHeight;
    private String digital_mAmString;
    private String digital_mPmString;

    // watchface hands paint
    private Calendar analogCalendar; // analog hand update

    //Digital watchface
    private Paint datePaint, digitalHourPaint, digitalMinutePaint, digitalSecondsPaint, digitalColonPaint, digitalAmPmPaint,
            watchBatteryTextPaint, watchBitmapPaint, stepTextPaint, phoneBatteryTextPaint,
            phoneBitmapPaint, weatherTextPaint, weatherBitmapPaint; // digital (background)

    // digital paint
    protected Time time;  // digital time insert
    private Calendar digitalCalendar; // digital time vewing

    private Typeface DIGITAL_NORMAL_TYPEFACE;

    // tick paint
    private Paint tickPaint; //  (tick)

    // shortcut and complication paints
    private Paint shortcutPaint, shortcutBWPaint, complicationTextPaint, complicationLongTextPaint,
            compRangedValue1Paint, compRangedValue2Paint;

    private SharedPreferences.Editor prefEditor;
    private SharedPreferences sharedPrefs;
    private Context context;
    private PelteraData pelteraData;
    private String currentTemp;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    //Methods
    /**
     * Sets up all paints, bitmaps, and canvas
     * for rendering graphics.
     */
    private void setupEverything() {

        Resources resources = context.getResources();

        // All theme colors and display switches come from this one private preferences file; the
        // keys read below must match the names written by the config activity.
        sharedPrefs = context.getSharedPreferences("MeshGears_Prefs", Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // The listener is registered before the setup flag is written, so the commit below can
        // already notify it; preferenceListener must therefore be assigned before setupEverything
        // runs.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // commit writes synchronously, so the flag is stored as false before setupEverything
        // returns.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time(); // digital

        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/GILB.TTF"); // typeface

        // create a new bitmap to draw the watchface on
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        // load canvas with palletBitmap
        canvas = new Canvas(palletBitmap);

        // background bitmap paint
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        // background tint
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        // ambient color
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        if (isWidget) {
            // Widget rendering uses a much thicker stroke than the watch face, 24 against 6, and
            // the ranged-value arcs below likewise use 15 against 4.
            ambientColorTintPaint.setStrokeWidth(24f);
        } else {
            ambientColorTintPaint.setStrokeWidth(6f);
        }
        // ambient circle center
        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        // tick paint
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        tickPaint.setStrokeWidth(2f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        // analog hand update calendar setting
        analogCalendar = Calendar.getInstance(); // analog hand update

        //Initializes background
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.white));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        //Date
        datePaint = new Paint();
        // The Paint built on the line above is discarded here, since createTextPaint returns its
        // own instance; the same pattern repeats for every text paint below.
        datePaint = createTextPaint(resources.getColor(R.color.white));
        // This color overrides the one passed to createTextPaint, and setThemeOptionsColor later
        // overrides both with the theme text color.
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);

        // digital
        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.white));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.white));
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalSecondsPaint = new Paint();
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.white));

        // battery Watch
        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // One filter instance is shared by the watch, phone and weather icon paints until
        // setupOptions type 11 gives them a new shared one.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(
                resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        // step paint
        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        // battery Phone
        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);

        // weather paint
        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);

        // analog hand update
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);

        // tint setup
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);

        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);

        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setFilterBitmap(true);

        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);

        // Creates mask
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the canvas only where the mask bitmap is opaque, cutting the face to the
        // mask's shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns shortcut icons into greyscale for the black-and-white variant.
        matrix.setSaturation(0);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(matrix));

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        if(isWidget) {
            compRangedValue1Paint.setStrokeWidth(15f);
        }
        else {
            compRangedValue1Paint.setStrokeWidth(4f);
        }

        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        // range value 2nd
        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if(isWidget) {
            compRangedValue2Paint.setStrokeWidth(15f);
        }
        else {
            compRangedValue2Paint.setStrokeWidth(4f);
        }

        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        // mask
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setFilterBitmap(true);

        // Theme colors are only read into fields here and not applied to any paint.
        setThemeColors();

        digitalCalendar = Calendar.getInstance(); // digital time vewing
        date = new Date(); // digital

        // -1 is the fallback when no weather condition has been stored yet.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // The temperature text starts as 13 followed by a degree sign (U+00B0).
        currentTemp = "13" + (char) 0x00B0;

        // Built-in display switches: digital time and date default to on; watch, phone, weather
        // and steps default to off.
        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitch", true);
        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitch", true);
        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitch", false);
        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitch", false);
        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitch", false);
        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitch", false);

        // Third-party complication switches for each slot all default to off.
        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Retrieves color values for different elements from theme selected in config activity.
     */
    private void setThemeColors() {
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", getResources().getColor(R.color.background));
        glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
        glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
        highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
        numbersColor = sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.numbers));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }

    /**
     * Sets paint filters elements, including background, hour, minute,
     * second and center dot hands and all given watchface data elements
     * of either given theme, ambient, or grey mode.
     *
     * @param filterType indicates which type of filter to setup
     * @param color      indicates the color to use
     */
    public void setupOptions(int filterType, int color) {
        // filterType selects which paint(s) take the color; a value matching no branch changes
        // nothing. Only 0, 4, 5, 7 to 11 and 14 to 17 are handled, so a new element needs both a
        // branch here and a call in setThemeOptionsColor and setThemeOptionsGrey.
        if (filterType == 0) { // background
            backgroundColorTintPaint.setColor(color);
            // The alpha is set after the color because setColor replaces the alpha channel too;
            // reversing the two lines would draw the background tint fully opaque instead of at 50
            // of 255.
            backgroundColorTintPaint.setAlpha(50);
        } else if (filterType == 10) { // numbers
            // MULTIPLY darkens each bitmap pixel by the chosen color, so it only gives the exact
            // color on white source art; with white source art, a mid grey chosen color gives the
            // same mid grey.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);
        } else if (filterType == 14) { // hands
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 15) { // seconds
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);

            // The seconds color also drives the second ranged-value arc and the digital seconds
            // text, so both follow the seconds hand instead of the text color.
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);
        } else if (filterType == 16) { // minutes
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 17) { // hours
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 4) { // highlight 1
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 5) { // highlight 2
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 7) { // glow 1
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 8) { // glow 2
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == 11) { // text
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            weatherTextPaint.setColor(color);
            datePaint.setColor(color);
            stepTextPaint.setColor(color);
            complicationTextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);

            // SRC_ATOP replaces the icon's color while keeping its alpha shape, unlike MULTIPLY,
            // so icon art of any color comes out as a flat silhouette in the text color.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            weatherBitmapPaint.setColorFilter(filter);
            // stepTextPaint takes both the text color and an SRC_ATOP filter of that same color.
            stepTextPaint.setColorFilter(filter);
        } else if (filterType == 9) { // ambient
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            // The ambient color reaches ticks as a plain color but reaches the ambient ring and
            // hands through MULTIPLY filters.
            tickPaint.setColor(color);

            PorterDuffColorFilter filter4 = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // The ambient hand filter stays on clockHandBitmapPaint until resetHandsFilter
            // replaces that paint.
            clockHandBitmapPaint.setColorFilter(filter4);
        }
    }

    // Filter
    private void resetHandsFilter() {
        // A fresh Paint is assigned after the reset, so the reset call does not change what is
        // drawn afterwards; either line alone leaves the paint white with no color filter.
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    public void setThemeOptionsColor() {
        // Colors are reread from preferences first, so picker changes made since the last call are
        // applied here.
        setThemeColors();

        // Ambient (9) and hands (14) are not applied here; they are set by separate calls to
        // setupOptions.
        setupOptions(0, backgroundColor);
        setupOptions(7, glow1Color);
        setupOptions(8, glow2Color);
        setupOptions(4, highlight1Color);
        setupOptions(5, highlight2Color);
        setupOptions(10, numbersColor);
        setupOptions(15, secondsColor);
        setupOptions(16, minutesColor);
        setupOptions(17, hoursColor);
        // Text is applied last, after the seconds color (15), so the text color wins on any paint
        // the two groups share.
        setupOptions(11, textColor);
    }

    private void setThemeOptionsGrey() {
        // Grey mode ignores the stored theme; highlight 1 and numbers are tinted black, and the
        // other elements are tinted white, which under MULTIPLY leaves their bitmaps unchanged.
        setupOptions(0, Color.WHITE);
        setupOptions(7, Color.WHITE);
        setupOptions(8, Color.WHITE);
        setupOptions(4, Color.BLACK);
        setupOptions(5, Color.WHITE);
        setupOptions(10, Color.BLACK);
        setupOptions(15, Color.WHITE);
        setupOptions(16, Color.WHITE);
        setupOptions(17, Color.WHITE);
        setupOptions(11, Color.WHITE);
    }
}
