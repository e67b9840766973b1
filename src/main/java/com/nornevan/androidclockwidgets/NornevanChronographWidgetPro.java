/*
 * Draws an analog chronograph clock face into a bitmap and pushes it to every home-screen widget
 * of this provider, optionally with weather, battery level, date and personal text. Each redraw
 * goes through updateWidget, which reads settings and cached weather from the "ACW" shared
 * preferences, paints background, text, hands and a lock overlay on a Canvas, then partially
 * updates all of the provider's widget ids. onReceive records in the static widgetActive whether
 * any widget exists and the screen is interactive, before the framework dispatches to onUpdate and
 * the other callbacks. onReceive also starts one static CountDownTimer that calls updateWidget
 * each second under the same two conditions. onUpdate wires the tap action, starts
 * ForegroundService according to the platform level, and asks LocationHelper for fresh weather
 * when the cached data is old.
 */
package com.nornevan.androidclockwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;
import util.LocationHelper;

/**
 * Implementation of App Widget functionality.
 */
public class NornevanChronographWidgetPro extends AppWidgetProvider {
    /**
     * Length of the countdown; onReceive replaces it with Long.MAX_VALUE before building the
     * timer, so this starting value is never used for a running timer.
     */
    public static long countdownMillis = 5000;
    /**
     * Minute read by each timer tick; the tick copies it into lastMinute after deciding whether to
     * redraw.
     */
    public static int tickMinute;
    private static Time tickTime;
    private static Time receiveTime;
    public static int lastMinute;
    /**
     * Assigned at the top of every onReceive; isScreenInteractive and onRestored read it, so they
     * rely on a broadcast having reached this provider in the current process first.
     */
    public static Context appContext;
    /**
     * Tick interval in milliseconds; onReceive sets it to 1000 just before creating the timer.
     */
    public static Integer timerInterval = 5000;

    /**
     * Set on each updateWidget call; while true the lock overlay is skipped even for an unlicensed
     * user.
     */
    public static boolean videoExpired;
    public static boolean videoEnabled;
    public static boolean licensed = false;
    public static boolean licenseValid = false;
    /**
     * Toggles between 0 and 1 on each redraw of an unlicensed face, so the lock is painted on one
     * update and skipped on the next; with the one-second timer it shows for a second, then hides
     * for a second.
     */
    public static int lockedFrameCount = 0;

    /**
     * Static, so one per-second timer exists per process however many provider instances receive
     * broadcasts; null means none is running and the next onReceive creates one.
     */
    static CountDownTimer countdownTimer = null;
    public static boolean loggingEnabled = true;

    /**
     * Recomputed in onReceive before super.onReceive dispatches, so onUpdate sees the state of the
     * current broadcast.
     */
    public static boolean widgetActive = false;

    /**
     * Weather cache reloaded from prefs on each updateWidget call; "NA" marks a missing
     * temperature. During a draw currentWeatherText is overwritten with the formatted label, which
     * is harmless because the next call reloads it.
     */
    public static String currentWeatherText = "NA";
    public static String forecastText1 = "NA";
    public static String forecastText2 = "NA";
    public static String forecastText3 = "NA";
    public static String forecastText4 = "NA";
    public static String forecastText5 = "NA";
    public static String forecastText6 = "NA";

    /**
     * Icon values are drawable resource names looked up in this package; an empty string means no
     * icon is drawn.
     */
    public static String currentWeatherIcon = "";
    public static String forecastIcon1 = "";
    public static String forecastIcon2 = "";
    public static String forecastIcon3 = "";
    public static String forecastIcon4 = "";
    public static String forecastIcon5 = "";
    public static String forecastIcon6 = "";

    public static String weatherUpdatedTime = "";
    public String forecastTemp;
    /**
     * Scratch values reused by the current-temperature step and then by each forecast entry in the
     * six-hour loop.
     */
    public static String currentTempValue = "";
    public static String currentTempFormatted = "";
    public static Double currentTempFahrenheit = 0.0;

    /**
     * Per-instance drawing state filled by initResources; a new provider instance starts with all
     * of it unset.
     */
    private Time time;
    private float fractionalMinute;
    public Drawable defaultBkgDrawable;
    public Drawable secDrawable;
    public Drawable minDrawable;
    public Drawable hourDrawable;
    public Drawable weatherIconDrawable;
    public Drawable circleDrawable;

    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;
    private float fractionalHour;
    private float seconds;
    private Drawable secShadowDrawable;
    private Drawable minShadowDrawable;
    private Drawable hourShadowDrawable;
    private Drawable backgroundDrawable;
    private Drawable background6hDrawable;
    public TextPaint textPaint;
    public Typeface digitalFont;
    public SharedPreferences prefs;


    /**
     * False on a new instance; updateWidget checks it and runs initResources, which also assigns
     * prefs, a field onUpdate reads later.
     */
    public boolean initialized;
    private Drawable hour24Drawable;
    public Resources resources;

    /**
     * Shared by startAlarm and stopAlarm so both build a matching PendingIntent and the cancel
     * hits the alarm that was set.
     */
    private final int alarmRequestCode = 123;
    private final int pollIntervalMillis = 10000;
    /**
     * Percentage of the full bitmap height to send, read from prefs on each draw and lowered and
     * saved whenever pushing the bitmap throws.
     */
    private int scaleToUse;

    public boolean running = false;
    long lastFrameTime = System.nanoTime();
    double frameDelta = 0.0;
    double targetFps = 60.0;
    double frameNanos = 1E08 / 60.0;

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
     * the last broadcast without keeping a listener. Level 50 with scale 100 gives 0.5, then 50.
     */
    public static int batteryPercent(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

        // With no sticky intent both values become -1, so the ratio is 1.0 and the method reports
        // 100.
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    /**
     * Loads preferences, hand, shadow and background drawables, display size and the digital font
     * once per instance, then marks the instance initialized so updateWidget skips this on later
     * calls.
     */
    private void initResources(Context context) {

        /// get shared preferences

        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        time = new Time();
        resources = context.getResources();

        defaultBkgDrawable = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        backgroundDrawable = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        background6hDrawable = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        circleDrawable = resources.getDrawable(R.drawable.byteninechronographpro_circle_1440);

        secDrawable = resources.getDrawable(R.drawable.byteninechronographpro_sec_1440);
        secShadowDrawable = resources.getDrawable(R.drawable.byteninechronographpro_sec_shadow_1440);

        minDrawable = resources.getDrawable(R.drawable.byteninechronographpro_min_w_1440);
        minShadowDrawable = resources.getDrawable(R.drawable.byteninechronographpro_min_shadow_1440);

        hourDrawable = resources.getDrawable(R.drawable.byteninechronographpro_hour_w_1440);

        hourShadowDrawable = resources.getDrawable(R.drawable.byteninechronographpro_hour_shadow_1440);
        hour24Drawable = resources.getDrawable(R.drawable.byteninechronographpro_24hour_1440);

        textPaint = new TextPaint();
        // These fields keep the display size, but updateWidget reads the size again into locals
        // and uses those.
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        digitalFont = ResourcesCompat.getFont(context, R.font.highspeed);

        initialized = true;
    }

    /**
     * Divides by the system density and truncates toward zero: 1440 px at density 3.5 gives 411
     * dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }


    /**
     * Renders one complete frame and pushes it to all widgets of this provider. The order of steps
     * sets the layering: background, weather, texts, hands from hour to seconds (each shadow
     * before its hand), then the lock. startAlarm is passed on to startAlarm(context, false) when
     * true.
     */
    public void updateWidget(final Context context, Boolean startAlarm) {
        if (!initialized) {
            initResources(context);
        }
        // Both license flags take the same purchase result, so they always agree after this call.
        licensed = DialogHelper.isPurchased();
        licenseValid = DialogHelper.isPurchased();
        videoExpired = false;

        videoEnabled = prefs.getBoolean("byteninechronographpro_video", false);

        // Only an unlicensed user with the video flag set goes through the 24-hour check; everyone
        // else keeps videoExpired false.
        if ((!licensed) && (videoEnabled)) {
            long lastShown = prefs.getLong("byteninechronographpro_video_time", 0);
            long nowTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long timePeriod = nowTime - lastShown;

            // Seconds since the stored time: stored 1000 and now 50000 gives 49000, under 86400
            // (24 hours), so videoExpired is true and the lock is hidden.
            if (timePeriod < 86400) {
                videoExpired = true;
            } else {
                videoExpired = false;

                // Past 24 hours both stored values are reset, so the check is skipped on later
                // calls until the flag is set again.
                prefs.edit()
                        .putBoolean("byteninechronographpro_video", false)
                        .apply();

                prefs.edit()
                        .putLong("byteninechronographpro_video_time", 0)
                        .apply();
            }
        }

        // The default 100 means the full-size bitmap is sent; a failed update below lowers this
        // value.
        scaleToUse = prefs.getInt("scaleToUsebyteninechronographpro", 100);

        boolean showSeconds = prefs.getBoolean("byteninechronographpro_secswitch", true);
        String personalText1 = prefs.getString("byteninechronographpro_perstext1", "");

        boolean showWeather = prefs.getBoolean("byteninechronographpro_showWeather", true);
        boolean fahrenheit = prefs.getBoolean("byteninechronographpro_fahrenheit", false);
        boolean sixHourWeather = prefs.getBoolean("byteninechronographpro_6hour", true);
        boolean showLocation = prefs.getBoolean("byteninechronographpro_showLocation", false);

        boolean show24Hour = prefs.getBoolean("byteninechronographpro_24h", false);

        String address = prefs.getString("weatherAddress", "");


        currentWeatherText = prefs.getString("weatherText0", "NA");

        forecastText1 = prefs.getString("weatherText1", "NA");
        forecastText2 = prefs.getString("weatherText2", "NA");
        forecastText3 = prefs.getString("weatherText3", "NA");
        forecastText4 = prefs.getString("weatherText4", "NA");
        forecastText5 = prefs.getString("weatherText5", "NA");
        forecastText6 = prefs.getString("weatherText6", "NA");


        currentWeatherIcon = prefs.getString("weatherIcon0", "");

        forecastIcon1 = prefs.getString("weatherIcon1", "");
        forecastIcon2 = prefs.getString("weatherIcon2", "");
        forecastIcon3 = prefs.getString("weatherIcon3", "");
        forecastIcon4 = prefs.getString("weatherIcon4", "");
        forecastIcon5 = prefs.getString("weatherIcon5", "");
        forecastIcon6 = prefs.getString("weatherIcon6", "");

        weatherUpdatedTime = prefs.getString("weatherUpdated", "");

        RemoteViews remoteViews;
        // Every draw builds a fresh RemoteViews holding only the image, and it is sent as a
        // partial update so views set elsewhere stay in place.
        remoteViews = new RemoteViews("com.nornevan.androidclockwidgets",
                R.layout.byteninechronographpro_widget);

        time = new Time();
        time.setToNow();

        int currentHour = time.hour; // 0-23
        int currentMinute = time.minute; // 0-59
        int currentSecond = time.second; // 0-59


        String formatedHour;
        String formatedMinute;

        if (currentHour >= 10) {
            formatedHour = Integer.toString(currentHour);
        } else
            formatedHour = String.format("0%s", currentHour);

        // Pads the minute to two digits, e.g. 7 becomes "07"; this is the minute part of the time
        // text drawn later.
        if (currentMinute >= 10) {
            formatedMinute = Integer.toString(currentMinute);
        } else
            formatedMinute = String.format("0%s", currentMinute);

        // At 14:30:30 fractionalMinute is 30 + 30/60 = 30.5 and fractionalHour is 14 + 30.5/60 ≈
        // 14.508, so the hands move smoothly between marks.
        fractionalMinute = currentMinute + (currentSecond / 60.0f);
        fractionalHour = currentHour + (fractionalMinute / 60.0f);
        seconds = currentSecond;

        Resources resources = context.getResources();

        // A new copy of the background resource, used for its intrinsic size and as the background
        // drawn when weather is hidden.
        Drawable draw = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        int backgroundWidth = draw.getIntrinsicWidth();
        int backgroundHeight = draw.getIntrinsicHeight();


        int circleWidth = circleDrawable.getIntrinsicWidth();
        int circleHeight = circleDrawable.getIntrinsicHeight();

        displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // intrinsic size of the background in pixels
        int drawBkgWidth = backgroundWidth;
        // Intrinsic pixel size of the art; the hard-coded offsets below are measured in this
        // coordinate space.
        int drawBkgHeight = backgroundHeight;

        // convert to Dp
        backgroundWidth = pxToDp(backgroundWidth);
        // The size goes to dp with the system density and back to px with the resources density.
        // For 1440 px at density 3.5: 1440 / 3.5 truncates to 411, and 411 × 3.5 + 0.5 = 1439, so
        // the bitmap comes out 1439 px.
        backgroundHeight = pxToDp(backgroundHeight);

        // convert to pixels
        DisplayMetrics displayMetrics1 = resources.getDisplayMetrics();

        // Adding 0.5 before the int cast rounds to the nearest pixel rather than truncating.
        backgroundWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, backgroundWidth, displayMetrics1) + 0.5f);
        backgroundHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, backgroundHeight, displayMetrics1) + 0.5f);

        int halfBkgWidth = backgroundWidth / 2;
        int halfBkgHeight = backgroundHeight / 2;

        // ARGB_8888 keeps transparency around the round face; the bitmap takes the round-tripped
        // size, which can be slightly smaller than the art.
        Bitmap bitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;

        float textHeight = textPaint.descent() + textPaint.ascent();

        boolean wasScaled = false;
        // Scales only down, never up: for 1439 against 1440 the factor is about 0.9993, applied
        // around the centre so art laid out in intrinsic pixels fits the smaller bitmap.
        if ((backgroundWidth < drawBkgWidth) || (backgroundHeight < drawBkgHeight)) {
            float scale = Math.min((float) backgroundWidth / drawBkgWidth, (float) backgroundHeight / drawBkgHeight);
            canvas.save();
            canvas.scale(scale, scale, halfBkgWidth, halfBkgHeight);
            wasScaled = true;
        }

        // background
        if (showWeather) {
            // All background choices are centred on the bitmap centre at their intrinsic size; the
            // canvas scale above shrinks them to fit.
            if (sixHourWeather) {
                background6hDrawable.setBounds(halfBkgWidth - drawBkgWidth / 2, halfBkgHeight - drawBkgHeight / 2, halfBkgWidth + drawBkgWidth / 2, halfBkgHeight + drawBkgHeight / 2);
                draw = background6hDrawable;
            } else {
                backgroundDrawable.setBounds(halfBkgWidth - drawBkgWidth / 2, halfBkgHeight - drawBkgHeight / 2, halfBkgWidth + drawBkgWidth / 2, halfBkgHeight + drawBkgHeight / 2);
                draw = backgroundDrawable;
            }

        } else {

            draw.setBounds(halfBkgWidth - drawBkgWidth / 2, halfBkgHeight - drawBkgHeight / 2, halfBkgWidth + drawBkgWidth / 2, halfBkgHeight + drawBkgHeight / 2);
        }

        draw.draw(canvas);

        // Save point for the text steps; each later restore returns to this scaled base, undoing
        // rotations drawn since.
        canvas.save();

        Typeface digitalFont = ResourcesCompat.getFont(context, R.font.highspeed);

        Typeface weatherFont = ResourcesCompat.getFont(context, R.font.sarpanch_regular);

        // A fresh paint per call, so sizes and colours from a previous frame never carry over; it
        // shadows the field of the same name.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        if (showWeather) { // show weather
            currentTempValue = currentWeatherText;

            // Converts the cached Celsius text: "21.5" gives 21.5 × 1.8 + 32 = 70.7, formatted
            // with no decimals as "71".
            if (fahrenheit) {
                if (!currentTempValue.equals("NA")) {
                    // Double.parseDouble throws NumberFormatException for any text that is neither
                    // a number nor exactly "NA".
                    currentTempFahrenheit = Double.parseDouble(currentTempValue) * 1.8 + 32;

                    DecimalFormat formatter = new DecimalFormat("0");

                    currentTempFormatted = formatter.format(currentTempFahrenheit);
                } else {
                    currentTempFormatted = "NA";
                }
            }

            if (currentWeatherIcon != null && !("".equals(currentWeatherIcon))) {
                // The icon string is used as a resource name of type drawable in this package.
                weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(currentWeatherIcon, "drawable", context.getPackageName()));

            }

            if (!(null == currentWeatherIcon || "".equals(currentWeatherIcon))) {

                // A 160 × 160 px box centred 220 px below the face centre, in intrinsic pixel
                // space.
                weatherIconDrawable.setBounds(halfBkgWidth - 80, halfBkgHeight - 80 + 220, halfBkgWidth + 80, halfBkgHeight + 80 + 220);
                weatherIconDrawable.draw(canvas);
            }

            // temp
            if (fahrenheit) {
                // Without Fahrenheit the raw cached value is shown with a Celsius suffix; with it,
                // the rounded converted value.
                currentWeatherText = currentTempFormatted + "\u00ba" + "F ";
            } else {
                currentWeatherText = currentTempValue + "\u00ba" + "C ";
            }

            textPaint.setTextSize(60);
            textPaint.setTypeface(weatherFont);
            textPaint.setColor(Color.WHITE);

            // Centre-aligned paint, so x is the middle of the text; y 1080 is the baseline in
            // intrinsic pixels.
            canvas.drawText(currentWeatherText, centerX, 1080, textPaint);

            // location
            textPaint.setTextSize(40);
            // Alpha 0xDD makes the location text slightly translucent white.
            textPaint.setColor(0xDDFFFFFF);

            if (showLocation) {
                canvas.drawText(address, centerX, 560, textPaint);
            }

            textPaint.setTextSize(45);

            // Places six forecast entries on a circle of radius 580 around the centre, one per
            // step of 30°.
            if (sixHourWeather) {
                String[] weatherIcons = {forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};

                String[] weatherTexts = {forecastText1, forecastText2, forecastText3, forecastText4, forecastText5, forecastText6};

                for (int i = 0; i < 6; i++) {
                    // x = cx + R * cos(a)
                    double fhour = currentHour + i - 2;
                    // Angle in radians for hour fhour plus 0.261799 rad (about 15°). For
                    // currentHour 3 and i 0, fhour is 1, giving 30° + 15° = 45°, so mx ≈ my ≈ 410;
                    // on a canvas y grows downward, so positive my moves the entry down.
                    double angle = Math.toRadians(fhour / 12.0 * 360.0) + 0.261799;
                    double iconRadius = 580;
                    double mx = iconRadius * Math.cos(angle);
                    double my = iconRadius * Math.sin(angle);

                    // Only the sixth icon name is checked, so all six entries are drawn when it is
                    // set and none when it is empty.
                    if (!(null == forecastIcon6 || "".equals(forecastIcon6))) {

                        weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcons[i], "drawable", context.getPackageName()));

                        // The circle is centred on the computed point at its intrinsic size.
                        circleDrawable.setBounds(halfBkgWidth + (int) mx - circleWidth / 2, halfBkgHeight + (int) my - circleHeight / 2, halfBkgWidth + (int) mx + circleWidth / 2, halfBkgHeight + (int) my + circleHeight / 2);

                        circleDrawable.draw(canvas);

                        // An 80 × 80 px icon box centred 40 px above the circle centre, leaving
                        // space for the temperature below.
                        weatherIconDrawable.setBounds(halfBkgWidth + (int) mx - 40, halfBkgHeight + (int) my - 40 - 40, halfBkgWidth + (int) mx + 40, halfBkgHeight + (int) my + 40 - 40);
                        weatherIconDrawable.draw(canvas);

                        // draw temp value below

                        currentTempValue = weatherTexts[i];

                        // Same conversion as for the current temperature, done per entry on the
                        // shared scratch fields.
                        if (fahrenheit) {
                            if (!currentTempValue.equals("NA")) {
                                currentTempFahrenheit = Double.parseDouble(currentTempValue) * 1.8 + 32;

                                DecimalFormat formatter = new DecimalFormat("0");

                                currentTempFormatted = formatter.format(currentTempFahrenheit);
                            } else {
                                currentTempFormatted = "NA";
                            }
                        }

                        // temp
                        if (fahrenheit) {
                            forecastTemp = currentTempFormatted + "\u00ba" + "F ";
                        } else {
                            forecastTemp = currentTempValue + "\u00ba" + "C ";
                        }

                        // Temperature baseline 55 px below the circle centre, centred horizontally
                        // on the point.
                        canvas.drawText(forecastTemp, halfBkgWidth + (int) mx, halfBkgHeight + (int) my + 55, textPaint);

                    }

                }
            }
        }

        // Built from the paint's current metrics, so it depends on which size was last set: 45
        // when weather is shown, otherwise the paint's default size; 200 px below the vertical
        // centre.
        int textOffset = (int) (centerY - (textPaint.descent() + textPaint.ascent()) / 2) + 200;

        // personal text
        textPaint.setTypeface(weatherFont);
        textPaint.setColor(0xFF7EF8FF);
        textPaint.setTextSize(50);

        // Personal text goes 590 px above textOffset; an empty preference draws nothing visible.
        canvas.drawText(personalText1, centerX, textOffset - 590, textPaint);

        // batteryPercent
        Typeface batteryPercentFont = ResourcesCompat.getFont(context, R.font.highspeed);

        // The battery baseline is centred using metrics for size 50 set above, then the size is
        // raised to 60 just before drawing.
        textPaint.setTypeface(batteryPercentFont);

        String batterText = batteryPercent(context) + "";

        textPaint.measureText(batterText);

        int textX = canvas.getWidth() / 2;
        int textY = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2) + 0;

        textPaint.setTextSize(60);

        // Battery percentage is drawn 300 px left of centre on the vertical middle.
        canvas.drawText(batterText, textX - 300, textY, textPaint);


        Date now = new Date();

        String timeFormat;
        String dateFormat = "d";

        String day = "";

        String dayOfTheWeek3;

        dateFormat = "d";
        // Short weekday name with any dots removed, e.g. an abbreviation ending in "." loses it.
        dayOfTheWeek3 = new SimpleDateFormat("EEE").format(now).replace(".", "");

        // time
        if (show24Hour) {
            // "H" gives 0–23 and "h" gives 1–12; a one-digit result is padded below, so 9 becomes
            // "09".
            timeFormat = "H";
        } else {
            timeFormat = "h";
        }

        String hourText = new SimpleDateFormat(timeFormat).format(now);
        int hour = Integer.parseInt(hourText);

        String currentTime;

        if (hour < 10) {
            currentTime = String.format("0%s", hourText);
        } else {
            currentTime = hourText;
        }

        currentTime = currentTime + ':';
        currentTime = currentTime + formatedMinute;

        textPaint.setTypeface(digitalFont);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(95); // Text Size
        // The shadow pass uses the same colour at alpha 0x33 and is drawn 3 px right and down
        // before the solid pass.
        textPaint.setColor(0x337EF8FF); // Time shadow color

        int timeX = canvas.getWidth() / 2;
        // Vertically centres the baseline on the canvas, then lifts it 278 px.
        int timeY = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
        timeY = timeY - 278;

        canvas.drawText(currentTime, timeX + 3, timeY + 3, textPaint); // Time Position

        textPaint.setColor(0xFF7EF8FF); // Text Color
        canvas.drawText(currentTime, timeX, timeY, textPaint); // Time Position

        // day of month
        TextPaint textPaintTime = new TextPaint();
        // Separate paint for the day of month and weekday, so changes here don't alter the time
        // text's paint.
        textPaintTime.setAntiAlias(true);
        textPaintTime.setTextSize(50.0f); // TextSize
        textPaintTime.setColor(0xFF7EF8FF); // Days Color
        textPaintTime.setTypeface(digitalFont);
        textPaintTime.setTextAlign(Paint.Align.CENTER);

        day = new SimpleDateFormat(dateFormat).format(now);

        textPaint.measureText(day);

        textY = (int) (canvas.getHeight() / 2 - (textPaintTime.descent() + textPaintTime.ascent()) / 2);
        textX = canvas.getWidth() / 2;

        textX = textX + 642;
        textY = textY - 455;

        // Rotates 30° around the canvas origin at the top-left, not the centre, so the position
        // above is measured in the rotated frame.
        canvas.rotate(30.0f);
        canvas.drawText(day, textX, textY, textPaintTime);

        // The day of week is drawn only when weather is hidden. It is unrotated, at size 110, 110
        // px below textOffset.
        if (!showWeather) {
            // Undoes the 30° rotation before the weekday is drawn upright; the save right after
            // keeps one state on the stack for the next restore.
            canvas.restore();
            canvas.save();

            // day of the week

            textX = canvas.getWidth() / 2;
            // The weekday sits 110 px below textOffset at size 110.
            textOffset += 110;

            textPaintTime.setTextSize(110);

            canvas.drawText(dayOfTheWeek3, textX, textOffset, textPaintTime); // Day of the week
        }

        canvas.restore();
        canvas.save();

        // HOUR
        float hourAngle = fractionalHour / 12.0f * 360.0f;

        // Each shadow pivots around a point 15 px right and down of the centre and is drawn at the
        // same offset, so it trails its hand.
        canvas.rotate(hourAngle, halfBkgWidth + 15, halfBkgHeight + 15);

        int hourDrawableW = hourDrawable.getIntrinsicWidth();
        int hourDrawableH = hourDrawable.getIntrinsicHeight();

        int hourShadowDrawableW = hourShadowDrawable.getIntrinsicWidth();
        int hourShadowDrawableH = hourShadowDrawable.getIntrinsicHeight();

        hourShadowDrawable.setBounds(halfBkgWidth + 15 - hourShadowDrawableW / 2, halfBkgHeight + 15 - hourShadowDrawableH / 2, halfBkgWidth + 15 + hourShadowDrawableW / 2, halfBkgHeight + 15 + hourShadowDrawableH / 2);

        // Alpha 140 of 255 draws the shadow at about 55% opacity.
        hourShadowDrawable.setAlpha(140);
        hourShadowDrawable.draw(canvas);
        // Restore then save returns the canvas to the unrotated base before each next layer and
        // keeps a state on the stack.
        canvas.restore();
        canvas.save();

        // Hour angle for 14.508 is 14.508 / 12 × 360 ≈ 435.25°, the same as 75.25°, since rotation
        // wraps every 360°.
        canvas.rotate(hourAngle, halfBkgWidth, halfBkgHeight);
        hourDrawableW = hourDrawable.getIntrinsicWidth();
        hourDrawableH = hourDrawable.getIntrinsicHeight();

        hourDrawable.setBounds(halfBkgWidth - hourDrawableW / 2, halfBkgHeight - hourDrawableH / 2, halfBkgWidth + hourDrawableW / 2, halfBkgHeight + hourDrawableH / 2);
        hourDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        // minutes
        float minuteAngle = fractionalMinute / 60.0f * 360.0f;

        // Minute angle for 30.5 is 30.5 / 60 × 360 = 183°.
        canvas.rotate(minuteAngle, halfBkgWidth + 15, halfBkgHeight + 15);

        int minShadowDrawableW = minShadowDrawable.getIntrinsicWidth();
        int minShadowDrawableH = minShadowDrawable.getIntrinsicHeight();

        minShadowDrawable.setBounds(halfBkgWidth + 15 - minShadowDrawableW / 2, halfBkgHeight + 15 - minShadowDrawableH / 2, halfBkgWidth + 15 + minShadowDrawableW / 2, halfBkgHeight + 15 + minShadowDrawableH / 2);

        minShadowDrawable.setAlpha(140);

        minShadowDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        canvas.rotate(minuteAngle, halfBkgWidth, halfBkgHeight);

        int minDrawableW = minDrawable.getIntrinsicWidth();
        int minDrawableH = minDrawable.getIntrinsicHeight();

        minDrawable.setBounds(halfBkgWidth - minDrawableW / 2, halfBkgHeight - minDrawableH / 2, halfBkgWidth + minDrawableW / 2, halfBkgHeight + minDrawableH / 2);
        minDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        if (showSeconds) {
            // Six degrees per second: 30 s gives 180°; the second hand steps once per redraw, with
            // no fraction.
            float secAngle = seconds * 6.0f;
            canvas.rotate(secAngle, halfBkgWidth + 15, halfBkgHeight + 15);

            int secShadowDrawableW = secShadowDrawable.getIntrinsicWidth();
            int secShadowDrawableH = secShadowDrawable.getIntrinsicHeight();

            secShadowDrawable.setBounds(halfBkgWidth + 15 - secShadowDrawableW / 2, halfBkgHeight + 15 - secShadowDrawableH / 2, halfBkgWidth + 15 + secShadowDrawableW / 2, halfBkgHeight + 15 + secShadowDrawableH / 2);
            secShadowDrawable.setAlpha(140);
            secShadowDrawable.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.rotate(secAngle, halfBkgWidth, halfBkgHeight);
            int secDrawableW = secDrawable.getIntrinsicWidth();
            int secDrawableH = secDrawable.getIntrinsicHeight();
            secDrawable.setBounds(halfBkgWidth - secDrawableW / 2, halfBkgHeight - secDrawableH / 2, halfBkgWidth + secDrawableW / 2, halfBkgHeight + secDrawableH / 2);
            secDrawable.draw(canvas);
            canvas.restore();
            canvas.save();
        }

        // draw lock if not pro version, on every other frame
        if (!(licensed || videoExpired || licenseValid)) {
            // Any one of the three flags being true skips the lock entirely.
            if (lockedFrameCount < 1) {
                Drawable lockDrawable = resources.getDrawable(R.drawable.locked);

                int lockWidth = lockDrawable.getIntrinsicWidth();
                int lockHeight = lockDrawable.getIntrinsicHeight();

                lockDrawable.setBounds(halfBkgWidth - lockWidth / 2, halfBkgHeight - lockHeight / 2, halfBkgWidth + lockWidth / 2, halfBkgHeight + lockHeight / 2);
                lockDrawable.draw(canvas);
                lockedFrameCount = lockedFrameCount + 1;
            } else {
                lockedFrameCount = 0;
            }
        }

        if (wasScaled) {
            canvas.restore();
        }

        if (loggingEnabled) {
            Log.e("byteninechronographpro", "scaleToUse: " + scaleToUse);
        }

        // Scales down by height and keeps the aspect ratio: a 1439 px square at 90 gives 1439 × 90
        // / 100 = 1295, and width 1439 × 1295 / 1439 = 1295.
        if (scaleToUse < 100) {
            int scaleInt = bitmap.getHeight() * scaleToUse / 100;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scaleInt / bitmap.getHeight(), scaleInt, false);
            remoteViews.setImageViewBitmap(R.id.imageView21, scaledBitmap);
        } else {
            remoteViews.setImageViewBitmap(R.id.imageView21, bitmap);
        }

        // Built from the runtime class, so it names this provider.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());

        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        try {
            // A partial update merges into each widget's existing views, which keeps the tap
            // intent set in onUpdate.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        } catch (Exception e) {
            e.printStackTrace();

            // bitmap too large for the widget: shrink it for the next update
            scaleToUse = scaleToUse - 1;

            // After the one-point drop, a display narrower than 769 px loses 9 more, so each
            // failure there costs 10 points: 100 becomes 90. The saved value is read back at the
            // start of the next draw.
            if (screenWidth < 769) {
                scaleToUse = scaleToUse - 9;
            }

            if (loggingEnabled) {
                Log.e("byteninechronographpro", "scaleToUse: " + scaleToUse);
            }

            prefs.edit()
                    .putInt("scaleToUsebyteninechronographpro", scaleToUse)
                    .apply();
        }

        if (startAlarm) {
            startAlarm(context, false);
        }
    }

    /**
     * Needs appContext from onReceive; reports whether the device is in an interactive (screen-on)
     * state.
     */
    public boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) NornevanChronographWidgetPro.appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Builds the AUTO_UPDATE broadcast PendingIntent with request code 123 and
     * FLAG_UPDATE_CURRENT. Only when alarmStart is true does it set an exact RTC alarm, at the
     * absolute time pollIntervalMillis / 50 = 200 ms after the epoch.
     */
    public void startAlarm(Context context, Boolean alarmStart) {
        if (loggingEnabled) {
            Log.e("byteninechronographpro", "startalarm - start - shouldstart: " + alarmStart);
        }

        Intent intent = new Intent(context, NornevanChronographWidgetPro.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmStart) {
            alarmManager.setExact(AlarmManager.RTC, pollIntervalMillis / 50, pendingIntent);
        }
    }

    /**
     * Recreates the same intent, action and request code as startAlarm so AlarmManager matches and
     * cancels that alarm.
     */
    public void stopAlarm(Context context) {
        if (loggingEnabled) {
            Log.e("byteninechronographpro", "stopalarm - start ");
        }

        Intent intent = new Intent(context, NornevanChronographWidgetPro.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Only logs the count of removed ids and hands off to the base class.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (loggingEnabled) {
            Log.e("byteninechronographpro", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last widget of this provider goes away: draws once, cancels the alarm and
     * stops the per-second timer.
     */
    @Override
    public void onDisabled(final Context context) {

        if (loggingEnabled) {
            Log.e("byteninechronographpro", "ondisabled - start ");
        }

        updateWidget(context, true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = null;
    }

    /**
     * Draws once for the first widget placed, then starts ForegroundService: from API 31 only when
     * ForegroundPolicy allows, on API 26–30 as a foreground service, and below that as a plain
     * service.
     */
    @Override
    public void onEnabled(Context context) {
        if (loggingEnabled) {
            Log.e("byteninechronographpro", "onenabled - start");
        }

        updateWidget(context, false);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            if (ForegroundPolicy.canStartForegroundService(context)) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

    }

    /**
     * Entry point for every broadcast to this provider. It records context and minute, computes
     * widgetActive, restarts the service after AUTO_UPDATE_FOREGROUND_KILLED, ensures the
     * per-second timer exists, then lets the base class dispatch to onUpdate, onEnabled and the
     * rest.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        NornevanChronographWidgetPro.appContext = context;

        receiveTime = new Time();
        receiveTime.setToNow();

        lastMinute = receiveTime.minute;

        final String action = intent.getAction();

        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, NornevanChronographWidgetPro.class));

        // Both conditions are needed: at least one placed widget and an interactive screen;
        // otherwise onUpdate does nothing on this broadcast.
        if ((widgetIds.length > 0) && (isScreenInteractive())) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (loggingEnabled) {
            Log.e("byteninechronographpro", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (loggingEnabled) {
                Log.e("byteninechronographpro", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (loggingEnabled) {
                Log.e("byteninechronographpro", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // Creates the timer only when none exists, so repeated broadcasts don't stack timers; the
        // timer keeps this instance and context alive through its callbacks.
        if (null == countdownTimer) {
            if (loggingEnabled) {
                Log.e("byteninechronographpro", "onreceive - countdowntimer - not null - starting");
            }

            SharedPreferences prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            boolean timerForSeconds = prefs.getBoolean("byteninechronographpro_secswitch", false);

            // With Long.MAX_VALUE as the length the countdown does not reach onFinish in practice,
            // so it ticks every 1000 ms until cancelled.
            countdownMillis = Long.MAX_VALUE;
            timerInterval = 1000;

            // redraws the widget every second while a widget exists and the screen is on
            countdownTimer = new CountDownTimer(countdownMillis, timerInterval) {

                // Each tick redraws only when a widget is placed and the screen is interactive, so
                // ticks cost almost nothing while the screen is off.
                @Override

                public void onTick(long millisUntilFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();

                    tickMinute = tickTime.minute;

                    if ((AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NornevanChronographWidgetPro.class)).length > 0) && (isScreenInteractive())) {
                        updateWidget(context, false);
                    }

                    lastMinute = tickMinute;
                }

                // Draws one last frame under the same conditions, then clears the static so the
                // next broadcast builds a new timer.
                @Override
                public void onFinish() {
                    if (loggingEnabled) {
                        Log.e("byteninechronographpro", "onrecive - timer - onFinish");
                    }

                    if ((AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NornevanChronographWidgetPro.class)).length > 0) && (isScreenInteractive())) {
                        updateWidget(context, false);
                    }

                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            }.start();
        }

        intent.getAction().equals("AUTO_UPDATE_SAFETY");

        // Must come after widgetActive and the timer are set, since this call dispatches to the
        // lifecycle callbacks that read them.
        super.onReceive(context, intent);
    }

    /**
     * Carries the configured flags over to the new ids, removes any current id still unconfigured,
     * and redraws.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (loggingEnabled) {
            Log.e("byteninechronographpro", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }

        AppWidgetManager wgtmngr = AppWidgetManager.getInstance(context);
        // Host id 1 is passed when deleting ids that lack a configured flag.
        AppWidgetHost host = new AppWidgetHost(context, 1);
        // Reads through appContext, which onReceive assigns before dispatching here.
        SharedPreferences pref = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        int[] ids = wgtmngr.getAppWidgetIds(new ComponentName(context, NornevanChronographWidgetPro.class));
        boolean widgetOK = false;

        // This walks the provider's current ids, not newWidgetIds. Any id without its configured
        // flag is deleted through a host with id 1; for example, id 42 needs the key
        // "appwidget42_configured".
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (pref.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                pref.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // The key migration above must run first, or restored widgets would still lack their flag
        // here and be deleted.
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + id);

            if (pref.getBoolean(String.format("appwidget%d_configured", id), false)) {
                widgetOK = true;
            } else {
                host.deleteAppWidgetId(id);
            }
        }

        // Reports OK when at least one current id carried its flag.
        Log.println(Log.ASSERT, "onrestored", (widgetOK) ? "WidgetId OK" : "WidgetId NOT OK DELETED");
        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Acts only when onReceive found a placed widget and an interactive screen; otherwise the
     * update broadcast is ignored.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (loggingEnabled) {
            Log.e("byteninechronographpro", "onupdate - start - widgetids: " + appWidgetIds.length);
        }
        if (widgetActive) {
            ComponentName thisWidget = new ComponentName(context, NornevanChronographWidgetPro.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.byteninechronographpro_widget);

            // Tapping the image opens SplashActivity with a target of the configure screen and the
            // two flags set here.
            Intent configIntent = new Intent(context, SplashActivity.class);
            configIntent.putExtra("widget", true);
            configIntent.putExtra("show_relaunch", false);

            IntentHelper.putTargetActivity(configIntent, NornevanChronographWidgetProConfigureActivity.class);

            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageView21, configPendingIntent);

            // A full update that sets only the tap intent; the bitmap arrives afterwards through
            // updateWidget's partial update, which keeps it.
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

            // Must run before the prefs reads below: on a new instance prefs is null until
            // updateWidget calls initResources.
            updateWidget(context, false);

            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            boolean showWeather = prefs.getBoolean("byteninechronographpro_showWeather", true);

            if (showWeather) {

                // Seconds since weather was last fetched; 0 means never fetched, which forces a
                // request.
                long lastShown = prefs.getLong("weatherTimeGot", 0);
                long nowTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                long timePeriod = nowTime - lastShown;
                // Normal refresh age is 15 × 60 = 900 s; with the overload flag it is 15 × 480 =
                // 7200 s (2 hours).
                long updateSec = 15 * 60;

                boolean overload = prefs.getBoolean("weatherOverload", false);

                if (overload) {
                    updateSec = 15 * 480;
                }

                if (loggingEnabled) {
                    Log.e("Weather", "timeperiod: " + timePeriod + " timegot: " + lastShown + " Update Sec: " + updateSec);
                }

                // Stored 1000 and now 2000 gives 1000 s, over 900, so a fetch is requested; with
                // overload set it waits until past 7200 s.
                if ((timePeriod > updateSec) || (lastShown == 0)) {
                    LocationHelper.requestWeatherUpdate(context);
                }
            }

            // The base class call is reached only on the active path.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
