package com.peltera.watchface.meshgears.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.peltera.watchface.meshgears.utils.PelteraData;
import com.peltera.watchface.meshgears.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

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
    protected Time time;
    private PelteraData pelteraData;
    private boolean isWidget;

    private SharedPreferences sharedPrefs;
    private final String SHARED_PREF_NAME = "MeshGears_Prefs";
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
     * Slot ids that are in use. 3 (phone) and 4 (weather) are missing because they share slots 2
     * and 5.
     */
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;


    /**
     * Keyed by complication id, so entries are looked up with the values in COMPLICATION_IDS and
     * not by array position.
     */
    private SparseArray<Boolean> isCompActiveArray; // array of booleans
    private SparseArray<Boolean> isArrivingArray;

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

    private SparseArray<Boolean> isAnimatingArray;     // array of booleans - if swapping comps

    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;
    private Paint backgroundBitmapPaint;

    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap secondHandBitmap;

    private Bitmap hourHandColorBitmap;
    private Paint colorHoursTintBitmapPaint;
    private Bitmap minuteHandColorBitmap;
    private Paint colorMinutesTintBitmapPaint;
    private Bitmap secondHandColorBitmap;
    private Paint colorSecondsTintBitmapPaint;

    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;

    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;

    private Bitmap stepCounterBitmap;

    private int screenSize;
    private int screenMode;
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;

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

    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();

    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;

    private Paint shortcutPaint;
    private Paint shortcutBWPaint;

    private Paint tickPaint;
    private Bitmap ticksBitmap;
    private Bitmap ticksBottomBitmap;

    private int numbersColor;
    private Bitmap numbersColorBitmap;
    private Bitmap numbersBitmap;
    private Paint numbersBitmapPaint;

    private Bitmap meshBitmap;

    private float scale;

    private float mCenterX;
    private float mCenterY;

    private Typeface DIGITAL_NORMAL_TYPEFACE;

    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalColonPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;

    private Paint datePaint;

    private Paint watchBatteryTextPaint;
    private float watchBatteryText_yOffset;
    private float watchBatteryIcon_yOffset;

    private Paint phoneBatteryTextPaint;
    private float phoneBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset;

    private Paint weatherTextPaint;
    private Bitmap weatherIconBitmap;
    private Paint weatherBitmapPaint;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;

    private Paint stepTextPaint;

    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private boolean digitalMute;

    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;

    private Paint canvasMaskPaint;

    private Paint backgroundPaint;
    private Paint backgroundColorTintPaint;
    private Paint ambientColorTintPaint;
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

    public static final int GEAR = 2;
    public static final int FAN = 0;

    private int backgroundRotateDegree = 0;
    private int gearRotateDegree = 0;
    private int fanRotateDegree = 0;

    private Bitmap emptyWatch;
    private Bitmap fanBitmap;
    private Bitmap gearBitmap;
    private Bitmap palletBitmap;
    private Bitmap canvasMaskBitmap;
    private Bitmap maskBitmap;
    private Paint maskPaint;
    private Bitmap topBitmap;
    private Bitmap centerBitmap;

    private Paint mHandCenterPaintBitmap;
    private Paint ambientCircleCenterPaint;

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

    private boolean drawAmbient;
    private boolean drawClock;

    private Calendar analogCalendar;
    private Calendar digitalCalendar;
    private DateFormat dateFormat;
    private Date date;
    private SimpleDateFormat dayOfWeekFormat;
    private int tempInFahrenheit;
    private int tempInCelcius;

    private boolean isLiveWallpaper = false;
    private boolean isWatchfaceReady = false;

    private float batteryText_xOffset;
    private float batteryIcon_xOffset;

    private String currentTemp = "-°";

    private Handler mHandler;

    private boolean digital_mLowBitAmbient;
    private String digital_mAmString;
    private String digital_mPmString;

    private String steps;
    private int stepsTotal = 0;
    private String dateString1;
    private String dateString2;

    private int weatherCondition;

    private float digital_mLineHeight;
    private Bitmap phoneIconBitmap;
    private Bitmap watchIconBitmap;
    private Paint phoneBitmapPaint;
    private Paint watchBitmapPaint;

    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;

    /**
     * Interactive redraw interval, 1000 ms, so the digital seconds change once per tick.
     */
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

    private Runnable refreshWatchRunnable;

    private Canvas canvas;

    /**
     * True until the first full setup, so the start-up path can tell a first draw from a later
     * one.
     */
    private boolean startingWatchFace = true;

    private SparseArray<Float> tempAnimateArray;

    private boolean stepsRequested;

    private Bitmap plateBitmap;
    private Bitmap plateAmbientBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap dateAmbientPlateBitmap;

    private boolean isAnimatingPlates;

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
    private Bitmap widgetBitmap;

    static final String DIGITAL_COLON_STRING = ":";

    private boolean isAbrev = true;

    private String tempDate1 = "";
    private String tempDate2 = "";
    private String tempSteps = "";

    private int dateLines = 2;

    /**
     * Steps per frame for the gear and fan rotation. The fan turns twice as fast as the gear.
     */
    private int gearAnimationSpeed = 1;
    private int fanAnimationSpeed = 2;

    // Phone and watch battery share complication slot 2; weather and steps share slot 5.
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            Log.d("DrawWatchFace", "onSharedPreferenceChanged: " + key);
            try {
                // A null key makes the String switch throw a NullPointerException, which the catch
                // below prints, so that event is ignored. Keys that are not listed fall through to
                // default and do nothing.
                switch (key) {
                    case "isDigitalSwitchTemp":
                        // The digital and date temp switches default to true and the others to
                        // false, so a missing key shows the built-in digital and date readouts and
                        // hides the rest.
                        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitchTemp", true);
                        // The temp switch and the third-party switch for a slot are exclusive:
                        // once the temp switch is on, the third-party flag is forced off before
                        // the swap animation is checked.
                        if (isDigitalSwitchTemp) {
                            isDigitalCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_DIGITAL, isDigitalSwitchTemp);
                        break;
                    case "isThirdPartyCompDigital":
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
                    case "isPhoneSwitchTemp":
                        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitchTemp", false);
                        // Turning the phone battery display on clears isWatchCompSwitch, not a
                        // phone flag, since both readings occupy the same slot.
                        if (isPhoneSwitchTemp) {
                            isWatchCompSwitch = false;
                        }
                        // Unlike the other temp switches, this reuses the watch slot's third-party
                        // flag and COMPLICATION_WATCH, because phone and watch battery share
                        // complication slot 2.
                        animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
                        break;
                    case "isWeatherSwitchTemp":
                        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitchTemp", false);
                        // Weather and steps share slot 5 (COMPLICATION_STEP), so turning either
                        // temp switch on clears that slot's third-party flag.
                        if (isWeatherSwitchTemp) {
                            isStepCompSwitch = false;
                        }
                        // Weather is animated under COMPLICATION_STEP and not COMPLICATION_WEATHER
                        // (4), because 4 is not in COMPLICATION_IDS and has no slot of its own.
                        animationCheck(COMPLICATION_STEP, isWeatherSwitchTemp);
                        break;
                    case "isStepSwitchTemp":
                        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitchTemp", false);
                        if (isStepSwitchTemp) {
                            isStepCompSwitch = false;
                        }
                        animationCheck(COMPLICATION_STEP, isStepSwitchTemp);
                        break;
                    case "isThirdPartyCompStep":
                        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
                        animationCheck(COMPLICATION_STEP, isStepCompSwitch);
                        break;
                    default:
                        break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles time and zone broadcasts. sharedPrefs, digitalCalendar, analogCalendar and time must
     * be set up before this receiver gets an event, or onReceive throws.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calendars pinned to a chosen zone id keep that zone. Only those left at "default"
            // follow the system zone after the broadcast.
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // A "time-zone" extra, as carried by a timezone-change broadcast, resets time to that
            // zone before setToNow. Without the extra, the zone time already has is kept.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // Formats are rebuilt after the zone update so date strings use the new zone and
            // locale.
            initFormats();
        }
    };

    /**
     * Stores the inputs only. Preferences, bitmaps and paints are set up later by
     * createWatchWidget or createWatch.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget1, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget1;
        this.screenSize = screenSize;
    }


    /**
     * Builds and draws synchronously on the calling thread. The order matters: setupEverything
     * creates sharedPrefs and prefEditor, and the bitmaps must be scaled and text sizes set before
     * onVisibilityChanged and onDraw.
     */
    public synchronized void createWatchWidget() {

        setupEverything();

        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);

        // A phone battery value still at "100%" is taken to mean the service has not reported yet,
        // so the service is started.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start"); // start service
        }
        // commit() writes synchronously, so the setup flag is saved before the first onDraw.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

        onDraw();
    }

    /**
     * Runs setup on the shared thread pool so loading does not block the caller. The method's lock
     * is released once the task is queued, not when setup finishes.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
