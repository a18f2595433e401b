/*
 * Draws an analog watch face into one square offscreen bitmap: rotating gear and fan layers,
 * hands, and four complication plates that can slide in and out. The result is shown in an
 * ImageView, or centred inside a watch-frame image for a home-screen widget or live wallpaper.
 * Setup must run setupEverything, then scaleAllImages, then setPaintTextSizes, because bitmap
 * scale and text sizes depend on the screen width set during scaling. Each onDraw reads settings
 * from SharedPreferences, steps any slide animation, paints the layers and applies the round mask.
 * A preference listener starts slides when complication switches change.
 */
package com.peltera.watchface.meshgears.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.peltera.watchface.meshgears.R;
import com.peltera.watchface.meshgears.utils.DateFormatter;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Holds all paints, the offscreen canvas and theme state for drawing the watch face and its widget
 * variant; color changes go through setupOptions so that each element's paint is updated
 * consistently.
 *
 * Renders the watch face's complication slots onto a Canvas. Layout comes from per-slot size and
 * centre arrays keyed by complication id, and content comes from SharedPreferences. It also
 * receives the GoogleApiClient connection callbacks.
 */
@SuppressWarnings("Duplicates")
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "DrawWatchFace";

    private Context context;
    private ImageView imageView;
    private RemoteViews remoteViews;
    private ComponentName thisWidget;
    private AppWidgetManager appWidgetManager;
    private PutDataRequest requestToSend;
    // digital paint
    // digital time insert
    protected Time time;
    /**
     * Source of the stored weather values. setupEverything and setWeather read them with getInt
     * and a default, so absent keys give -1 for the condition and 0 for the temperature.
     */
    private PelteraData pelteraData;
    /**
     * True when rendering for a home-screen widget. In that mode onDraw builds widgetBitmap
     * instead of updating imageView, the second hand and seconds text are skipped, slide
     * animations finish at once, and setupEverything gives the ambient ring and arc paints thicker
     * strokes. resetEverything and the out-of-memory path of setLiveWallpaper switch it on only
     * for the length of a rebuild.
     */
    private boolean isWidget;

    // Shared Preferences
    private SharedPreferences sharedPrefs;
    /**
     * Name of the private preferences file every setting is read from. getIcon also splits this
     * name on underscores and uses the first part as the prefix of icon file names, so renaming it
     * changes where third-party icons are looked up.
     */
    private final String SHARED_PREF_NAME = "MeshGears_Prefs";
    /**
     * One editor reused for every write. Each put is followed by commit, which writes
     * synchronously. Committing a key that preferenceListener handles, such as
     * isThirdPartyCompDigital in endAnimation, runs the listener again and can lead into
     * animationCheck.
     */
    private SharedPreferences.Editor prefEditor;

    /**
     * Update rate in milliseconds for interactive mode.
     */
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;

    /**
     * Handler message id for updating the time periodically.
     */
    private static final int MSG_UPDATE_TIME = 0;
    private int messageIncrement = 0;

    /**
     * These ids are used for the start-up and ongoing complication animations. Each one needs an
     * entry in isAnimatingArray and isArrivingArray.
     */
    // Complication ids: 0 = digital, 1 = date, 2 = watch/phone, 5 = step/weather
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    /**
     * Ids 3 and 4 are not in COMPLICATION_IDS, so they get no layout entry, animation state or
     * drawing pass. Among these methods only getIcon maps them, to their own icon file names.
     * Phone content is drawn inside slot 2 and weather content inside slot 5.
     */
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;


    /**
     * Per slot, whether the complication counts as shown, as last computed by isCompActive from
     * the committed preferences. animationCheck compares it with the in-memory switch fields to
     * decide whether a slide is needed, and endAnimation recomputes it after every slide. It is
     * rebuilt in scaleAllImages.
     */
    private SparseArray<Boolean> isCompActiveArray; // array of booleans
    /**
     * Per slot, the direction animateComp uses on each frame: true slides the plate in and false
     * slides it out. scaleAllImages sets every slot to true. startAnimation does not write it, so
     * the direction of a slide is whatever the last endAnimation on that slot stored.
     */
    private SparseArray<Boolean> isArrivingArray;

    /**
     * The Temp flags hold what the listener last received for the built-in content. Drawing and
     * isCompActive instead read the committed keys without Temp, such as isDigitalSwitch.
     * endAnimation copies the Temp values into those keys when animation is off, and
     * setupEverything seeds the Temp flags from them at start.
     */
    private boolean isDigitalSwitchTemp;        // temp switch to swap between 3rd party comp and MeshGears
    private boolean isDigitalCompSwitch;        // switch to swap between 3rd party comp and MeshGears
    private boolean isDateSwitchTemp;           // temp switch to swap between 3rd party comp and MeshGears
    private boolean isDateCompSwitch;           // switch to swap between 3rd party comp and MeshGears
    private boolean isWatchSwitchTemp;          // temp switch to swap between 3rd party comp and MeshGears
    private boolean isWatchCompSwitch;          // switch to swap between 3rd party comp and MeshGears
    private boolean isPhoneSwitchTemp;          // temp switch to swap between 3rd party comp and MeshGears
    private boolean isWeatherSwitchTemp;        // temp switch to show weather in the step slot
    private boolean isStepSwitchTemp;           // temp switch to show steps in the step slot
    private boolean isStepCompSwitch;           // switch to swap between 3rd party comp and MeshGears

    // Flag for if a complication is transitioning between on and off.
    private SparseArray<Boolean> isAnimatingArray;     // array of booleans - if swapping comps

    /**
     * Loaded twice during setup. setImageScale first decodes the unscaled mask resource into this
     * field, only to measure its width, and recycles it. scaleAllImages then replaces the field
     * with the scaled background image before anything draws it.
     */
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;
    // background color
    //  (background)
    private Paint backgroundBitmapPaint;

    /**
     * Hand images are full-size artwork scaled by scale like every other layer. analogAmbient and
     * analogNonAmbient rotate each hand about the bottom-centre of its bitmap and place that point
     * on the face centre, so the artwork must have its hub at the bottom-centre.
     */
    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap secondHandBitmap;

    /**
     * The hour hand is drawn as two layers: the plain bitmap with backgroundBitmapPaint, then this
     * colour overlay through colorHoursTintBitmapPaint. The overlay's MULTIPLY filter from
     * setupOptions gives it the hours colour, while the plain layer underneath keeps its own
     * colours. The minute and second hands follow the same two-layer pattern with their own tint
     * paints.
     */
    private Bitmap hourHandColorBitmap;
    private Paint colorHoursTintBitmapPaint;
    private Bitmap minuteHandColorBitmap;
    private Paint colorMinutesTintBitmapPaint;
    private Bitmap secondHandColorBitmap;
    private Paint colorSecondsTintBitmapPaint;

    /**
     * Drawn with the same rotation as their hands, then shifted by hourShadowX/Y, minuteShadowX/Y
     * and secondShadowX/Y. Those offsets are added after the rotation, so every shadow falls in
     * the same screen direction at any hand angle.
     */
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;

    /**
     * Used only by analogAmbient. Their rotation matrices are built from the sizes of
     * hourHandBitmap and minuteHandBitmap, so these images must have the same dimensions as the
     * regular hand images or they pivot at the wrong point.
     */
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;

    /**
     * Scaled in scaleAllImages to fit 80% of the step slot height. Its drawn width also narrows
     * the text area in the combined weather-and-steps layout.
     */
    private Bitmap stepCounterBitmap;

    /**
     * Side length in pixels of the square face bitmap, given to the constructor. scaleAllImages
     * copies it into screenWidth and screenHeight. Faces larger than 300 px get longer vector
     * ticks and bigger slide steps per frame.
     */
    private int screenSize;
    private int screenMode;
    /**
     * Values stored under the screenMode preference. The draw code tests only for OUTLINE_MODE and
     * GRAYSCALE_MODE. Any other stored value, including FULL_COLOR_MODE, takes the full-colour
     * branches.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;

    // Screen
    private int screenWidth;
    private int screenHeight;

    private int digitalStartValue = 0;
    private int dateStartValue = 0;
    private int watchStartValue = 0;
    private int phoneStartValue = 0;
    private int weatherStartValue = 0;
    private int stepStartValue = 0;

    private int digitalLongTextRefresh = 0;
    private int dateLongTextRefresh = 0;
    private int watchLongTextRefresh = 0;
    private int phoneLongTextRefresh = 0;
    private int weatherLongTextRefresh = 0;
    private int stepLongTextRefresh = 0;

    /**
     * Reused on every frame instead of being allocated. For each hand the matrix is reset, rotated
     * about the bitmap's bottom-centre, then translated so that point lands on (mCenterX,
     * mCenterY).
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();

    /**
     * Draws the hand shadows and the outline-mode hands. setupOptions(AMBIENT_COLOR) gives it a
     * MULTIPLY filter. resetHandsFilter replaces the whole paint object to remove that tint when a
     * non-outline mode is drawn.
     */
    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;

    // shortcut and complication paints
    private Paint shortcutPaint;
    /**
     * Its zero-saturation colour matrix turns small-image complications grey. drawComplications
     * picks it over shortcutPaint whenever drawAmbient is set for the frame.
     */
    private Paint shortcutBWPaint;

    // tick paint
    //  (tick)
    private Paint tickPaint;
    /**
     * Ticks come in two bitmap layers in backgroundNonAmbient. The bottom layer is tinted through
     * the highlight 1 paint and this one through the highlight 2 paint. The outline path draws
     * vector ticks with drawTicks instead.
     */
    private Bitmap ticksBitmap;
    private Bitmap ticksBottomBitmap;

    private int numbersColor;
    /**
     * Colour overlay for the numbers. drawNumbers draws it over the plain numbersBitmap through
     * numbersBitmapPaint, whose MULTIPLY filter applies the numbers colour.
     */
    private Bitmap numbersColorBitmap;
    private Bitmap numbersBitmap;
    private Paint numbersBitmapPaint;

    private Bitmap meshBitmap;

    /**
     * Ratio of the screen width to the unscaled mask image's width, set by setImageScale.
     * scaleImage multiplies every resource bitmap by it, so all artwork keeps its size relative to
     * the mask. For example, a 400 px screen and an 800 px mask give 0.5, and a 300 px wide hand
     * image then becomes 150 px.
     */
    private float scale;

    /**
     * Centre of the square face, screenSize / 2. Hands, gear and vector ticks rotate or radiate
     * around it.
     */
    private float mCenterX;
    private float mCenterY;

    /**
     * Loaded from assets in setupEverything before any text paint is made. The one-argument
     * createTextPaint passes it to every text paint, so paints created before the load would have
     * no typeface.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;

    // Digital clock
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalColonPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;

    //Digital watchface
    // digital (background)
    private Paint datePaint;

    private Paint watchBatteryTextPaint;
    private float watchBatteryText_yOffset;
    private float watchBatteryIcon_yOffset;

    private Paint phoneBatteryTextPaint;
    private float phoneBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset;

    private Paint weatherTextPaint;
    /**
     * Rebuilt by setWeather, which recycles the previous icon first. It is scaled to fit 80% of
     * the step slot height.
     */
    private Bitmap weatherIconBitmap;
    /**
     * Draws more than the weather icon: the step icon and every third-party complication icon also
     * use it. Its SRC_ATOP filter recolours the opaque pixels of those icons with the current text
     * colour.
     */
    private Paint weatherBitmapPaint;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;

    private Paint stepTextPaint;

    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private boolean digitalMute;

    /**
     * Shared by the ranged and plain third-party layouts of all slots. Every use first resets its
     * size with resetTextPaint and then shrinks it to fit, so its size is only meaningful right
     * after those calls.
     */
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    /**
     * Strokes the full 340 degree track behind a ranged complication; the track is skipped while
     * drawAmbient is set. compRangedValue2Paint draws the value arc over it in the seconds colour.
     */
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;

    /**
     * DST_IN keeps destination pixels only where the drawn mask bitmap is opaque. Drawing the mask
     * last in onDraw therefore cuts the finished face down to the mask's shape.
     */
    private Paint canvasMaskPaint;

    //Watchface background
    private Paint backgroundPaint;
    // tint paints
    private Paint backgroundColorTintPaint;
    // ambient color
    // ANALOG RELATED
    private Paint ambientColorTintPaint;
    /**
     * Selectors passed to setupOptions. BACKGROUND1_COLOR, BACKGROUND2_COLOR, HIGHLIGHT_COLOR,
     * GLOW_COLOR, TEXT1_COLOR and TEXT2_COLOR match none of its branches, so passing them changes
     * no paint.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;

    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;

    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;

    /**
     * Filled by setThemeColors from the colour-picker preferences, with resource colours as
     * defaults. setThemeOptionsColor pushes most of them into paints through setupOptions.
     */
    private int backgroundColor;
    private int highlight1Color;
    private int highlight2Color;
    private int glow1Color;
    private int glow2Color;
    private int ambientColor;
    private int textColor;
    private int textColor2;
    private int handsColor;
    private int secondsColor;
    private int hoursColor;
    private int minutesColor;

    private boolean isRound;

    /**
     * Selectors for setRotateDegree; they only choose a switch case and are not angles.
     */
    public static final int GEAR = 2;
    public static final int FAN = 0;

    private int backgroundRotateDegree = 0;
    /**
     * Kept between frames. When animation stops, the gear and fans are still drawn at the last
     * angle they reached, not reset to 0.
     */
    private int gearRotateDegree = 0;
    private int fanRotateDegree = 0;

    /**
     * Watch-frame image chosen by the widgetImage preference. It is drawn over the face in widget
     * output and live-wallpaper output, and setupWidgetImage sizes it through Utils from 1.48
     * times screenSize.
     */
    private Bitmap emptyWatch;
    private Bitmap fanBitmap;
    private Bitmap gearBitmap;
    //Bitmaps
    private Bitmap palletBitmap;
    /**
     * Both this bitmap and maskBitmap are scaled copies of the same mask resource. onDraw applies
     * each one once per frame through a DST_IN paint.
     */
    private Bitmap canvasMaskBitmap;
    private Bitmap maskBitmap;
    private Paint maskPaint;
    private Bitmap topBitmap;
    private Bitmap centerBitmap;

    private Paint mHandCenterPaintBitmap;
    // ambient middle point bitmap
    private Paint ambientCircleCenterPaint;

    /**
     * Shadow offsets in pixels, set in scaleAllImages as design values times scale. With scale 0.5
     * the hour shadow moves 3 px right and 4.5 px down, and the second-hand shadow 4 px right and
     * 6 px down.
     */
    private float hourShadowY;
    private float hourShadowX;
    private float minuteShadowY;
    private float minuteShadowX;
    private float secondShadowY;
    private float secondShadowX;

    private float date_xOffset;
    private float date_yOffset;
    private float digital_time_xOffset;
    private float digital_time_yOffset;
    private float digital_amPm_xOffset;
    private float digital_amPm_yOffset;

    // Draw section
    private boolean drawAmbient;
    /**
     * False while scaleAllImages or setWeather replace bitmaps. During that time onDraw paints
     * only a plain filled circle instead of the face layers.
     */
    private boolean drawClock;

    // watchface hands paint
    // analog hand update
    private Calendar analogCalendar;
    // digital time vewing
    private Calendar digitalCalendar;
    private DateFormat dateFormat;
    // Date
    private Date date;
    private SimpleDateFormat dayOfWeekFormat;
    /**
     * Whole-degree temperatures. The Fahrenheit value is the stored currentTemp, and the Celsius
     * value is its converted form. setTemp chooses between them with the isCelciusRadio
     * preference.
     */
    private int tempInFahrenheit;
    private int tempInCelcius;

    /**
     * When true, onDraw leaves imageView alone. The caller then draws palletBitmap onto its own
     * canvas through setLiveWallpaper(Canvas, float).
     */
    private boolean isLiveWallpaper = false;
    /**
     * Guards registerReceiver and unregisterReceiver. Registering twice would deliver each
     * broadcast twice, and unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Set by onVisibilityChanged. Until then onDraw skips the background and hands even when
     * drawClock is true, and only the masks touch the bitmap.
     */
    private boolean isWatchfaceReady = false;

    private float batteryText_xOffset;
    private float batteryIcon_xOffset;

    /**
     * Text drawn in the weather part of the step slot. setupEverything puts a literal value here
     * first; setWeather replaces it through setTemp.
     */
    private String currentTemp = "-°";

    /**
     * Created only in SetupTask.onPostExecute, and only when not a widget. Until then start,
     * endWatchRefresh and updateSeconds do nothing.
     */
    private Handler mHandler;

    private boolean digital_mLowBitAmbient;
    private String digital_mAmString;
    private String digital_mPmString;

    private String steps;
    /**
     * Copy of the stepsTotal preference, read again each time the step slot draws its step count.
     */
    private int stepsTotal = 0;
    // Strings
    private String dateString1;
    /**
     * Lines returned by DateFormatter. setDateStrings keeps the previous value of each field when
     * the matching line comes back null.
     */
    private String dateString2;

    private int weatherCondition;

    // digital text layout
    private float digital_mLineHeight;
    /**
     * Both battery icons are scaled in scaleAllImages to fit 70% of the watch slot height.
     */
    private Bitmap phoneIconBitmap;
    private Bitmap watchIconBitmap;
    private Paint phoneBitmapPaint;
    private Paint watchBitmapPaint;

    // Complications
    private SparseArray<Float> compWidthArray;
    /**
     * Slot geometry keyed by complication id, rebuilt in scaleAllImages as fractions of the screen
     * size. Widths and heights stay fixed. Centres move during slides: animateComp shifts
     * compXCenterArray for the watch and step slots and compYCenterArray for the digital and date
     * slots.
     */
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;

    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

    /**
     * Self-rescheduling draw loop created in onPostExecute. Each run draws one frame and posts
     * itself again after the updateTime delay. endWatchRefresh removes the pending post.
     */
    private Runnable refreshWatchRunnable;

    //Canvas
    private Canvas canvas;

    /**
     * True until the first onDraw. That first frame starts a slide for every active complication
     * and then clears the flag.
     */
    private boolean startingWatchFace = true;

    /**
     * Resting centre of each slot while it slides in. animateComp moves the plate toward this
     * value and endAnimation snaps the plate onto it. It holds a Y coordinate for the digital and
     * date slots and an X coordinate for the watch and step slots.
     */
    private SparseArray<Float> tempAnimateArray;

    private boolean stepsRequested;

    /**
     * The same plate artwork serves the watch and step slots. drawCompBackground draws the step
     * copy rotated 180 degrees about the slot centre.
     */
    private Bitmap plateBitmap;
    private Bitmap plateAmbientBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap dateAmbientPlateBitmap;

    private boolean isAnimatingPlates;

    /**
     * Tint paints whose MULTIPLY filters are set by setupOptions. Each one colours a single
     * overlay layer in backgroundNonAmbient: glow 1 and glow 2 layers, and the two tick layers for
     * highlight 1 and 2.
     */
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Bitmap digitalPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap glow1Bitmap;
    private Bitmap metalBitmap;
    private Bitmap metalGlowBitmap;
    private Bitmap metalAmbientBitmap;
    /**
     * Replaced on every widget onDraw by a new bitmap 1.4 times the face size. getWidgetBitmap
     * reads it, so it stays null until the first widget frame has been drawn.
     */
    private Bitmap widgetBitmap;

    static final String DIGITAL_COLON_STRING = ":";

    /**
     * Fixed arguments passed to DateFormatter in setDateStrings, together with the dateFormat
     * preference.
     */
    private boolean isAbrev = true;

    /**
     * Last strings used to size datePaint and stepTextPaint. Setting them back to empty, as
     * resetEverything does, forces the text to be fitted again on the next draw.
     */
    private String tempDate1 = "";
    private String tempDate2 = "";
    private String tempSteps = "";

    private int dateLines = 2;

    /**
     * Degrees per frame. setRotateDegree(GEAR) runs once per animated frame, while
     * setRotateDegree(FAN) runs four times per animated frame, once per fan.
     */
    private int gearAnimationSpeed = 1;
    // Fan and gear rotation speeds
    private int fanAnimationSpeed = 2;

    // Phone and watch battery share complication slot 2; weather and steps share slot 5.
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Keeps the in-memory switch fields in step with the settings and asks animationCheck
        // whether a plate must slide. Only the listed keys are handled. The committed keys without
        // Temp, which endAnimation writes, fall to the default case, except the isThirdPartyComp
        // keys.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Logs every changed key, including keys this class commits itself.
            Log.d(TAG, "onSharedPreferenceChanged: " + key);
            try {
                // A null key makes this String switch throw NullPointerException. The catch below
                // only logs it, so such a change is ignored.
                switch (key) {
                    // Turning a built-in Temp switch on clears the matching third-party flag in
                    // memory only, so animationCheck never sees both as on. The third-party
                    // preference itself is not rewritten here.
                    case "isDigitalSwitchTemp":
                        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitchTemp", true);
                        if (isDigitalSwitchTemp) {
                            isDigitalCompSwitch = false;
                        }
                        // animationCheck starts a slide only when the new state differs from
                        // isCompActiveArray. Repeating an unchanged value does nothing.
                        animationCheck(COMPLICATION_DIGITAL, isDigitalSwitchTemp);
                        break;
                    case "isThirdPartyCompDigital":
                        // A third-party flag arrives from its own key. Turning it on does not
                        // clear the built-in Temp flag, but drawComplications gives the
                        // third-party flag priority when both are set.
                        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
                        animationCheck(COMPLICATION_DIGITAL, isDigitalCompSwitch);
                        break;
                    case "isDateSwitchTemp":
                        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitchTemp", true);
                        if (isDateSwitchTemp) {
                            isDateCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_DATE, isDateSwitchTemp);
                        break;
                    case "isThirdPartyCompDate":
                        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
                        animationCheck(COMPLICATION_DATE, isDateCompSwitch);
                        break;
                    // Watch battery and phone battery share slot 2. Each keeps its own Temp flag,
                    // and either one keeps the slot visible.
                    case "isWatchSwitchTemp":
                        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitchTemp", false);
                        if (isWatchSwitchTemp) {
                            isWatchCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_WATCH, isWatchSwitchTemp);
                        break;
                    case "isThirdPartyCompWatch":
                        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
                        animationCheck(COMPLICATION_WATCH, isWatchCompSwitch);
                        break;
                    // Turning the phone battery on clears the watch slot's third-party flag, just
                    // as the watch battery switch does. Turning it off while the watch battery is
                    // still on moves nothing, because animationCheck's slide-out test also needs
                    // isWatchSwitchTemp to be off.
                    case "isPhoneSwitchTemp":
                        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitchTemp", false);
                        if (isPhoneSwitchTemp) {
                            isWatchCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
                        break;
                    // Weather and steps share slot 5 in the same way as the two battery readings
                    // share slot 2.
                    case "isWeatherSwitchTemp":
                        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitchTemp", false);
                        if (isWeatherSwitchTemp) {
                            isStepCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_STEP, isWeatherSwitchTemp);
                        break;
                    case "isStepSwitchTemp":
                        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitchTemp", false);
                        if (isStepSwitchTemp) {
                            isStepCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_STEP, isStepSwitchTemp);
                        break;
                    // The step slot's third-party flag follows the same pattern as the digital
                    // slot's.
                    case "isThirdPartyCompStep":
                        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
                        animationCheck(COMPLICATION_STEP, isStepCompSwitch);
                        break;
                    default:
                        break;
                }
            } catch (NullPointerException e) {
                // Any exception from a handled key is logged and dropped, so one failed change
                // leaves the other fields as they were.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered only for non-widget faces, through registerReceiver. Calendars that follow the
     * device zone are pointed at the new default zone, while calendars set to a chosen zone keep
     * it.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "default" setting follows the device zone. A stored zone id stays in force
            // until setTimeZones reads it again.
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // ACTION_TIMEZONE_CHANGED carries the new zone id in the "time-zone" extra. Time.clear
            // with that id switches the Time object to the zone before setToNow reads the clock.
            // ACTION_TIME_CHANGED has no such extra and only refreshes the time.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // The formats are rebuilt against the current default locale and bound to
            // digitalCalendar again.
            initFormats();
        }
    };

    /**
     * Only stores the arguments. Nothing can be drawn until createWatch or createWatchWidget has
     * run setup. imageView may be null; onDraw then just skips showing the result.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }


    /**
     * Runs the whole setup on the calling thread and draws one frame. It is synchronized with
     * createWatch, so two setups on the same object do not start at the same moment. createWatch
     * only starts its task inside that lock and returns at once.
     */
    public synchronized void createWatchWidget() {

        // Creates prefs, paints and the canvas. The later steps read sharedPrefs and these paints,
        // so it must come first.
        setupEverything();

        // Sets screenWidth, centres, slot layout and every scaled bitmap. setPaintTextSizes needs
        // screenWidth from here.
        scaleAllImages();
        // Text sizes are design sizes times screenWidth / 300. Called before scaleAllImages, all
        // sizes would be 0.
        setPaintTextSizes();
        // Marks the face ready and builds the date formats. For widgets no time receiver is
        // registered.
        onVisibilityChanged(true);

        // Starts the service through Utils only while the stored phoneBattery value is absent or
        // exactly "100%".
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start"); // start service
        }
        // setupEverything wrote false under this key when it started. Writing true marks the end
        // of setup.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

        // One frame is drawn here. Widgets have no refresh loop, so later frames need further
        // onDraw calls.
        onDraw();
    }

    /**
     * Runs setup on the thread pool, keeping bitmap decoding off the caller's thread. Drawing and
     * the refresh loop start in SetupTask.onPostExecute on the main thread. SetupTask catches
     * OutOfMemoryError and other exceptions, so onPostExecute runs even after a failed setup.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    //Methods
    /**
     * Sets up all paints, bitmaps, and canvas
     * for rendering graphics.
     */
    private void setupEverything() {

        // Paints, bitmaps and preferences are all rebuilt on every call, so a repeated setup
        // replaces all of them.
        Resources resources = context.getResources();

        // Every other method reads its settings from this handle, so nothing else may run before
        // this line.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // The listener lives in a field because SharedPreferences keeps only a weak reference to
        // registered listeners. A listener held nowhere else could be collected and stop receiving
        // changes.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Marks setup as in progress. createWatchWidget and SetupTask.onPostExecute write true
        // again when it is done.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        // Time object that onDraw updates with setToNow on every frame; the time receiver can
        // change its zone.
        time = new Time(); // digital

        // Must come before the first createTextPaint call, which passes this typeface to every
        // text paint.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/GILB.TTF"); // typeface

        // create a new bitmap to draw the watchface on
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        // load canvas with palletBitmap
        canvas = new Canvas(palletBitmap);

        // background bitmap paint
        backgroundBitmapPaint = new Paint();
        // backgroundBitmapPaint draws most opaque layers and the final copies of the face into
        // widget and wallpaper bitmaps. Bitmap filtering smooths layers that are scaled or
        // rotated.
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        // background tint
        backgroundColorTintPaint = new Paint();
        // White here, but setupOptions(BACKGROUND_COLOR) later replaces the colour and sets alpha
        // 50.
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
        // Widget and wallpaper output draws the ring four times as wide, 24 px against 6 px.
        if (isWidget) {
            ambientColorTintPaint.setStrokeWidth(24f);
        } else {
            ambientColorTintPaint.setStrokeWidth(6f);
        }
        // ambient circle center
        ambientCircleCenterPaint = new Paint();
        // Filled white paint for the ambient hub. analogAmbient draws its ring with
        // ambientColorTintPaint instead.
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        // tick paint
        tickPaint = new Paint();
        // Colour of the vector ticks in outline mode. setupOptions(AMBIENT_COLOR) sets it to the
        // ambient colour.
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        tickPaint.setStrokeWidth(2f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        // analog hand update calendar setting
        analogCalendar = Calendar.getInstance(); // analog hand update

        //Initializes background
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        // AM and PM are fixed strings and do not follow the device locale.
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        // White filled paint for the fallback circle in onDraw and the full circle under the
        // outline layers. analogNonAmbient also draws the centre cap bitmap with it.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.white));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        //Date
        datePaint = createTextPaint(resources.getColor(R.color.white));
        // createTextPaint sets one colour and this line replaces it. The value kept is this one,
        // until setupOptions or setColor recolours the paint.
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);

        // digital
        digitalHourPaint = createTextPaint(resources.getColor(R.color.white));
        // Draws the whole "hour:minute" string of the built-in digital clock. The minute and colon
        // paints are configured below but do not draw that string.
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = createTextPaint(resources.getColor(R.color.white));
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        // Seconds and AM/PM text start in the same resource colour. setupOptions(SECONDS_COLOR)
        // later gives the seconds text the seconds colour.
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        // Created with one colour and switched to white on the next line.
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.white));

        // battery Watch
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        // Battery text colours come from resources until setupOptions(TEXT_COLOR) runs during
        // scaleAllImages.
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        // Draws the watch battery icon. Its colour filter, not its colour, decides how the icon
        // looks.
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // One white SRC_ATOP filter is shared by the watch, phone and weather icon paints. The
        // icons' opaque pixels draw white until TEXT_COLOR installs the text colour filter.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(
                resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        // step paint
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        // Centre alignment lets the step text be positioned by its centre x, as the other slot
        // texts are.
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        // battery Phone
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // Same filter object as the watch icon paint.
        phoneBitmapPaint.setColorFilter(filter);

        // weather paint
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // This paint also draws every third-party icon, so until TEXT_COLOR replaces the filter
        // those icons appear as flat white shapes.
        weatherBitmapPaint.setColorFilter(filter);

        // analog hand update
        clockHandBitmapPaint = new Paint();
        // White base colour; AMBIENT_COLOR later adds a tint filter to this paint.
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);

        // tint setup
        clockHandTintBitmapPaint = new Paint();
        // Gets its filter from setupOptions(HANDS_COLOR).
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        // Unlike the other tint paints it gets no colour. Only the filter set by
        // setupOptions(HOURS_COLOR) affects how the overlay draws.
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

        // Draws numbersColorBitmap. Its tint comes from the MULTIPLY filter set by
        // setupOptions(NUMBER_COLOR).
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);

        // Creates mask
        canvasMaskPaint = new Paint();
        // Black colour; for the mask only the paint's transfer mode set next matters.
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the already drawn face only where the mask bitmap has alpha, clearing
        // everything outside it.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Full-colour paint for small-image complications outside ambient.
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to grey while keeping brightness.
        matrix.setSaturation(0);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(matrix));

        // Bitmap filtering for the hand centre; only configuration is done here.
        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // Text paint for the ranged and plain third-party layouts. Its size is set again before
        // each use.
        complicationTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        // Separate paint for the long-text layout, so fitting long text does not disturb the other
        // text paint.
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        // Track arc paint. Its STROKE style makes drawArc draw an outline instead of a filled
        // wedge.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Widget output gets arcs almost four times as thick, 15 px against 4 px.
        if(isWidget) {
            compRangedValue1Paint.setStrokeWidth(15f);
        }
        else {
            compRangedValue1Paint.setStrokeWidth(4f);
        }

        // Round caps extend each arc end by half the stroke width, so even a zero-length value arc
        // leaves a dot.
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        // range value 2nd
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        // Value arc paint, recoloured by setupOptions(SECONDS_COLOR).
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
        // maskPaint gets its DST_IN transfer mode on every frame in onDraw.
        maskPaint.setColor(Color.BLACK);
        maskPaint.setFilterBitmap(true);

        // Needs sharedPrefs opened above. It reads the colour values only; applying them to paints
        // happens later in scaleAllImages.
        setThemeColors();

        // Calendar for the digital clock and date formats. setTimeZones and the time receiver
        // change its zone.
        digitalCalendar = Calendar.getInstance(); // digital time vewing
        date = new Date(); // digital

        // -1 when no weather condition has been stored.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // Temperature text shown until setWeather computes the stored value.
        currentTemp = "13" + (char) 0x00B0;

        // The Temp flags start from the committed keys, not from the Temp keys the listener reads.
        // After a restart they therefore match what is drawn.
        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitch", true);
        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitch", true);
        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitch", false);
        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitch", false);
        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitch", false);
        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitch", false);

        // Third-party flags come from the same keys the listener reads, so both paths agree.
        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
    }

    /**
     * Lets the drawing code call getResources as a view would, through the stored context.
     */
    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Retrieves color values for different elements from theme selected in config activity.
     */
    private void setThemeColors() {
        // Each picker key falls back to a resource colour. For example, with no
        // backgroundColorPicker stored, backgroundColor becomes the R.color.background value.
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
        // ambientColor is loaded here, but setAmbientScreenColors reads the ambientColorPicker key
        // directly, with white as its default instead of the resource colour.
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
        // Each branch changes only the paints for its element, so callers can apply colours one
        // element at a time. An unknown filterType matches no branch and changes nothing.
        if (filterType == BACKGROUND_COLOR) { // background
            backgroundColorTintPaint.setColor(color);
            // Alpha 50 of 255 makes the tint circle about 20% opaque, whatever alpha the chosen
            // colour had.
            backgroundColorTintPaint.setAlpha(50);
        } else if (filterType == NUMBER_COLOR) { // numbers
            // MULTIPLY multiplies each channel of the artwork by the chosen colour. White areas
            // become exactly that colour and grey areas darker shades of it. For example, a
            // mid-grey pixel 128,128,128 under pure red gives 128,0,0.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);
        } else if (filterType == HANDS_COLOR) { // hands
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);
        } else if (filterType == SECONDS_COLOR) { // seconds
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);

            // The seconds colour also drives the ranged complication value arc and the digital
            // seconds text.
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);
        } else if (filterType == MINUTES_COLOR) { // minutes
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);
        } else if (filterType == HOURS_COLOR) { // hours
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        } else if (filterType == HIGHLIGHT1_COLOR) { // highlight 1
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == HIGHLIGHT2_COLOR) { // highlight 2
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == GLOW1_COLOR) { // glow 1
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == GLOW2_COLOR) { // glow 2
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
        } else if (filterType == TEXT_COLOR) { // text
            // TEXT_COLOR recolours every text paint and the icon filters in one step. The colours
            // of the hand and background tint paints are untouched.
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

            // SRC_ATOP replaces the colour of an icon's opaque pixels while keeping its alpha, so
            // icons become flat shapes in the text colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            weatherBitmapPaint.setColorFilter(filter);
            // The filter is also set on the step text paint, where it gives the drawn text the
            // same colour.
            stepTextPaint.setColorFilter(filter);
        } else if (filterType == AMBIENT_COLOR) { // ambient
            // Outline colouring: the ambient artwork paint, the vector ticks and the hand paint
            // all take the ambient colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            tickPaint.setColor(color);

            PorterDuffColorFilter handFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(handFilter);
        }
    }

    // Filter
    private void resetHandsFilter() {
        // Creates a new paint rather than clearing the old one's filter. This drops any tint set
        // by AMBIENT_COLOR and restores white with bitmap filtering.
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Reloads the theme colours from preferences and applies them. AMBIENT_COLOR and HANDS_COLOR
     * are not applied here, so their paints keep whatever filter they already had.
     */
    public void setThemeOptionsColor() {
        // Reads the colours again so that changes saved since the last call take effect.
        setThemeColors();

        // BACKGROUND_COLOR also resets the tint alpha to 50.
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(GLOW1_COLOR, glow1Color);
        setupOptions(GLOW2_COLOR, glow2Color);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
    }

    /**
     * Grayscale mode ignores the theme colours. White under MULTIPLY leaves artwork unchanged and
     * makes text white. Black turns the numbers overlay and the highlight 1 tick layer solid
     * black.
     */
    private void setThemeOptionsGrey() {
        setupOptions(BACKGROUND_COLOR, Color.WHITE);
        setupOptions(GLOW1_COLOR, Color.WHITE);
        setupOptions(GLOW2_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT1_COLOR, Color.BLACK);
        setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);
        setupOptions(NUMBER_COLOR, Color.BLACK);
        setupOptions(SECONDS_COLOR, Color.WHITE);
        setupOptions(MINUTES_COLOR, Color.WHITE);
        setupOptions(HOURS_COLOR, Color.WHITE);
        setupOptions(TEXT_COLOR, Color.WHITE);
    }


    /**
     * Chooses paint colours for the current display state. In ambient mode, or when always-ambient
     * is on, outline mode recolours text, seconds and ticks with the ambient colour, grayscale
     * mode uses the grey set and any other mode uses the theme. Outside both states the theme is
     * used.
     */
    public void setAmbientScreenColors() {
        // The inAmbientMode key is read from preferences rather than passed in, so this method
        // reflects whatever was last written there.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                // setColor is followed by setupOptions(TEXT_COLOR) with the same colour, which
                // recolours the same text paints again. setColor adds the seconds text.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                // AMBIENT_COLOR tints the hands through clockHandBitmapPaint. No resetHandsFilter
                // runs on this path, so that tint stays in place.
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                // The paint is replaced before the grey colours are applied, so no ambient tint
                // remains on the hands.
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else {
            // The normal state always removes the hand tint and applies full theme colours.
            resetHandsFilter();
            setThemeOptionsColor();
        }
    }

    /**
     * Uses DIGITAL_NORMAL_TYPEFACE, so it is only valid after setupEverything has loaded that
     * typeface.
     */
    private Paint createTextPaint(int color) {
        return createTextPaint(color, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * Anti-aliased text paint with the given colour and typeface. Size and alignment are left to
     * the caller.
     */
    protected Paint createTextPaint(int color, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Each second argument is a design text size for a 300 px wide face. resetTextPaint scales it
     * to the real width, so scaleAllImages must have set screenWidth first.
     */
    public void setPaintTextSizes() {
        // Only the round layout exists, so the flag is set unconditionally.
        isRound = true;
        {
            // On a 300 px face the date text starts at 15 px. Draw code later shrinks it to fit
            // the slot.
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

    /**
     * Size = textSize × screenWidth / 300. A textSize of 23 on a 450 px face gives 34.5 px, and on
     * a 300 px face exactly 23. synchronized keeps a concurrent resize on another thread from
     * interleaving with this write.
     */
    synchronized private void resetTextPaint(Paint paint, int screenSize, int textSize) {
        paint.setTextSize(textSize * (screenWidth / 300f));
    }

    /**
     * Outline recolouring: every text paint, including seconds and AM/PM, and the three icon
     * filters take one colour. Bitmap tint paints are not touched.
     */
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
        // SRC_ATOP keeps icon alpha and replaces colour, giving flat icons in the chosen colour.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint.setColorFilter(colorFilter);
    }

    private String formatTwoDigitNumber(int hour) {
        // Zero-pads to two digits: 7 gives "07" and 12 stays "12". Formatting uses the default
        // locale.
        return String.format("%02d", hour);
    }

    private String getAmPmString(int amPm) {
        // Calendar.AM_PM is 0 for AM and 1 for PM; any other value gives the PM string.
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    /**
     * Reads the committed keys, not the listener's Temp fields, so it reports what
     * drawComplications will draw. A slot is active when any of its built-in or third-party
     * switches is on; any other id is never active.
     */
    private boolean isCompActive(int compID) {
        switch (compID) {
            case COMPLICATION_DIGITAL:
                return sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
            case COMPLICATION_DATE:
                return sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDate", false);
            case COMPLICATION_WATCH:
                // The watch slot counts as active if either battery reading or its third-party
                // flag is on.
                return sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
            case COMPLICATION_STEP:
                return sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompStep", false);
        }
        // Reached only for ids outside the four slots, such as COMPLICATION_PHONE.
        return false;
    }

    /**
     * Builds layout and scaled bitmaps for the current screenSize. drawClock stays false until the
     * end, so an onDraw during this work paints only the fallback circle.
     */
    public void scaleAllImages() {
        drawClock = false;
        // The face is square; width and height both equal screenSize.
        screenWidth = screenHeight = screenSize;
        mCenterX = mCenterY = screenSize / 2.0f;
        // All per-slot arrays are recreated rather than cleared, so any slide in progress is
        // dropped and every slot starts idle.
        compXCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        tempAnimateArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        isAnimatingArray = new SparseArray<Boolean>(COMPLICATION_IDS.length);
        isArrivingArray = new SparseArray<Boolean>(COMPLICATION_IDS.length);
        isCompActiveArray = new SparseArray<Boolean>(COMPLICATION_IDS.length);

        for (int i : COMPLICATION_IDS) {
            isAnimatingArray.put(i, false);
        }
        for (int i : COMPLICATION_IDS) {
            // Every slot starts with the slide-in direction, so the slides started on the first
            // onDraw bring plates onto the face.
            isArrivingArray.put(i, true);
        }
        for (int i : COMPLICATION_IDS) {
            // Active flags come from the committed keys, so slots that are already on are not
            // started a second time by animationCheck.
            isCompActiveArray.put(i, isCompActive(i));
        }

        // On a 400 px face the digital centre is (200, 104.1), the date centre (200, 294.7), the
        // watch centre (102.8, 200) and the step centre (297.2, 200). Digital and date slots are
        // 79.8 × 26.4 px, and the side slots 73.8 × 35.1 px.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f);
        // These side-slot X values hold only until startAnimation or resetCompCenters runs. Those
        // use 0.2708177 and 0.72768193, about 108.3 and 291.1 px on a 400 px face.
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.25692424f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.7430758f);
        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.2603151f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.73668414f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.5f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.5f);
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.19954988f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.19954988f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.18454614f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.18454614f);
        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.0660165f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.0660165f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.087771945f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.087771945f);

        // Sets scale from the mask resource. It must come before any scaleImage call, since every
        // scaled size is multiplied by scale.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        // Applies the theme first. setAmbientScreenColors then overrides it with outline or grey
        // colours when an ambient state is on.
        setThemeOptionsColor();
        setAmbientScreenColors();
        setNumbers();

        {
            // Every layer is scaled by scale because the third argument is false. The width
            // argument only matters when isSmaller is true.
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
            // Widgets load the frame image here so that onDraw can centre it over the face.
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }
        // Icons fit 70% or 80% of the slot height through scaleBitmap, keeping their aspect ratio.
        // With a 35.1 px watch slot the icon's longer side is about 24.6 px.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(COMPLICATION_WATCH) * 0.7f, true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(COMPLICATION_WATCH) * 0.7f, true);
        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP) * 0.8f, true);
        // Two scaled copies of the same mask resource, each applied once per frame in onDraw.
        maskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        // setWeather sizes the weather icon from compHeightArray, so it must run after the slot
        // sizes above are set. It also sets drawClock back to true.
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        // Shadow offsets are design pixels times scale, so shadows keep the same proportion on
        // every screen size.
        hourShadowX = 6f * scale;
        hourShadowY = 9f * scale;
        minuteShadowX = 6f * scale;
        minuteShadowY = 9f * scale;
        secondShadowX = 8f * scale;
        secondShadowY = 12f * scale;

        // Animated complications start outside the visible area
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // The centres move just beyond the screen edges. The digital plate's centre goes 27.6%
            // of its height above the top, so with a 200 px tall plate it starts at -55.3 px. The
            // date plate moves the same distance below the bottom.
            compYCenterArray.put(COMPLICATION_DIGITAL, 0f - digitalPlateBitmap.getHeight() * 0.27628866f);
            compYCenterArray.put(COMPLICATION_DATE, screenHeight + datePlateBitmap.getHeight() * 0.27628866f);
            compXCenterArray.put(COMPLICATION_WATCH, 0f - plateBitmap.getWidth() * 0.5f);
            compXCenterArray.put(COMPLICATION_STEP, screenWidth + plateBitmap.getWidth() * 0.5f);
        }
        // From here onDraw may draw the full face again.
        drawClock = true;
    }

    /**
     * Used when slides are disabled. Every slot, and its target in tempAnimateArray, is set
     * straight to its resting centre, so endAnimation has nothing to move.
     */
    private void resetCompCenters() {
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.2708177f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.72768193f);
        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.2603151f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.73668414f);
        tempAnimateArray.put(COMPLICATION_WATCH, screenWidth * 0.2708177f);
        tempAnimateArray.put(COMPLICATION_STEP, screenWidth * 0.72768193f);
        tempAnimateArray.put(COMPLICATION_DIGITAL, screenHeight * 0.2603151f);
        tempAnimateArray.put(COMPLICATION_DATE, screenHeight * 0.73668414f);
    }


    /**
     * Decodes the unscaled mask only to read its width, then recycles it. scale = screenWidth /
     * mask width; for a 400 px screen and an 800 px mask, 400 / 800 = 0.5.
     */
    private void setImageScale(Resources resources, int resImagePath) {
        Log.d(TAG, "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, resImagePath);
        // Float division keeps fractions: 390 / 800 gives 0.4875, not 0.
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);
        // The field is replaced by the scaled background in scaleAllImages before any draw reads
        // it.
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With isSmaller false every bitmap is scaled by scale. With true, only bitmaps wider than
     * scaleWidth + 1 are scaled, and narrower ones are returned unchanged. The source bitmap is
     * not recycled here.
     */
    private Bitmap scaleImage(Bitmap bitmap, int scaleWidth, boolean isSmaller) {
        Bitmap returnBitmap = bitmap;
        if (isSmaller) {
            if (bitmap.getWidth() > scaleWidth + 1) {
                returnBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            }
        } else {
            // The size is truncated by the int casts: a 301 px image at scale 0.5 becomes 150 px.
            returnBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        }
        return returnBitmap;
    }

    /**
     * Rebuilds everything for live-wallpaper use. isWidget is true during the rebuild so that
     * scaleAllImages loads emptyWatch, which setLiveWallpaper(Canvas, float) draws. Setup then
     * runs synchronously through createWatchWidget before live-wallpaper mode is switched on.
     */
    public void resetEverything() {
        // All bitmaps are recycled before the rebuild; nothing may be drawn in between.
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        // Clearing the cached strings forces the date and step text to be fitted again at the new
        // sizes.
        tempDate1 = "";
        tempDate2 = "";
        tempSteps = "";
    }

    /**
     * Draws the current face and its watch frame onto a wallpaper canvas. leftX is the horizontal
     * centre to use, and it is kept only when wallpaperSize is 0; otherwise the canvas centre is
     * used. Placement 2 puts the frame's top at 2.5% of the height, 3 puts its bottom at 66%, and
     * any other value puts its bottom 14% above the canvas bottom.
     */
    public void setLiveWallpaper(Canvas canvas, float leftX) {
        float centerY;
        // With a null canvas nothing is drawn.
        if (canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    // Integer division: a 1081 px wide canvas gives 540.
                    leftX = canvas.getWidth() / 2;
                }

                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    // With a 2000 px tall canvas and a 600 px tall frame, the frame's top sits at
                    // 50 px and its centre at 350 px.
                    centerY = canvas.getHeight() * 0.025f + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    centerY = canvas.getHeight() * 0.66f - emptyWatch.getHeight() / 2;
                } else {
                    // The frame's bottom ends at 86% of the height: 1720 px on a 2000 px canvas.
                    centerY = canvas.getHeight() - canvas.getHeight() * 0.14f - emptyWatch.getHeight() / 2;
                }

                // The face and the frame share one centre, and the frame is drawn second, over the
                // face.
                canvas.drawBitmap(palletBitmap, leftX - palletBitmap.getWidth() / 2, centerY - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, leftX - emptyWatch.getWidth() / 2, centerY - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                // Out of memory triggers a full rebuild through the widget path, as in
                // resetEverything. This call draws nothing more; the next call uses the new
                // bitmaps.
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


    /**
     * Returns widgetBitmap unchanged when the smaller screen side exceeds its width. Otherwise it
     * returns a square copy scaled to the smaller side. Returns null if scaling fails, including on
     * out of memory.
     */
    public Bitmap getWidgetBitmap() {
        // The display size decides whether the widget bitmap must be shrunk.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenW = size.x;
        int screenH = size.y;
        // Example: a 1080 × 1920 display and a 560 px widget bitmap give 1080 > 560, so the bitmap
        // is returned as is. A display whose smaller side is 420 px would instead get a 420 × 420
        // copy.
        if (smaller(screenW, screenH) > widgetBitmap.getWidth()) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(screenW, screenH), smaller(screenW, screenH),
                        true);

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
     * Selects one of eight frame images by index 0 to 7 and sizes it through Utils from 1.48 times
     * screenSize. Any other index leaves emptyWatch unchanged, which on the first setup means it
     * stays null.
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
     * Returns the scaled bitmap, or null instead of throwing when scaling fails or memory runs
     * out.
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
     * Draws 12 radial lines at 30 degree steps, starting at 12 o'clock, from the inner radius out
     * to the face edge. Faces larger than 300 px get 50 px long ticks and smaller faces 10 px.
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
            // Angle in radians: index 3 gives π/2, the 3 o'clock position.
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            // y uses -cos because screen y grows downward. Angle 0 then gives (0, -r), straight up
            // from the centre.
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            // On a 400 px face the 12 o'clock tick runs from (200, 50) to (200, 0).
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap through this.canvas. It updates the time, reloads data for
     * widgets, steps slide animations, draws the face, applies the masks and then shows or
     * composes the result.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        long now = System.currentTimeMillis();
        // analogCalendar is set here and set again in drawAnalog before the hand angles are read.
        analogCalendar.setTimeInMillis(now);

        // time is updated every frame.
        time.setToNow();

        // Widgets have no preference-driven loop, so each frame reloads weather, the frame image,
        // colours and time zones.
        if (isWidget) {
            setWeather();
            int widgetImage = sharedPrefs.getInt("widgetImage", 0);
            setupWidgetImage(widgetImage);
            setAmbientScreenColors();
            setTimeZones();
        }


        if (startingWatchFace) {
            for (int complicationId : COMPLICATION_IDS) {
                if (isCompActive(complicationId)) {
                    // The true argument only chooses the start positions. The first frame's
                    // direction comes from isArrivingArray, which scaleAllImages filled with true.
                    startAnimation(complicationId, true);
                }
            }
            // Cleared so later frames never restart the start-up slides.
            startingWatchFace = false;
        }

        // Each sliding slot moves one step per frame. endAnimation clears the slot's flag once the
        // target is reached.
        for (int complicationId : COMPLICATION_IDS) {
            if (isAnimatingArray.get(complicationId)) {
                animateComp(complicationId, isArrivingArray.get(complicationId));
            }
        }

        // Background
        if (drawClock) {
            // drawClock true with isWatchfaceReady false draws nothing here, and the bitmap keeps
            // its previous contents.
            if (isWatchfaceReady) {
                // drawBackground sets drawAmbient for the frame, which the complication and plate
                // drawing read. It must run before the hands are drawn over it.
                drawBackground(this.canvas);
                // The hands go last, over plates and numbers.
                drawAnalog(this.canvas, time);
            }

        } else {
            // Shown while bitmaps are being replaced: a plain circle as wide as the canvas in
            // backgroundPaint.
            this.canvas.drawCircle(this.canvas.getWidth() / 2, this.canvas.getHeight() / 2,
                    this.canvas.getWidth() / 2, backgroundPaint);
        }


        try {
            // Masking after all layers clears everything outside the mask, including hand or plate
            // pixels drawn past the face edge. A missing bitmap is logged and the frame continues.
            this.canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The transfer mode is set on every frame; this pass uses the second copy of the mask.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            this.canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A widget frame is composed into a new square bitmap 1.4 times screenSize. For a 300 px
        // face that is 420 px, with the face placed at (60, 60). The frame image is centred on the
        // same point.
        if (isWidget) {
            int bitmapSize = (int) (screenSize * 1.4);
            // A new bitmap on every widget frame; getWidgetBitmap returns the latest one.
            widgetBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);

            int canvasWidth = widgetCanvas.getWidth();
            int canvasHeight = widgetCanvas.getHeight();

            int bitmapReferenceWidth = canvasWidth / 2;
            int bitmapReferenceHeight = canvasHeight / 2;

            // Offset = half the canvas minus half the face, for example 210 - 150 = 60 for a 300
            // px face.
            int bitmapEffectiveWidth = bitmapReferenceWidth - (palletBitmap.getWidth() / 2);
            int bitmapEffectiveHeight = bitmapReferenceHeight - (palletBitmap.getHeight() / 2);

            widgetCanvas.drawBitmap(palletBitmap, bitmapEffectiveWidth, bitmapEffectiveHeight, backgroundBitmapPaint);

            bitmapEffectiveWidth = bitmapReferenceWidth - (emptyWatch.getWidth() / 2);
            bitmapEffectiveHeight = bitmapReferenceHeight - (emptyWatch.getHeight() / 2);

            // The frame is drawn after the face, so it lies over it.
            widgetCanvas.drawBitmap(emptyWatch, bitmapEffectiveWidth, bitmapEffectiveHeight, backgroundBitmapPaint);


        } else {
            // A live wallpaper draws palletBitmap itself, so imageView is left alone.
            if (!isLiveWallpaper) {
                if (imageView != null)
                    imageView.setImageBitmap(palletBitmap);
            }
        }

    }

    /**
     * Chooses the outline layers only in outline mode while in ambient mode or always-ambient.
     * Grayscale and colour modes keep the full background even in ambient. It also sets
     * drawAmbient, which the plate and complication drawing read later in the same frame.
     */
    private void drawBackground(Canvas canvas) {
        // Choose between the ambient and the non-ambient background
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {

            // The ambient state comes from the inAmbientMode preference, written outside this
            // class.
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {

                // drawAmbient must be set before backgroundAmbient draws the plates, which pick
                // their ambient artwork from it.
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {

                drawAmbient = false;

                backgroundNonAmbient(canvas);
            }


        } else {
            // Always-ambient follows the same mode rule as real ambient mode.
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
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
     * Outline look, drawn back to front: a full circle in backgroundPaint, the tinted outline
     * artwork, the complications, then vector ticks on top.
     */
    private void backgroundAmbient(Canvas canvas) {

        // backgroundPaint is white, so this circle fills the whole face before the outline layers.
        canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundPaint);
        // The drawBitmap call ignores the paint's STROKE style but applies its MULTIPLY filter,
        // tinting the artwork with the ambient colour.
        canvas.drawBitmap(metalAmbientBitmap,
                (canvas.getWidth() / 2) - (metalAmbientBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (metalAmbientBitmap.getHeight() / 2),
                ambientColorTintPaint);

        canvas.drawBitmap(backgroundAmbientBitmap,
                (canvas.getWidth() / 2) - (backgroundAmbientBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (backgroundAmbientBitmap.getHeight() / 2),
                ambientColorTintPaint);

        // Complications are skipped when drawComps says so, in ambient mode with isDrawCompsSwitch
        // off.
        if (drawComps()) {
            drawDigital(canvas);
        }


        // Ticks are drawn last so plates cannot cover them.
        drawTicks(canvas);

    }

    /**
     * FAN steps the shared fan angle and GEAR steps the gear angle; other ids do nothing. The fan
     * turns four times faster and in reverse while isAnimatingPlate() is true. Each angle resets
     * to 0 once it reaches a full turn, so it stays within -359..359.
     */
    private void setRotateDegree(int id) {
        // Only FAN and GEAR change an angle; other ids are ignored.
        switch (id) {
            case FAN:
                if (isAnimatingPlate()) {
                    // While any plate slides, each call subtracts 8 with the default speed of 2,
                    // so the fans spin backwards. Four calls per frame move the shared angle 32
                    // degrees.
                    fanRotateDegree -= fanAnimationSpeed * 4;
                    if (fanRotateDegree <= -360) {
                        fanRotateDegree = 0;
                    }

                } else {
                    // Forward rate with the default speed: 2 degrees per call, 8 per frame across
                    // the four fans.
                    fanRotateDegree += fanAnimationSpeed;
                    if (fanRotateDegree >= 360) {
                        fanRotateDegree = 0;
                    }
                }


                break;
            case GEAR:
                // The gear turns counter-clockwise, 1 degree per animated frame with the default
                // speed.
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
     * Returns an angle from 0 to 360 inclusive.
     */
    private int getRandomDegree() {
        return new Random().nextInt(361);
    }

    /**
     * Full-colour layers drawn back to front: background, optional tint circle, rotating gear,
     * mesh, optional glow 2, metal, four fans, complications, optional glow 1, top layer, both
     * tick layers, then numbers. The top layer and ticks are drawn after the plates.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        // Background
        canvas.drawBitmap(backgroundBitmap,
                (canvas.getWidth() / 2) - (backgroundBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (backgroundBitmap.getHeight() / 2),
                backgroundBitmapPaint);

        // Color tint for background
        if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
            // The tint circle covers the whole face at the alpha set by setupOptions.
            canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);
        }

        // Gears animation
        if (!sharedPrefs.getBoolean("inAmbientMode", false) &&
                sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // Only animated frames change the angle. The else branch draws the gear at the angle
            // it last reached.
            setRotateDegree(GEAR);
            canvas.save();
            // Rotating the canvas about the face centre turns the centred gear image in place.
            // save and restore keep the rotation from affecting later layers.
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
            // setRotateDegree(FAN) again. The angle therefore advances four steps per frame, and
            // each fan ends up at a different angle. Moving these calls changes the visible speed.
            setRotateDegree(FAN);
            // Fans sit near the four corners of the face, about 19.7% or 80.4% of the width and
            // 26.4% or 73.6% of the height.
            canvas.save();
            // Each fan rotates about its own centre, so it spins in place.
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
            setRotateDegree(FAN);
            canvas.save();
            // Each fan has a fixed angle offset on top of the shared angle: 0, +75, -100 and +200
            // degrees. Even without animation the four fans therefore show different angles.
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
            // Third call in the frame, so this fan uses the angle after three steps.
            setRotateDegree(FAN);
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
            setRotateDegree(FAN);
            canvas.save();
            // Fourth fan, with offset 200 degrees, after the fourth step of the frame.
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
            // Complications are drawn between the fans and the top layer, so the top artwork,
            // ticks and numbers are drawn over the plates.
            drawDigital(canvas);
        }

        // Glow background and mesh
        if (sharedPrefs.getBoolean("isGlow1Switch", false)) {
            // Optional glow layer in the glow 1 colour.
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

        // Bottom ticks take highlight 1 and the upper ticks highlight 2; in grayscale mode
        // highlight 1 is black.
        canvas.drawBitmap(ticksBottomBitmap,
                (canvas.getWidth() / 2) - (ticksBottomBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (ticksBottomBitmap.getHeight() / 2),
                colorHighlight1TintBitmapPaint);

        canvas.drawBitmap(ticksBitmap,
                (canvas.getWidth() / 2) - (ticksBitmap.getWidth() / 2),
                (canvas.getHeight() / 2) - (ticksBitmap.getHeight() / 2),
                colorHighlight2TintBitmapPaint);

        // The numbers are the last background layer; the hands are drawn over them afterwards.
        drawNumbers(canvas);

    }

    /**
     * Loads the stored icon for a third-party complication from an icons folder under the app's
     * data directory. The file name is the first part of SHARED_PREF_NAME plus the slot name.
     * Returns null when the file is absent or cannot be decoded, because decodeFile returns null
     * in those cases.
     */
    private Bitmap getIcon(int id) {
        Bitmap bitmap = null;
        File file = null;
        File iconsDir = new File(Environment.getDataDirectory()
                + "/data/" + context.getPackageName() + "/icons/");
        // The prefix is the part of the prefs name before its first underscore.
        String[] prefParser = SHARED_PREF_NAME.split("_");

        switch (id) {
            case COMPLICATION_DIGITAL:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                file = new File(iconsDir + "/" + prefParser[0] + "_COMPLICATION_STEP_icon.png");
                break;
            default:
                break;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps the icon's alpha, which the SRC_ATOP icon paints depend on.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoded from disk on every call; no bitmap is cached between frames.
            bitmap = BitmapFactory
                    .decodeFile(file.getAbsolutePath(), options);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Fits bm inside a maxSize square while keeping its aspect ratio. The smaller of the two
     * ratios decides: a 200 × 100 icon with maxSize 50 gives min(0.25, 0.5) = 0.25, so 50 × 25.
     * Small images are enlarged the same way. On null input or any scaling failure the input
     * bitmap is returned.
     */
    public Bitmap scaleBitmap(Bitmap bm, float maxSize, boolean useFilter) {
        Bitmap resizedBitmap;
        try {
            float scaleFactor = Math.min(maxSize / bm.getWidth(),
                    maxSize / bm.getHeight());

            // Rounding can reach 0 for a very thin image. createScaledBitmap then throws, and the
            // catch returns the unscaled input.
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
     * Returns a window of tickerSize characters starting at startCharacter, cut short at the end
     * of the text. Text no longer than tickerSize comes back whole. Example: "Saturday" (8
     * characters), start 5, size 6 gives an end of 11, past 8, so the result is "day".
     */
    private String getTickerText(String sourceText, int startCharacter,
                                 int tickerSize) {
        String finalText = "";
        int sourceTextLength = sourceText.length();
        int lastCharacterIndex = startCharacter + tickerSize;
        if (sourceText.length() > tickerSize) {
            try {
                // A start beyond the text length makes substring throw; the catch then returns the
                // whole text.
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
     * When tickerSpeed is 0 the start advances one character per call and wraps to 0 at the last
     * character; any other speed leaves it unchanged. For "Saturday", start 7 wraps to 0.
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

    /**
     * Shrinks the paint's size one pixel at a time until the text fits elementWidth, and returns
     * the size left on the paint. It never enlarges, so callers reset the size first. Example: 20
     * px text measuring 120 px for a 100 px slot steps down to 16 px, where it measures about 96
     * px.
     */
    private float resizePaintTextSize(String text, float elementWidth, Paint paint) {
        float textSize = paint.getTextSize();
        boolean isFitting = false;
        // Empty text measures 0, so the size stays as it was.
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

    /**
     * Marks a slot as sliding and sets its start position when slides are enabled. For a slide-in
     * it records the resting centre in tempAnimateArray and moves the plate off screen; for a
     * slide-out it puts the plate at its resting centre. With slides disabled it places every slot
     * at rest, and the next animateComp call ends at once.
     */
    private void startAnimation(int compId, boolean isComeOn) {
        Log.d(TAG, "startAnimation: " + isComeOn);
        isAnimatingPlates = true;
        // onDraw calls animateComp for this slot on every frame while this flag stays true.
        isAnimatingArray.put(compId, true);

        // Slides run only when isAnimated is on, outside widgets and outside always-ambient.
        // Otherwise all plates sit at rest.
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (isComeOn) {
                // Remember the resting position and move the plate off screen
                switch (compId) {
                    case COMPLICATION_DIGITAL:
                        // The resting center is a fixed fraction of the screen size. On a 400 px
                        // tall screen the digital plate rests at about 104 px and the date plate
                        // at about 295 px.
                        tempAnimateArray.put(COMPLICATION_DIGITAL, screenHeight * 0.2603151f);
                        compYCenterArray.put(compId, 0 - digitalPlateBitmap.getHeight() * 0.27628866f);
                        break;
                    case COMPLICATION_DATE:
                        tempAnimateArray.put(COMPLICATION_DATE, screenHeight * 0.73668414f);
                        compYCenterArray.put(compId, screenHeight + datePlateBitmap.getHeight() * 0.27628866f);
                        break;
                    case COMPLICATION_WATCH:
                        tempAnimateArray.put(COMPLICATION_WATCH, screenWidth * 0.2708177f);
                        compXCenterArray.put(COMPLICATION_WATCH, 0 - plateBitmap.getWidth() * 0.5f);
                        break;
                    case COMPLICATION_STEP:
                        tempAnimateArray.put(COMPLICATION_STEP, screenWidth * 0.72768193f);
                        compXCenterArray.put(COMPLICATION_STEP, screenWidth + plateBitmap.getWidth() * 0.5f);
                        break;
                }
            } else {
                // A slide-out starts from the resting centre, whatever position the plate had
                // before.
                switch (compId) {
                    case COMPLICATION_DIGITAL:
                        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.2603151f);
                        break;
                    case COMPLICATION_DATE:
                        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.73668414f);
                        break;
                    case COMPLICATION_WATCH:
                        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.2708177f);
                        break;
                    case COMPLICATION_STEP:
                        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.72768193f);
                        break;
                }
            }
        } else {
            // Sets every slot and its target to rest, not only compId.
            resetCompCenters();
        }
    }

    /**
     * Finishes a slide. With slides on, a slide-in snaps the plate to its stored target, and a
     * slide-out parks it off screen and commits every switch of the slot as off. With slides off,
     * the six built-in Temp flags are copied to the committed keys at once. Then the slot stops
     * sliding, its next direction flips and its active flag is recomputed.
     */
    private void endAnimation(int compId, boolean isComeOn) {
        Log.d(TAG, "endAnimation: ");
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (isComeOn) {
                switch (compId) {
                    case COMPLICATION_DIGITAL:
                        // Snapping to the target removes any overshoot of the last partial step.
                        compYCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                    case COMPLICATION_DATE:
                        compYCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                    case COMPLICATION_WATCH:
                        compXCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                    case COMPLICATION_STEP:
                        compXCenterArray.put(compId, tempAnimateArray.get(compId));
                        break;
                }
            } else {
                switch (compId) {
                    case COMPLICATION_DIGITAL:
                        // The digital plate parks 27.6% of its height above the top edge, the same
                        // place a slide-in starts from.
                        compYCenterArray.put(compId, 0 - digitalPlateBitmap.getHeight() * 0.27628866f);
                        // Each commit writes synchronously. Committing isThirdPartyCompDigital
                        // runs the listener, which reads false into isDigitalCompSwitch and calls
                        // animationCheck.
                        prefEditor.putBoolean("isDigitalSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDigital", false).commit();
                        break;
                    case COMPLICATION_DATE:
                        compYCenterArray.put(compId, screenHeight + datePlateBitmap.getHeight() * 0.27628866f);
                        prefEditor.putBoolean("isDateSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDate", false).commit();
                        break;
                    case COMPLICATION_WATCH:
                        compXCenterArray.put(COMPLICATION_WATCH, 0 - plateBitmap.getWidth() * 0.5f);
                        prefEditor.putBoolean("isWatchSwitch", false).commit();
                        prefEditor.putBoolean("isPhoneSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompWatch", false).commit();
                        break;
                    case COMPLICATION_STEP:
                        compXCenterArray.put(COMPLICATION_STEP, screenWidth + plateBitmap.getWidth() * 0.5f);
                        prefEditor.putBoolean("isWeatherSwitch", false).commit();
                        prefEditor.putBoolean("isStepSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompStep", false).commit();
                        break;
                }
            }
        } else {
            // Third-party keys are left as they are, so a slot whose third-party flag is on stays
            // active.
            prefEditor.putBoolean("isDigitalSwitch", isDigitalSwitchTemp).commit();
            prefEditor.putBoolean("isDateSwitch", isDateSwitchTemp).commit();
            prefEditor.putBoolean("isWatchSwitch", isWatchSwitchTemp).commit();
            prefEditor.putBoolean("isPhoneSwitch", isPhoneSwitchTemp).commit();
            prefEditor.putBoolean("isWeatherSwitch", isWeatherSwitchTemp).commit();
            prefEditor.putBoolean("isStepSwitch", isStepSwitchTemp).commit();
        }
        // Clearing this flag stops onDraw from calling animateComp for the slot.
        isAnimatingArray.put(compId, false);
        // Stores the opposite direction: after a slide-in, the next slide on this slot moves out.
        isArrivingArray.put(compId, !isComeOn);
        // isCompActive reads the keys committed above, so the flag matches what the next frame
        // draws.
        isCompActiveArray.put(compId, isCompActive(compId));
    }

    /**
     * True while any slot is sliding. setRotateDegree uses it to spin the fans faster and
     * backwards.
     */
    private boolean isAnimatingPlate() {
        for (int compId : COMPLICATION_IDS) {
            if (isAnimatingArray.get(compId)) return true;
        }
        return false;
    }

    /**
     * Moves a sliding plate one step toward its target and calls endAnimation once the next step
     * would reach or pass it. Example on a 400 px face with a 200 px tall digital plate: sliding
     * in from -55.3 to 104.1 with 7 px steps takes 22 moves, and the 23rd call snaps it to 104.1.
     */
    private void animateComp(int compId, boolean isComeOn) {
        // Pixels moved per frame
        int animationTime = screenSize > 300 ? 7 : 3;
        // With slides disabled every call ends the slide immediately.
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (isComeOn) {
                switch (compId) {
                    case COMPLICATION_DIGITAL:
                        // The digital plate slides down, the date plate up, the watch plate right
                        // and the step plate left while arriving.
                        if (compYCenterArray.get(compId) + animationTime < tempAnimateArray.get(compId)) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case COMPLICATION_DATE:
                        if (compYCenterArray.get(compId) - animationTime > tempAnimateArray.get(compId)) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case COMPLICATION_WATCH:
                        if (compXCenterArray.get(compId) + animationTime < tempAnimateArray.get(compId)) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case COMPLICATION_STEP:
                        if (compXCenterArray.get(compId) - animationTime > tempAnimateArray.get(compId)) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                }
            } else {
                switch (compId) {
                    case COMPLICATION_DIGITAL:
                        // Slide-out targets are the same off-screen positions that endAnimation
                        // parks the plates at.
                        if (compYCenterArray.get(compId) - animationTime > 0 - digitalPlateBitmap.getHeight() * 0.27628866f) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case COMPLICATION_DATE:
                        if (compYCenterArray.get(compId) + animationTime < screenHeight + datePlateBitmap.getHeight() * 0.27628866f) {
                            compYCenterArray.put(compId, compYCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case COMPLICATION_WATCH:
                        if (compXCenterArray.get(compId) - animationTime > 0 - plateBitmap.getWidth() * 0.5f) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) - animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                    case COMPLICATION_STEP:
                        if (compXCenterArray.get(compId) + animationTime < screenWidth + plateBitmap.getWidth() * 0.5f) {
                            compXCenterArray.put(compId, compXCenterArray.get(compId) + animationTime);
                        } else {
                            endAnimation(compId, isComeOn);
                        }
                        break;
                }
            }
        } else {
            // Ends at once, which with slides off commits all Temp switches through endAnimation.
            endAnimation(compId, isComeOn);
        }
    }

    /**
     * Re-checks one slot against its in-memory switch fields and starts a slide when they disagree
     * with the shown state. Exceptions are logged and dropped.
     */
    public void updateAnimations(int compId) {
        Log.d(TAG, "updateAnimations: ");
        try {
            switch (compId) {
                case COMPLICATION_DIGITAL:
                    animationCheck(COMPLICATION_DIGITAL, isDigitalSwitchTemp);
                    break;
                case COMPLICATION_DATE:
                    animationCheck(COMPLICATION_DATE, isDateSwitchTemp);
                    break;
                case COMPLICATION_WATCH:
                    // The shared slots are re-checked only while idle, so a running slide is not
                    // restarted. Both switches are then tried in turn.
                    if (!isAnimatingArray.get(COMPLICATION_WATCH)) {
                        animationCheck(COMPLICATION_WATCH, isWatchSwitchTemp);
                        // If the first check already started a slide, this second check still
                        // compares against the unchanged isCompActiveArray.
                        animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
                    }
                    break;
                case COMPLICATION_STEP:
                    if (!isAnimatingArray.get(COMPLICATION_STEP)) {
                        animationCheck(COMPLICATION_STEP, isStepSwitchTemp);
                        animationCheck(COMPLICATION_STEP, isWeatherSwitchTemp);
                    }
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a slide only when the requested direction disagrees with isCompActiveArray. A
     * slide-in needs the slot inactive and any of its switches on; a slide-out needs it active and
     * all switches off. isComeOn only picks which test applies. Example: with the watch slot
     * active and the phone switch on, turning the watch switch off passes false, but nothing
     * moves.
     */
    private void animationCheck(int compId, boolean isComeOn) {
        Log.d(TAG, "animationCheck: ");
        switch (compId) {
            case COMPLICATION_DIGITAL:
                if (isComeOn) {
                    // The switch fields are read again here, so the passed flag alone never forces
                    // a slide.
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
            case COMPLICATION_DATE:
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
            case COMPLICATION_WATCH:
                if (isComeOn) {
                    // Any one of the watch, phone or third-party switches brings the shared slot
                    // in.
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
            case COMPLICATION_STEP:
                if (isComeOn) {
                    // The step slot follows the same rule with weather, steps and its third-party
                    // flag.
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

    /**
     * Draws the slot's plate at its current centre, using the ambient plate and tint paint when
     * drawAmbient is set. Digital and date plates stay horizontally centred and follow only the Y
     * centre.
     */
    private void drawCompBackground(Canvas canvas, int compId) {
        switch (compId) {
            case COMPLICATION_DIGITAL:
                // The digital plate's top is 71.5% of its height above the slot centre, so the
                // centre falls near the plate's lower part. The date plate uses 27.6%.
                if (drawAmbient) {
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
            case COMPLICATION_DATE:
                if (drawAmbient) {
                    canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(compId) - dateAmbientPlateBitmap.getHeight() * 0.27628866f,
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2,
                            compYCenterArray.get(compId) - datePlateBitmap.getHeight() * 0.27628866f,
                            backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_WATCH:
                if (drawAmbient) {
                    // Side plates are shifted left by 5.96% of the screen width from the slot
                    // centre: 23.9 px on a 400 px face.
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
            case COMPLICATION_STEP:
                // Same plate as the watch complication, mirrored around its center
                canvas.save();
                // Rotating 180 degrees about the slot centre turns the same leftward offset into a
                // rightward one and mirrors the artwork.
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

    /**
     * *********************************************
     * ************* Complications *****************
     * *********************************************
     */

    private void drawComplications(int complicationId, Canvas canvas) {
        // Draws one slot. The third-party flag takes priority over the built-in content.
        // Third-party data is one preference string of seven underscore-separated fields: hasIcon,
        // title, text, value, minimum, maximum and isLongText. The layout is chosen in this order:
        // icon, small image, long text, ranged value, then plain title and text.
        float compWidth   = compWidthArray.get(complicationId);
        float compHeight  = compHeightArray.get(complicationId);
        float compXCenter = compXCenterArray.get(complicationId);
        float compYCenter = compYCenterArray.get(complicationId);
        String complicationData;
        String complicationText       = "";
        String complicationTitle      = "";
        boolean hasIcon           = false;
        boolean isLongText        = false;
        // -1 means "not given" for the value, minimum and maximum. With fewer than seven fields
        // they stay -1 and the title stays empty, so no branch draws anything, not even the plate.
        float complicationRange      = -1;
        float complicationMinValue   = -1;
        float complicationMaxValue   = -1;
        Bitmap complicationIconBitmap = null;
        String[] values;

        if (complicationId == COMPLICATION_DIGITAL) {
            // The built-in digital clock is drawn only while the third-party flag is off and
            // isDigitalSwitch is on.
            if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                    // The plate is drawn before the text so the text lies on top of it.
                    drawCompBackground(canvas, complicationId);

                    // Digital clock
                    String minute, hour, second = "", amPm = "";
                    long now = System.currentTimeMillis();
                    // The time is read again for this slot, in digitalCalendar's zone, which may
                    // differ from the analog hands' zone.
                    digitalCalendar.setTimeInMillis(now);
                    date.setTime(now);

                    // Seconds
                    second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                    // Minutes
                    minute = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                    // Hours
                    if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        // 24-hour mode pads the hour: 9 becomes "09".
                        hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                    } else {
                        // Calendar.HOUR runs 0 to 11, so 0 becomes 12. The 12-hour form is not
                        // padded, giving "9:05" rather than "09:05".
                        int hour_int = digitalCalendar.get(Calendar.HOUR);
                        if (hour_int == 0) {
                            hour_int = 12;
                        }
                        hour = String.valueOf(hour_int);
                    }

                    // AM/PM
                    if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        amPm = getAmPmString(digitalCalendar.get(Calendar.AM_PM));
                    }

                    // Hour and minute form one string, centred on the slot, with the baseline 0.35
                    // text sizes below the centre.
                    canvas.drawText(hour + ":" + minute, compXCenter,
                                    compYCenter + digitalHourPaint.getTextSize() * 0.35f,
                                    digitalHourPaint);

                    // Seconds sit 0.8 of their own text size above the slot centre and are skipped
                    // in ambient mode and in widgets.
                    if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
                        if (!isWidget) {
                            canvas.drawText(second, compXCenter,
                                            compYCenter - digitalSecondsPaint.getTextSize() * 0.8f,
                                            digitalSecondsPaint);
                        }
                    }
                    if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        // AM/PM goes 1.7 of its own text size below the centre, only in 12-hour
                        // mode.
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
                // Fewer than seven fields leaves every value at its default. A value, minimum or
                // maximum field that is not a number makes Float.parseFloat throw
                // NumberFormatException.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // A minimum of -1 means no minimum was given. Otherwise the maximum becomes
                    // the span from the minimum and the value is counted from the minimum, so the
                    // arc scale starts at zero. For example, minimum -20 and maximum 80 give a span
                    // of 100, and minimum 10 and maximum 60 give a span of 50. Both branches come
                    // to maximum minus minimum.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        complicationRange -= complicationMinValue;
                        // Adding its own magnitude sets a value below the minimum to 0. For
                        // example, -5 plus 5 gives 0. A value at or above zero is left unchanged.
                        if (complicationRange < 0) {
                            complicationRange += complicationRange * -1;
                        }
                    }
                }

                // Get the complication icon bitmap
                if (hasIcon) {
                    // A failed load leaves the icon null, and the branches below then fall back to
                    // text layouts.
                    complicationIconBitmap = getIcon(complicationId);
                }

                // TYPE-ICON and TYPE-SMALL-IMAGE both need a loaded icon. Without one, the later
                // branches handle the data and treat the title as text.
                if (complicationTitle.equals("TYPE-ICON") && complicationIconBitmap != null) {
                    drawCompBackground(canvas, complicationId);

                    if (complicationIconBitmap != null) {
                        // Icon-only complications fill up to 1.5 times the slot height, centred on
                        // the slot.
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
                        // Small images fit 16.9% of the face width, or three quarters of that
                        // unless the text field is "1". On a 400 px face that is 67.5 px or 50.6
                        // px.
                        float size = screenWidth * 0.1687922f;
                        if (complicationText.equals("1")) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size, true);
                        } else {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, size * 0.75f, true);
                        }

                        // In ambient the small image is drawn in grey through the zero-saturation
                        // paint.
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
                        // The result always has three entries, with "" for lines that received no
                        // words.
                        ArrayList<String> strings = setLongText(complicationId, complicationTitle);

                        if (complicationIconBitmap != null) {
                            complicationIconBitmap =
                                    scaleBitmap(complicationIconBitmap, compHeight, true);
                            // With an icon, the icon sits above centre and one or two text lines
                            // go below it.
                            canvas.drawBitmap(complicationIconBitmap,
                                              compXCenter - complicationIconBitmap.getWidth() / 2,
                                              compYCenter - complicationIconBitmap.getHeight() *
                                                      1.2f,
                                              weatherBitmapPaint);

                            if (strings.get(1) != "") {
                                // The size is reset to the design size and then shrunk for each
                                // line in turn. Shrinking only lowers it, so the final size fits
                                // the widest line.
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(strings.get(0), compWidth,
                                                    complicationLongTextPaint);
                                resizePaintTextSize(strings.get(1), compWidth,
                                                    complicationLongTextPaint);
                                // The first line's baseline is half a text size below the centre
                                // and the second a full size lower.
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
                            // Three lines without an icon are spaced one text size apart around
                            // the centre: baselines 0.6 above, 0.35 below and 1.4 below it.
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
                                // Two lines without an icon sit at 0.3 above and 0.9 below the
                                // centre.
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
                    // Ranged complications draw a 340 degree track and a value arc around the slot
                    // centre, with the title inside.
                    drawCompBackground(canvas, complicationId);

                    // The drawArc overload with float coordinates needs API 21. Older devices show
                    // the text without arcs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Arc angles are measured clockwise from 3 o'clock, so -80 starts 10
                        // degrees right of 12 o'clock and the track leaves a 20 degree gap centred
                        // on 12. The value sweep is 340 / maximum × value: 25 of a maximum of 100
                        // gives 85 degrees.
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
                            // Arc radius is 39% of the slot width: 31.1 px for the 79.8 px digital
                            // slot on a 400 px face.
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

                    // With an icon, the icon sits above the centre and the title below it. Without
                    // one, title and text are stacked instead.
                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight * 0.8f, true);
                        canvas.drawBitmap(complicationIconBitmap,
                                          compXCenter - complicationIconBitmap.getWidth() / 2,
                                          compYCenter - complicationIconBitmap.getHeight(),
                                          weatherBitmapPaint);
                        // Ranged text must fit half the slot width so it stays inside the arc.
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize(),
                                        complicationTextPaint);
                    } else {
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter - complicationTextPaint.getTextSize() * 0.3f,
                                        complicationTextPaint);
                        // The size is reset again so the text line gets its own fit, separate from
                        // the title's.
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationText, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationText, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize() * 0.9f,
                                        complicationTextPaint);
                    }
                } else if (complicationTitle.length() >= 1) {
                    // Plain layout: title with an optional icon, or title and text.
                    drawCompBackground(canvas, complicationId);

                    // Get the complication icon bitmap
                    if (hasIcon) {
                        complicationIconBitmap = getIcon(complicationId);
                    }

                    if (complicationIconBitmap != null) {
                        complicationIconBitmap =
                                scaleBitmap(complicationIconBitmap, compHeight, true);
                        // Offsets here are fractions of the canvas height, not the slot: 5% of 400
                        // px puts the icon 20 px above the centre and the title 20 px below.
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
                        // Title and text share one paint, which ends at the size that fits the
                        // wider of the two.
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
        } else if (complicationId == COMPLICATION_DATE) {
            // The built-in date is drawn only while the third-party flag is off and isDateSwitch
            // is on.
            if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                    drawCompBackground(canvas, complicationId);

                    // Date complication
                    setDateStrings();
                    // Sizing happens only when a date string differs from the last one sized. The
                    // paint is reset once, and then both strings are measured and cached, so the
                    // size fits both lines. On frames with no change the paint keeps its size.
                    if (!dateString1.equals(tempDate1) || !dateString2.equals(tempDate2)) {
                        resetTextPaint(datePaint, 90, 22);
                        tempDate1 = "";
                        tempDate2 = "";
                    }
                    if (!dateString1.equals(tempDate1)) {
                        resizePaintTextSize(dateString1, compWidth, datePaint);
                        tempDate1 = dateString1;
                    }
                    if (!dateString2.equals(tempDate2)) {
                        resizePaintTextSize(dateString2, compWidth, datePaint);
                        tempDate2 = dateString2;
                    }
                    // Two lines straddle the slot centre: the first baseline 0.3 text sizes above,
                    // the second 0.75 below.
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
                // Same seven-field format as the digital slot, read from COMPLICATION_DATE_DATA.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // The maximum becomes the span from the given minimum, and the value is
                    // counted from it. A minimum of -1 means none was given, and it leaves both
                    // as they are.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        complicationRange -= complicationMinValue;
                        // A current value below the minimum ends at 0.
                        if (complicationRange < 0) {
                            complicationRange += complicationRange * -1;
                        }
                    }
                }

                // Get the complication icon bitmap
                if (hasIcon) {
                    complicationIconBitmap = getIcon(complicationId);
                }

                // The layout order and sizes repeat the digital slot's; only the data key and slot
                // geometry differ.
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

                    // Same arc rules as the digital slot, with the date slot's width.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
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
                                          compYCenter - complicationIconBitmap.getHeight(),
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize(),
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
        } else if (complicationId == COMPLICATION_WATCH) {
            // Built-in content shows the watch battery, the phone battery or both, taken as text
            // from the watchBattery and phoneBattery preferences, which default to "100%".
            if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                if (sharedPrefs.getBoolean("isPhoneSwitch", false) ||
                        sharedPrefs.getBoolean("isWatchSwitch", false)) {
                    drawCompBackground(canvas, complicationId);

                    // With both readings, the watch battery goes above the centre and the phone
                    // battery below. Each text is shifted right by 55% of its icon width, and the
                    // icon left by the same amount plus half the text width. Each pair is
                    // therefore centred on the slot with a gap of 10% of the icon width.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        // Watch battery
                        canvas.drawText(
                                sharedPrefs.getString("watchBattery", "100%"),
                                compXCenterArray.get(complicationId) + watchIconBitmap.getWidth() *
                                        0.55f,
                                compYCenterArray.get(complicationId) - watchBatteryTextPaint
                                        .getTextSize() * 0.4f, watchBatteryTextPaint);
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
                                        .getTextSize(), phoneBatteryTextPaint);
                        // The phone icon's top sits a quarter of its height below the centre,
                        // level with the phone text.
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
                                        .getTextSize(), watchBatteryTextPaint);
                        // A single reading puts the icon above the centre and the text below it.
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
                                        .getTextSize(), phoneBatteryTextPaint);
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
                // Same seven-field format, read from COMPLICATION_WATCH_DATA.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // The maximum becomes the span from the given minimum, the value is counted
                    // from it, and a value below the minimum becomes 0.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        complicationRange -= complicationMinValue;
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
                        // Side slots allow larger small images: 23.7% of the face width, about
                        // 94.8 px on a 400 px face.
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
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
                            // Side slots use a larger arc radius, 45% of the slot width: 33.2 px
                            // for the 73.8 px slot on a 400 px face.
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
                                          compYCenter - complicationIconBitmap.getHeight(),
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize(),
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
        } else if (complicationId == COMPLICATION_STEP) {
            // Built-in content shows the temperature, the step count or both, each with its icon.
            if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                if (sharedPrefs.getBoolean("isStepSwitch", false) ||
                        sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                    drawCompBackground(canvas, complicationId);

                    // With both, weather goes above the centre and steps below. The 52% offsets
                    // centre each icon-and-text pair on the slot with a gap of 4% of the icon
                    // width.
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Weather
                        canvas.drawText(
                                currentTemp,
                                compXCenter + weatherIconBitmap.getWidth() * 0.52f,
                                compYCenter - weatherTextPaint.getTextSize() * 0.36f,
                                weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, compXCenter - weatherTextPaint
                                .measureText(currentTemp) / 2 - weatherIconBitmap.getWidth() *
                                0.52f, compYCenter - weatherIconBitmap.getHeight() * 1.1f,
                                          weatherBitmapPaint);

                        // Steps
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // The count is grouped for the default locale: 12345 becomes "12,345" in
                        // English locales.
                        String stepsString =
                                NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        // tempSteps is shared by both step layouts. The text is refitted only when
                        // it differs from the last fitted string.
                        if (!stepsString.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 75, 18);
                            // In the combined layout the step text must fit the slot width minus
                            // the icon width.
                            resizePaintTextSize(stepsString, compWidthArray.get(COMPLICATION_STEP) -
                                    stepCounterBitmap.getWidth(), stepTextPaint);
                            tempSteps = stepsString;
                        }
                        canvas.drawText(stepsString,
                                        compXCenter + stepCounterBitmap.getWidth() * 0.52f,
                                        compYCenter + stepTextPaint.getTextSize(),
                                        stepTextPaint);
                        // The step icon starts 5% of its height below the centre, level with the
                        // step text.
                        canvas.drawBitmap(stepCounterBitmap,
                                          compXCenter - stepTextPaint.measureText(stepsString) / 2 -
                                                  stepCounterBitmap.getWidth() * 0.52f,
                                          compYCenter + stepCounterBitmap.getHeight() * 0.05f,
                                          weatherBitmapPaint);
                    } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) &&
                            !sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Weather
                        canvas.drawText(currentTemp,
                                compXCenter, compYCenter + weatherTextPaint.getTextSize(),
                                        weatherTextPaint);
                        // Weather alone puts the icon above the centre and the temperature below
                        // it.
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
                        if (!stepsString.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 75, 18);
                            // Steps alone may use the full slot width.
                            resizePaintTextSize(stepsString, compWidthArray.get(COMPLICATION_STEP), stepTextPaint);
                            tempSteps = stepsString;
                        }
                        canvas.drawText(stepsString,
                                        compXCenter, compYCenter + stepTextPaint.getTextSize(), stepTextPaint);
                        // The icon sits 1.4 of its height above the centre, matching the single
                        // battery layout.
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
                // Same seven-field format, read from COMPLICATION_STEP_DATA.
                if (values.length >= 7) {
                    hasIcon = Boolean.parseBoolean(values[0]);
                    isLongText = Boolean.parseBoolean(values[6]);
                    complicationTitle = values[1];
                    complicationText = values[2];
                    complicationRange = Float.parseFloat(values[3]);
                    complicationMinValue = Float.parseFloat(values[4]);
                    complicationMaxValue = Float.parseFloat(values[5]);
                    // The maximum becomes the span from the given minimum, the value is counted
                    // from it, and a value below the minimum becomes 0.
                    if (complicationMinValue != -1) {
                        if (complicationMinValue < 0) {
                            complicationMaxValue += complicationMinValue * -1;
                        } else {
                            complicationMaxValue -= complicationMinValue;
                        }
                        complicationRange -= complicationMinValue;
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
                        // Same small-image size as the watch slot.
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
                        // Same arc rules and radius as the watch slot.
                        float percentage = 340f / complicationMaxValue * complicationRange;

                        // Background
                        if (!drawAmbient) {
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
                                          compYCenter - complicationIconBitmap.getHeight(),
                                          weatherBitmapPaint);
                        resetTextPaint(complicationTextPaint, 75, 17);
                        resizePaintTextSize(complicationTitle, compWidth * 0.5f,
                                            complicationTextPaint);
                        canvas.drawText(complicationTitle, compXCenter,
                                        compYCenter + complicationTextPaint.getTextSize(),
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

    /**
     * Greedy word wrap into three lines. Each pass takes the first remaining word whatever its
     * length, then appends following words while the line length plus the word stays within 9
     * characters; once one word fails, no later word joins that line. Example: "Next meeting at
     * noon" gives "Next", "meeting at" and "noon". Words left after three lines are dropped.
     */
    private ArrayList<String> setLongText(int maxLines, String text) {

        ArrayList<String> strings = new ArrayList<>();
        // Splits on single spaces; two spaces in a row produce an empty word.
        ArrayList<String> temp = new ArrayList<>(Arrays.asList(text.split(" ")));
        // The joining space is not counted against the limit, so "meeting at" reaches 10
        // characters.
        int maxChars = 9;

        if (text.length() >= 1) {
            // Exactly three passes, so the list always has three entries when the text is not
            // empty.
            for (int k = 0; k < 3; k++) {
                StringBuilder sb = new StringBuilder();
                ArrayList<Integer> indexesToRemove = new ArrayList<>();
                if (temp.size() >= 1) {
                    boolean addWord = true;
                    for (int i = 0; i < temp.size(); i++) {
                        // A line's first word is taken even when it is longer than the limit.
                        if (sb.length() == 0) {
                            sb.append(temp.get(i));
                            indexesToRemove.add(i);
                        } else {
                            if (sb.length() + temp.get(i).length() <= maxChars && addWord) {
                                sb.append(" ").append(temp.get(i));
                                indexesToRemove.add(i);
                            } else {
                                // After the first word that does not fit, this pass appends
                                // nothing more, keeping word order.
                                addWord = false;
                            }
                        }
                    }
                    if (indexesToRemove.size() >= 1) {
                        // Removing from the highest index down keeps the remaining indexes valid.
                        Collections.reverse(indexesToRemove);
                        for (Integer j : indexesToRemove) {
                            temp.remove((int) j);
                        }
                    }
                }
                if (sb.length() >= 1) {
                    strings.add(sb.toString());
                } else {
                    // An empty entry marks an unused line. The callers compare entries with "" to
                    // choose a layout.
                    strings.add("");
                }

            }
        }
        // Empty text returns an empty list.
        return strings;
    }

    /**
     * False only in ambient mode with isDrawCompsSwitch off. Always-ambient and interactive frames
     * draw complications whatever that switch says.
     */
    private boolean drawComps() {
        return !(sharedPrefs.getBoolean("inAmbientMode", false) && !sharedPrefs.getBoolean("isDrawCompsSwitch", true));
    }

    /**
     * Draws all four slots in a fixed order: digital, date, watch, step. A slot whose switches are
     * all off draws nothing.
     */
    private void drawDigital(Canvas canvas) {
        drawComplications(COMPLICATION_DIGITAL, canvas);
        drawComplications(COMPLICATION_DATE, canvas);
        drawComplications(COMPLICATION_WATCH, canvas);
        drawComplications(COMPLICATION_STEP, canvas);
    }

    /**
     * Hand angles are degrees clockwise from 12: hour = 30 per hour plus 0.5 per minute, minute =
     * 6 per minute, second = 6 per second. Example at 3:40:15.5: hour 110, minute 240, second 90,
     * or 93 with smooth seconds.
     */
    private void drawAnalog(Canvas canvas, Time now) {
        long timeMs = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(timeMs);
        // Seconds plus the millisecond fraction, used when isSmoothSwitch is on.
        float smoothSeconds = analogCalendar.get(Calendar.SECOND) + (analogCalendar.get(Calendar.MILLISECOND) / 1000.0f);
        float handSecond;
        if (!sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            handSecond = analogCalendar.get(Calendar.SECOND) * 6.0f;
        } else {
            handSecond = smoothSeconds * 6.0f;
        }
        // With isAnalogSwitch off no hands are drawn.
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hoursInt = analogCalendar.get(Calendar.HOUR);
            int minutesInt = analogCalendar.get(Calendar.MINUTE);
            // The int cast drops the half degree at odd minutes: 3:41 gives 110.5, stored as 110.
            int handHour = (int) ((hoursInt * 30) + (0.5f * minutesInt));
            // The minute hand moves in whole-minute steps and does not follow the seconds.
            int handMinute = minutesInt * 6;
            // The mode rule matches drawBackground, so outline hands appear only with the outline
            // background.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, handHour, handMinute);
                } else {
                    analogNonAmbient(canvas, handHour, handMinute, handSecond);
                }
            } else if (!sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                analogNonAmbient(canvas, handHour, handMinute, handSecond);
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                // Always-ambient in outline mode draws the outline hands.
                analogAmbient(canvas, handHour, handMinute);
            } else {
                analogNonAmbient(canvas, handHour, handMinute, handSecond);
            }
        }
    }

    /**
     * Outline hands: a ring at the hub, then the hour and minute ambient hands. No second hand is
     * drawn.
     */
    private void analogAmbient(Canvas canvas, int handHourInt, int handMinuteInt) {
        // The colour is set to white on every call, while the MULTIPLY filter from AMBIENT_COLOR
        // still tints the ring.
        ambientColorTintPaint.setColor(getResources().getColor(R.color.white));
        // The STROKE style makes this a ring, with a radius of 40% of the centre cap's width.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, 0.4f * centerBitmap.getWidth(), ambientColorTintPaint);
        handHourMatrix.reset();
        // The pivot is taken from the regular hour hand bitmap's size, which must match the
        // ambient bitmap drawn with this matrix.
        handHourMatrix.setRotate(handHourInt, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight());
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight());
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);
        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(handMinuteInt, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight());
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight());
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
    }

    /**
     * Draws all shadows first, then the centre cap, then each hand as a plain layer plus a tinted
     * colour layer. The second hand and its shadow are skipped in ambient mode and in widgets.
     */
    private void analogNonAmbient(Canvas canvas, int handHourInt, int handMinuteInt, float handSecond) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(handHourInt, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight());
        handHourMatrix.setRotate(handHourInt, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight());
        // The shadow offset is added after the rotation, so every shadow lands down and right of
        // its hand at any angle.
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight());
        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(handMinuteInt, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight());
        handMinuteMatrix.setRotate(handMinuteInt, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight());
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight());
        // Shadows are drawn before the cap and hands, so no shadow falls on top of a hand.
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        // The second-hand matrices are computed only when the second hand is drawn.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(handSecond, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight());
            handSecondMatrix.setRotate(handSecond, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight());
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - secondHandShadowBitmap.getHeight() + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight());
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
        }
        // The centre cap is drawn before the hands, so the hands cover it.
        canvas.drawBitmap(centerBitmap, mCenterX - centerBitmap.getWidth() / 2, mCenterY - centerBitmap.getHeight() / 2, backgroundPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, backgroundBitmapPaint);
        // The colour overlay uses the same matrix as the plain hand, so both layers line up.
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, backgroundBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, backgroundBitmapPaint);
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }
    }

    /**
     * In ambient mode the numbers show only in non-outline modes; otherwise isNumbersSwitch
     * decides. The plain layer is drawn first, then the tinted colour layer.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            // Outline mode draws the vector ticks instead of the numbers.
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE && sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
            }
        } else if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
            canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
        }
    }

    /**
     * Registers the time receiver when visible and unregisters it when hidden, except for widgets.
     * isWatchfaceReady is set true in both cases, so hiding does not stop onDraw from drawing the
     * face.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }

            // The formats are rebuilt on each show, so the locale in use at that moment takes
            // effect.
            initFormats();

        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }

        isWatchfaceReady = true;
    }

    /**
     * Listens for time-zone changes and clock changes through the context given to the
     * constructor.
     */
    public void registerReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // Registered on the caller's thread; broadcasts run digitalTimeReceiver on the main
            // thread.
            context.registerReceiver(digitalTimeReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    public void setNumbers() {
    }

    /**
     * Safe to call repeatedly, because the flag skips unregistering a receiver that is not
     * registered.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered) {
            context.unregisterReceiver(digitalTimeReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Builds a weekday format and a "MMM, d" format, both bound to digitalCalendar so they use its
     * time zone.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // setCalendar makes the format use the digital calendar's zone rather than the device
        // default.
        dayOfWeekFormat.setCalendar(digitalCalendar);

        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * Play services callbacks. They only log, and a new connection sets stepsRequested back to
     * false.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "suspended GoogleAPI");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }


    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    private void setBackgroundRotateDegree(int degrees) {
        // Subtracting turns the background counter-clockwise. Steps of 5 reach -360 after 72 calls
        // and start again at 0.
        backgroundRotateDegree -= degrees;
        // Wrap around after a full turn
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Formats the chosen unit's whole number with a degree sign, for example 21°, and commits it
     * under "temp".
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "\u00b0";
        } else {
            currentTemp = tempInFahrenheit + "\u00b0";
        }
        // The commit runs the preference listener, which ignores this key.
        prefEditor.putString("temp", currentTemp).commit();
    }

    /**
     * Asks DateFormatter for fresh lines on each call, using the number of lines, the dateFormat
     * preference and the abbreviation flag.
     */
    public void setDateStrings() {
        String[] dateStringArray = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev)
                .getDateStringArray();
        // A null line keeps the previous string, so the date slot shows the last good value.
        if (dateStringArray[0] != null) {
            dateString1 = dateStringArray[0];
        }
        if (dateStringArray[1] != null) {
            dateString2 = dateStringArray[1];
        }
    }

    /**
     * Refreshes the temperature and icon from the stored weather values. drawClock is false while
     * the icon is replaced, so onDraw shows only the fallback circle. The old icon is recycled
     * before the new one is made.
     */
    public void setWeather() {
        drawClock = false;
        // The stored currentTemp is taken as the Fahrenheit value, and the converter turns it into
        // the Celsius value.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        recycleBitmap(weatherIconBitmap);
        // The condition defaults to -1 when none is stored. The icon is scaled to 80% of the step
        // slot height.
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),
                compHeightArray.get(COMPLICATION_STEP) * 0.8f, true);
        drawClock = true;
    }

    /**
     * Posts an empty MSG_UPDATE_TIME message after updateTime milliseconds, 30 by default.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * Because run() posts itself again, removing the pending post stops the loop.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    /**
     * Restarts the draw loop after updateTime milliseconds; 30 ms is about 33 frames a second.
     * Each call adds a separate self-repeating chain of posts.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * A stored zone id other than "default" pins that calendar to it; "default" follows the device
     * zone. TimeZone.getTimeZone returns GMT for an id it does not know.
     */
    public void setTimeZones() {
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

    /**
     * Null-safe. A recycled bitmap must not be drawn again, so its field has to be replaced before
     * the next draw.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Recycles the decoded face layers, hands, icons and frame image. No frame may be drawn until
     * scaleAllImages has loaded them again, which resetEverything and setLiveWallpaper's
     * out-of-memory path do through createWatchWidget.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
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
    private int smaller(int e1, int e2) {
        if (e1 > e2) {
            return e2;
        } else {
            return e1;
        }
    }

    // Advances the long text refresh counter, wrapping back to 0 after 4
    private int updateLongTextRefresh(int count) {
        if (count <= 3) {
            return count + 1;
        }
        return 0;
    }

    /**
     * Runs setup on a worker thread, then starts drawing on the main thread.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Errors are logged and swallowed, so onPostExecute runs even after a partial setup.
            try {

                // The same three steps in the same order as createWatchWidget, for the same
                // reasons.
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();

            } catch (OutOfMemoryError error) {
                // Out of memory during decoding leaves later bitmaps unloaded.
                Log.d(TAG, "OutOfMemoryError");
                error.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so the receiver is registered there and the face is marked
            // ready.
            onVisibilityChanged(true);
            // Marks setup as complete, as createWatchWidget does.
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget) {
                // A Handler created with no arguments binds to the current thread's looper, here
                // the main thread, so the draw loop runs on the main thread.
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // The delay is read from preferences on every frame, so a changed
                        // updateTime takes effect on the next post.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 30));
                    }
                };
            }

            // The chosen time zones are applied before the first frame, so the hands and the
            // digital clock start in the right zones.
            setTimeZones();
            // Draws one frame at once. The loop started next draws another frame straight away.
            onDraw();
            // refreshWatchRunnable is only created when this is not a widget. In a widget it is
            // null here unless it was set earlier, and the face is drawn once.
            if (refreshWatchRunnable != null) {
                refreshWatchRunnable.run();
            }
        }
    }
}
