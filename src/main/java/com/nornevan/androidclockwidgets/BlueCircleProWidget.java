/*
 * Draws a clock face into a bitmap and pushes it to every widget of this provider through
 * RemoteViews. The face has a rotating background, minute and hour hands, a digital time, an
 * optional weather ring, an optional date and a blinking lock icon. onReceive records whether any
 * widget exists and the screen is interactive. Once per process, onReceive also starts a
 * one-second CountDownTimer whose ticks call drawWidget under those same conditions. drawWidget
 * rereads its settings from the "ACW" SharedPreferences on every call and loads drawables and
 * fonts only on its first call for an instance. When the widget update throws, drawWidget lowers
 * the stored scale for the next attempt. Static fields carry the weather strings, unlock flags and
 * timer between broadcasts. onUpdate, onEnabled and the foreground-killed action start
 * ForegroundService, choosing the call by API level.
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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
 * The system may build a new instance of this receiver for each broadcast, so state that must
 * outlive one broadcast is static. Instance fields such as the loaded drawables are rebuilt
 * whenever a fresh instance draws with resourcesLoaded still false.
 */
public class BlueCircleProWidget extends AppWidgetProvider {
    /**
     * Starts at 5000 but is replaced with Long.MAX_VALUE before the timer is built in onReceive,
     * so the countdown has no practical end.
     */
    public static long timerTotalMillis = 5000;

    /**
     * Set from the minute at the start of each onReceive and from tickMinute after each timer
     * tick.
     */
    public static int lastMinute;
    public static int tickMinute;

    /**
     * Reset to the current time in every onReceive; inside drawWidget a local long of the same
     * name hides this field.
     */
    private static Time startTime;
    private static Time tickTime;

    /**
     * startAlarm and stopAlarm build their PendingIntents with this request code, the same
     * component and the same action, so stopAlarm's cancel matches what startAlarm scheduled.
     */
    private final int alarmRequestCode = 123;

    /**
     * Set at the top of each onReceive; isScreenOn and onRestored read it, so both depend on
     * onReceive having already run in this process.
     */
    public static Context appContext;
    /**
     * True only when at least one widget id of this provider exists and the screen was interactive
     * at the last onReceive; onUpdate does nothing while it is false.
     */
    public static boolean widgetActive = false;

    /**
     * Recomputed on each draw: true only for a non-premium user whose stored video unlock is less
     * than 24 hours old.
     */
    public static boolean videoUnlockActive;
    public static boolean videoUnlocked;

    /**
     * Set to 1000 before the tick timer is built, giving one redraw per second.
     */
    public static Integer timerTickMillis = 5000;
    public static Integer updateCounter = 0;
    /**
     * Refreshed from DialogHelper.isPurchased at the start of each draw; together with
     * videoUnlockActive it decides whether the lock icon appears.
     */
    public static boolean premiumActive = false;
    /**
     * Alternates between 0 and 1 while locked, so the lock icon is drawn on every other frame: 0
     * draws and becomes 1, then 1 skips the icon and resets to 0.
     */
    public static int lockIconCounter = 0;
    /**
     * One timer per process; null means none is running. onReceive creates it, and onDisabled and
     * the timer's own onFinish clear it.
     */
    static CountDownTimer tickTimer = null;

    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;

    public static boolean debugLogging = true;

    /**
     * False on every new instance, so the first drawWidget call on that instance runs
     * loadResources before it touches prefs, currentTime or the drawables.
     */
    public boolean resourcesLoaded;

    /**
     * The first five come from loadResources and are reused on every draw; weatherIconDrawable is
     * looked up by resource name on each draw that shows weather.
     */
    public  Drawable backgroundDrawable, minuteLinesDrawable, minuteHandDrawable, hourShadowDrawable, hourHandDrawable, weatherIconDrawable;
    public  Resources resources;
    public  Canvas canvas;
    public  Bitmap frameBitmap;
    public  TextPaint textPaint;

    /**
     * Read on each draw from the key "scaleToUsebluecirclepro", default 100; the catch around the
     * widget update lowers it and stores it again.
     */
    private int scalePercent;

    public  String temperatureLabel;

    public  SimpleDateFormat dateFormat;
    private  Time currentTime;
    public  Typeface ripornoFont;

    public  SharedPreferences prefs;

    private float hourFraction, minuteFraction, secondsFloat;

    public  Date nowDate;

    /**
     * "NA" is both the default and the marker the temperature code tests for, so those slots skip
     * Double.parseDouble.
     */
    public static String currentWeatherText = "NA";
    public static String forecastText1 = "NA";
    public static String forecastText2 = "NA";
    public static String forecastText3 = "NA";
    public static String forecastText4 = "NA";
    public static String forecastText5 = "NA";
    public static String forecastText6 = "NA";

    /**
     * Each value is a drawable resource name resolved with getIdentifier; an empty string means no
     * icon is drawn.
     */
    public static String currentWeatherIcon = "";
    public static String forecastIcon1 = "";
    public static String forecastIcon2 = "";
    public static String forecastIcon3 = "";
    public static String forecastIcon4 = "";
    public static String forecastIcon5 = "";
    public static String forecastIcon6 = "";

    public static String currentWeatherLabel = "NA";
    public static String currentIconRaw = "";
    public static String weatherUpdatedTime = "";

    /**
     * Scratch values overwritten for each forecast slot and again for the current temperature on
     * every draw.
     */
    public static String temperatureText = "";
    public static String fahrenheitText = "";
    public static Double temperatureValue = 0.0;

    private Typeface openSansFont;

    private final int refreshIntervalMs = 10 * 1000;

    /**
     * Caches preferences, drawables, fonts and screen size on this instance; resourcesLoaded is
     * set last, so it becomes true only if every load before it returned.
     */
    private void loadResources(Context context) {
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        currentTime = new Time();
        resources = context.getResources();
        backgroundDrawable = resources.getDrawable(R.drawable.bluecirclepro_bkg_1440);
        minuteLinesDrawable = resources.getDrawable(R.drawable.bluecirclepro_minlines_1440);
        minuteHandDrawable = resources.getDrawable(R.drawable.bluecirclepro_min_1440);
        hourShadowDrawable = resources.getDrawable(R.drawable.bluecirclepro_hourshadow2_1440);
        hourHandDrawable = resources.getDrawable(R.drawable.bluecirclepro_hour_1440);
        textPaint = new TextPaint();
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        ripornoFont = ResourcesCompat.getFont(context, R.font.riporno);
        openSansFont = ResourcesCompat.getFont(context, R.font.opensans_regular);
        resourcesLoaded = true;
    }

    /**
     * Divides pixels by the system density and truncates; at density 3.0, 1440 px becomes 480.
     */
    public static int toDp(int px) {
        return (int)((px) / android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds a square bitmap of about 1440 px and draws its layers in a fixed order: background,
     * forecast ring, minute hand, minute lines, hour shadow, hour hand, time, temperature or
     * persistent text, date and lock icon. It then merges the bitmap into every widget of this
     * provider with partiallyUpdateAppWidget.
     */
    public void drawWidget(Context context, Boolean startAlarm) {
        if (!resourcesLoaded) {
            loadResources(context);
        }

        final long currentNanoTime = System.nanoTime();
        // frameDelta is in units of nanosPerUnit, about 1,666,667 ns, so a one-second gap gives
        // 1e9 / 1,666,667 ≈ 600.
        frameDelta = (currentNanoTime - lastNanoTime) / nanosPerUnit;
        lastNanoTime = currentNanoTime;
        // This local long is used only to log how many milliseconds the draw took.
        final long startTime = System.nanoTime();
        // FIRST READ THE PREFERENCE SETTINGS

        premiumActive = DialogHelper.isPurchased();
        videoUnlockActive = false;

        videoUnlocked = prefs.getBoolean("bluecirclepro_video", false);

        // Premium users skip this check; the stored time is in seconds, so the unlock lasts 86,400
        // s. With a stored 1000, now 87,399 keeps it active, and at 87,400 both keys are cleared.
        if (!premiumActive && videoUnlocked) {
            long videoTime = prefs.getLong("bluecirclepro_video_time", 0);
            long unixTime = TimeUnit.MILLISECONDS.toSeconds(java.lang.System.currentTimeMillis());

            if (unixTime - videoTime < (60 * 60 * 24)) {
                videoUnlockActive = true;
            } else {
                videoUnlockActive = false;
                prefs.edit().putBoolean("bluecirclepro_video", false).apply();
                prefs.edit().putLong("bluecirclepro_video_time", 0).apply();
            }
        }

        scalePercent = prefs.getInt("scaleToUsebluecirclepro", 100);

        boolean secondsOn=prefs.getBoolean("bluecirclepro_secswitch",true);

        boolean showdate= prefs.getBoolean("bluecirclepro_dateswitch",true);

        boolean twentyFourHours=prefs.getBoolean("bluecirclepro_24h",true);

        String persistentText = prefs.getString("bluecirclepro_perstext1", "");

        boolean showWeather = prefs.getBoolean("bluecirclepro_showWeather",false);

        boolean showFahrenheit = prefs.getBoolean("bluecirclepro_fahrenheit", false);

        currentWeatherLabel = prefs.getString("weatherText0", "NA");
        currentIconRaw = prefs.getString("weatherIcon0", "");

        boolean sixHourForecast = prefs.getBoolean("bluecirclepro_6hour",true);


        currentWeatherText = prefs.getString("weatherText0", "NA");
        forecastText1 = prefs.getString("weatherText1", "NA");
        forecastText2 = prefs.getString("weatherText2", "NA");
        forecastText3 = prefs.getString("weatherText3", "NA");
        forecastText4 = prefs.getString("weatherText4", "NA");
        forecastText5 = prefs.getString("weatherText5", "NA");
        forecastText6 = prefs.getString("weatherText6", "NA");

        currentWeatherIcon=prefs.getString("weatherIcon0","");
        forecastIcon1=prefs.getString("weatherIcon1","");
        forecastIcon2=prefs.getString("weatherIcon2","");
        forecastIcon3=prefs.getString("weatherIcon3","");
        forecastIcon4=prefs.getString("weatherIcon4","");
        forecastIcon5=prefs.getString("weatherIcon5","");
        forecastIcon6=prefs.getString("weatherIcon6","");

        weatherUpdatedTime=prefs.getString("weatherUpdated","");

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.bluecirclepro_widget);

        currentTime.setToNow();

        nowDate = new Date();

        // hour is 0 to 23, so 15:30:30 gives 15 + 30.5 / 60 = 15.508 and minuteFraction 30.5. The
        // hour hand turns by 15.508 / 12 × 360 = 465.25°, which points the same way as 105.25°.
        this.hourFraction = ((float) currentTime.hour) + (((float) currentTime.minute + (((float) currentTime.second) / 60)) / 60);
        this.minuteFraction = ((float) currentTime.minute + (((float) currentTime.second) / 60));
        this.secondsFloat = (float) currentTime.second;

        // FIND THE CENTER OF THE BITMAP AND BUILD IT WITH ALL THE DRAWABLES

        int px = toDp(1440);
        int py = toDp(1440);

        px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, resources.getDisplayMetrics()) + 1.5f);
        py = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, py, resources.getDisplayMetrics()) + 1.5f);

        // Center of circle
        float cx = px / 2;
        float cy = py / 2;

        // A new bitmap is allocated on every draw, so no pixels from the previous frame carry
        // over.
        frameBitmap = Bitmap.createBitmap(px, py, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frameBitmap);


        boolean scaled = false;
        // px and py come from the same computation and are equal. When they fall below 1440, the
        // whole face is scaled by px/1440 about the center so that the 1440 px artwork fits.
        if ((px < 1440) || (py < 1440)) {
            float scale = (float) px / 1440;

            float scaleX = scale;
            float scaleY = scale;

            if (px > py) {
                scale = (float) py / 1440;
                scaleX = scale;
                scaleY = scale;
            }

            // This save stays open until the restore at the end of drawing, so the scale applies
            // to every layer; all other save and restore pairs are nested inside it.
            canvas.save();

            canvas.scale(scaleX, scaleY, cx, cy);

            scaled = true;
        }

        canvas.save();

        // The restore and save only return to the state saved above before the rotation. The
        // background turns 6° per second, so at second 15 it is at 90°.
        if (secondsOn) {
            canvas.restore();
            canvas.save();
            canvas.rotate(secondsFloat * 6, cx, cy);

            int bw = backgroundDrawable.getIntrinsicWidth();
            int bh = backgroundDrawable.getIntrinsicHeight();
            backgroundDrawable.setBounds((int) cx - bw / 2, (int) cy - bh / 2, (int) cx + bw / 2, (int) cy + bh / 2);

        } else {
            // Without the seconds rotation, the background is stretched to a fixed 1440 px square
            // around the center instead of using its intrinsic size.
            backgroundDrawable.setBounds((int) cx - 720, (int) cy - 720, (int) cx + 720, (int) cy + 720);
        }
        backgroundDrawable.draw(canvas);
        canvas.restore();

        // Start weather routines
        canvas.save();

        //draw weather strings if on
        textPaint.setTextSize(70);
        textPaint.setTypeface(ripornoFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xff00f0fe);

        if (showWeather) {

            // Only six-hour forecast mode draws the ring; with weather on and this off, only the
            // center temperature and icon appear.
            if (sixHourForecast) {
                String[] weatherIcons = new String[]{forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};
                String[] weatherTexts = new String[]{forecastText1, forecastText2, forecastText3, forecastText4, forecastText5, forecastText6};

                for (int i = 0; i < 6; i++) {

                    // Angles run from the positive x axis and turn clockwise because canvas y
                    // grows downward. At hour 3, slot 0 sits at 30° + 15° = 45°, and each later
                    // slot adds 30°, one clock hour. Hours above 12 just wrap through cos and sin.
                    double angle = Math.toRadians(((currentTime.hour + (i - 2)) / 12.0) * 360);
                    angle = angle + .261799;
                    double r = 450;

                    double deltaX = r * Math.cos(angle);
                    double deltaY = r * Math.sin(angle);

                    // The whole ring depends on the sixth icon name being non-empty; the other
                    // slots' names are passed to getIdentifier as they are.
                    if (forecastIcon6 != null) {
                        if (!("".equals(forecastIcon6))) {
                            // getIdentifier returns 0 for a name that is not a drawable in this
                            // package, and getDrawable then throws Resources.NotFoundException.
                            weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcons[i], "drawable", context.getPackageName()));
                            Log.e("bluecirclepro", "wethericons are NOT NULL ****");

                            // Each icon is a 100 px square centered 450 px from the face center,
                            // raised by 30 px.
                            weatherIconDrawable.setBounds(((int) deltaX) - 50 + (int) cx, ((int) deltaY) - 50 + (int) cy - 30, ((int) deltaX) + 50 + (int) cx, ((int) deltaY) + 50 + (int) cy - 30);
                            weatherIconDrawable.draw(canvas);

                            temperatureText = weatherTexts[i];
                            // Celsius to Fahrenheit is C × 1.8 + 32, rounded to a whole number by
                            // DecimalFormat's default half-even mode: 21.5 becomes 70.7 and then
                            // "71". Text other than "NA" that is not numeric makes parseDouble
                            // throw NumberFormatException.
                            if (showFahrenheit) {
                                if (!temperatureText.equals("NA")) {
                                    temperatureValue = Double.parseDouble(temperatureText);
                                    temperatureValue = ((temperatureValue * 1.8) + 32D);

                                    DecimalFormat decimalFormat = new DecimalFormat("#");
                                    fahrenheitText = decimalFormat.format(temperatureValue);
                                } else {
                                    fahrenheitText = "NA";
                                }
                            } else {
                                // Celsius text is also rounded half-even to a whole number: "21.5"
                                // becomes "22" and "22.5" becomes "22".
                                if (!temperatureText.equals("NA")) {
                                    double tval = Double.parseDouble(temperatureText);

                                    DecimalFormat decimalFormat = new DecimalFormat("#");
                                    temperatureText = decimalFormat.format(tval);
                                }
                            }


                            // Produces labels such as "71ºF " with a trailing space; an "NA" slot
                            // shows "NAºF " or "NAºC ".
                            temperatureLabel = showFahrenheit ? fahrenheitText + "º" + "F " : temperatureText + "º" + "C ";
                            textPaint.setTextSize(50);
                            canvas.drawText(temperatureLabel, ((int) deltaX) + (int) cx + 20, ((int) deltaY) + (int) cy + 70, textPaint);
                        }
                    } else {
                        Log.e("bluecirclepro", "wethericons are NULL ****");
                    }


                }
            }
        }

        canvas.restore();

        //end weather draw

        canvas.save();

        // Start the minute hand
        canvas.rotate(((minuteFraction /60) *360), cx, cy);
        int w = minuteHandDrawable.getIntrinsicWidth();
        int h = minuteHandDrawable.getIntrinsicHeight();
        minuteHandDrawable.setBounds((int) cx - w/2, (int) cy - h/2, (int) cx + w/2, (int) cy + h/2);
        minuteHandDrawable.draw(canvas);
        canvas.restore();

        canvas.save();

        // Start minute lines
        w = minuteLinesDrawable.getIntrinsicWidth();
        h = minuteLinesDrawable.getIntrinsicHeight();
        minuteLinesDrawable.setBounds((int) cx - w/2, (int) cy - h/2, (int) cx + w/2, (int) cy + h/2);
        minuteLinesDrawable.draw(canvas);

        // Start hour shadow
        w = hourShadowDrawable.getIntrinsicWidth();
        h = hourShadowDrawable.getIntrinsicHeight();
        hourShadowDrawable.setBounds((int) cx - w/2, (int) cy - h/2, (int) cx + w/2, (int) cy + h/2);
        // Alpha is set on every draw because the drawable keeps its last value; six-hour forecast
        // mode dims the shadow to 150 of 255.
        hourShadowDrawable.setAlpha(255);
        if (sixHourForecast) {
            hourShadowDrawable.setAlpha(150);
        }
        hourShadowDrawable.draw(canvas);
        canvas.restore();

        canvas.save();

        // Start hour hand
        canvas.rotate((hourFraction /12)*360, cx, cy);
        w = hourHandDrawable.getIntrinsicWidth();
        h = hourHandDrawable.getIntrinsicHeight();
        hourHandDrawable.setBounds((int) cx - w/2, (int) cy - h/2, (int) cx + w/2, (int) cy + h/2);
        hourHandDrawable.draw(canvas);
        canvas.restore();

        canvas.save();

        // The date format handles the 12 and 24 hour selection

        if (twentyFourHours) {
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }

        String Hours = dateFormat.format(nowDate);

        if (Integer.valueOf(Hours) < 10)
            Hours = String.format("0%s", Hours);

        String Minutes;

        if (currentTime.minute >= 10)
            Minutes = Integer.toString(currentTime.minute);
        else
            Minutes = String.format("0%s", Integer.toString(currentTime.minute));

        String textString = Hours + ":" + Minutes;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(120);
        textPaint.setColor(0xff00f0fe);
        textPaint.setTypeface(ripornoFont);
        int x = canvas.getWidth() / 2;
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // centers the text's height on the canvas center.
        int y = (int)((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

        if (showWeather == true) {
            y = y + 50;
        }

        canvas.drawText(textString, x, (y+15), textPaint);

        if (showWeather == true) {

            // Unlike the ring, the center temperature in Celsius is shown without rounding; only
            // the Fahrenheit path parses and rounds it.
            temperatureText = currentWeatherText;
        if (showFahrenheit == true) {
            if (!temperatureText.equals("NA")) {
                temperatureValue = Double.parseDouble(temperatureText);
                temperatureValue = ((temperatureValue * 1.8) + 32D);

                DecimalFormat decimalFormat = new DecimalFormat("#");
                fahrenheitText = decimalFormat.format(temperatureValue);
            } else {
                fahrenheitText = "NA";
            }
        }


            // The icon is loaded and drawn only for a non-empty name, as a 200 px square centered
            // 200 px above the face center.
            if (currentWeatherIcon != null) {
                if (!("".equals(currentWeatherIcon))) {
                    weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(currentWeatherIcon, "drawable", context.getPackageName()));
                }
            }

            if (currentWeatherIcon != null) {
                if (!("".equals(currentWeatherIcon))) {
                    weatherIconDrawable.setBounds((int) cx - 100, (int) cy - 100 - 200,(int) cx + 100, (int) cy + 100 - 200);
                    weatherIconDrawable.draw(canvas);
                }
            }

            temperatureLabel = showFahrenheit ? fahrenheitText + "º" + "F " : temperatureText + "º" + "C ";

            textPaint.setTextSize(80);
            textPaint.setTypeface(ripornoFont);
            // The y position is a fixed canvas coordinate, so the label sits at the same spot in
            // the 1440 px layout whatever the time text's position.
            canvas.drawText(temperatureLabel, x + 30,670,textPaint);

            textPaint.setTextSize(50);

        } else {

            // this is the persistent text if weather is turned off
                textPaint.setTextSize(60);
                textPaint.setTypeface(ripornoFont);
            // Shown only while weather is off; an empty stored text draws nothing visible.
            canvas.drawText(persistentText, x, 585, textPaint);

        }

        if (showdate) {

            textPaint.setTextSize(50);
            // Gives the weekday, the abbreviated month and the day in the default locale, then
            // uppercases the result.
            dateFormat = new SimpleDateFormat("E MMM d");

            String day = dateFormat.format(nowDate).toUpperCase();

            // Fix for some locales displaying month abbreviations with a dot at the end eg. OCT.
            day = day.replace(".", "");

            canvas.drawText(day, x, 890, textPaint);

        }

        // The lock icon is centered over the face; premium or an active video unlock hides it, and
        // the counter makes it blink.
        if (!premiumActive && !videoUnlockActive) {
            if (lockIconCounter < 1) {

                Drawable lockIconDrawable = resources.getDrawable(R.drawable.locked);
                int lw = lockIconDrawable.getIntrinsicWidth();
                int lh = lockIconDrawable.getIntrinsicHeight();
                lockIconDrawable.setBounds((int) cx - lw / 2, (int) cy - lh / 2, (int) cx + lw / 2, (int) cy + lh / 2);
                lockIconDrawable.draw(canvas);

                lockIconCounter += 1;

            } else
                lockIconCounter = 0;
        }


        // Closes the scale save opened before the background, leaving the canvas without
        // transforms.
        if (scaled) {
            canvas.restore();
        }

        if (debugLogging)
            Log.e("bluecirclepro", "scaleToUse: " + scalePercent);

        // The height is scaled by the percentage and the width keeps the aspect ratio; at 90%,
        // 1440 × 1440 becomes 1296 × 1296. Passing false scales without filtering.
        if (scalePercent < 100) {

            int scaledHeight = (frameBitmap.getHeight() * scalePercent) / 100;
            int scaledWidth = (frameBitmap.getWidth() * scaledHeight) / frameBitmap.getHeight();
            views.setImageViewBitmap(R.id.imageView23, Bitmap.createScaledBitmap(frameBitmap,scaledWidth,scaledHeight,false));
        } else
            views.setImageViewBitmap(R.id.imageView23, frameBitmap);

        // Built from the runtime class name, so the partial update reaches every id registered for
        // this provider.
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                getClass().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        final long elapsedTime = (System.nanoTime() - startTime) / 1000000;
        if (debugLogging) {
            Log.e("DRAW56", "End of Draw:  " + elapsedTime);
        }

        // partiallyUpdateAppWidget merges into the views set by onUpdate, so the click handler
        // stays. Any exception lowers the stored scale by 1, plus 9 more on screens narrower than
        // 769 px (100 becomes 99 or 90). Each failed draw rereads and lowers it again.
        try {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
        } catch (Exception e) {
            e.printStackTrace();

            scalePercent--;

            if (screenWidth < 769)
                scalePercent = scalePercent - 9;

            if (debugLogging)
                Log.e("bluecirclepro", "scaleToUse: " + scalePercent);

            prefs.edit().putInt("scaleToUsebluecirclepro", scalePercent).apply();
        }

        // Passing FALSE means startAlarm only creates or updates the PendingIntent and schedules
        // nothing.
        if (startAlarm) {
            startAlarm(context, Boolean.FALSE);
        }

    }

    /**
     * Reads appContext rather than a passed context, so it relies on the most recent onReceive.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(appContext.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Uses RTC, not RTC_WAKEUP, so a sleeping device is not woken for the AUTO_UPDATE broadcast.
     */
    public void startAlarm(Context context, Boolean startAlarm)
    {
        if (debugLogging)
            Log.e("bluecirclepro", "startalarm - start - shouldstart: " + startAlarm);

        Intent intent = new Intent(context, BlueCircleProWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (startAlarm) {
            // Trigger time lies in the past, so the alarm fires right away
            alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);
        }
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any matching PendingIntent and makes a new one, and
     * AlarmManager.cancel then removes alarms whose intent matches it.
     */
    public void stopAlarm(Context context)
    {
        if (debugLogging)
            Log.e("bluecirclepro", "stopalarm - start ");

        Intent intent = new Intent(context, BlueCircleProWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLogging)
            Log.e("bluecirclepro", "ondeleted - start - widgetids: " + appWidgetIds.length);

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        if (debugLogging)
            Log.e("bluecirclepro", "ondisabled - start ");

        drawWidget(context,true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (tickTimer != null) tickTimer.cancel();
        tickTimer = null;
    }

    @Override
    public void onEnabled(Context context) {

        if (debugLogging)
            Log.e("bluecirclepro", "onenabled - start" );

        updateCounter = 0;
        drawWidget(context,false);


        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // Above API 30 the service starts only when ForegroundPolicy allows it. From API 26 to
        // 30 it always starts as a foreground service. Below 26 startForegroundService does not
        // exist, so a plain start is used.
        if (currentapiVersion > android.os.Build.VERSION_CODES.R)
        {
            if (ForegroundPolicy.canStartForegroundService(context))
                context.startForegroundService(new Intent(context, ForegroundService.class));
        } else if (currentapiVersion >= android.os.Build.VERSION_CODES.O){
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    double frameDelta;

    @Override
    public void onReceive(Context context, final Intent intent) {

        appContext=context;

        startTime = new Time();

        // BEFORE DOING ANYTHING - MAKE SURE WE HAVE A WIDGET ID THAT IS ACTUALLY IN USE!!!

        startTime.setToNow();

        lastMinute = startTime.minute;

        final String action = intent.getAction();

        ComponentName thisWidget = new ComponentName(context, BlueCircleProWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Both conditions are needed; with no widget ids or a screen that is not interactive,
        // onUpdate skips its work.
        if (allWidgetIds.length > 0) {
            if (isScreenOn()) {
                widgetActive = true;
            } else {
                widgetActive = false;
            }
        } else {
            widgetActive = false;
        }

        if (debugLogging)
            Log.e("bluecirclepro", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugLogging)
                Log.e("bluecirclepro", "onreceive - IF - APPWIDGET_UPDATE");
        }

        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED"))
        {
            if (debugLogging)
                Log.e("bluecirclepro", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            if (currentapiVersion > android.os.Build.VERSION_CODES.R)
            {
                if (ForegroundPolicy.canStartForegroundService(context))
                    context.startForegroundService(new Intent(context, ForegroundService.class));
            } else if (currentapiVersion >= android.os.Build.VERSION_CODES.O){
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

        }

        // Built only when no timer exists, so repeated broadcasts do not stack timers. The
        // anonymous timer keeps this instance and its context alive for its ticks.
        if (tickTimer==null) {
            if (debugLogging)
                Log.e("bluecirclepro", "onreceive - countdowntimer - not null - starting");

            SharedPreferences prefs;
            prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);

            prefs.getBoolean("bluecirclepro_secswitch",true);

                //Now set the max time to forever
                timerTotalMillis=Long.MAX_VALUE;

                timerTickMillis = 1000;

                // CountDownTimer posts to the looper of the thread that built it, which for a
                // broadcast receiver is the main thread, so each tick runs there once per second.
                tickTimer = new CountDownTimer(timerTotalMillis, timerTickMillis) {

                    @Override
                    public void onFinish() {
                        if (debugLogging)
                            Log.e("bluecirclepro", "onrecive - timer - onFinish");

                        // onFinish draws once more and then clears the field, so the next
                        // broadcast builds a fresh timer.
                        ComponentName thisWidget = new ComponentName(context, BlueCircleProWidget.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                        if (allWidgetIds.length > 0 && isScreenOn())
                        {
                            drawWidget(context, Boolean.FALSE);
                        }

                        tickTimer.cancel();

                        tickTimer = null;

                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                        tickTime = new Time();
                        tickTime.setToNow();

                        tickMinute = tickTime.minute;

                        ComponentName thisWidget = new ComponentName(context, BlueCircleProWidget.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                        // Ticks keep running while the screen is off or no widget exists, but they
                        // only draw when both checks pass.
                        if (allWidgetIds.length > 0 && isScreenOn())
                        {
                            drawWidget(context, Boolean.FALSE);
                        }

                        lastMinute = tickMinute;

                    }

                };
                tickTimer.start();
        }

        if (intent.getAction().equals("AUTO_UPDATE_SAFETY"))
        {
            // No handling for the safety update action
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {

        if (debugLogging)
            Log.e("bluecirclepro", "onrestored - start - newwidgetids: " + newWidgetIds.length);

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // This host, with id 1, is used only to delete the ids that have no configured flag.
        final AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences settings = BlueCircleProWidget.appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, BlueCircleProWidget.class));

        boolean widgetOK = false;

        // Every id of this provider without a stored configured flag is deleted from the host. For
        // id 42 the key is "appwidget42_configured".
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (settings.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                settings.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // The ids come from the manager after the flags have moved, so restored widgets whose old
        // id was configured are kept.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);

            // Check whether the widget has been configured; unconfigured ids are deleted

            boolean widgetConfigured = settings.getBoolean(String.format("appwidget%d_configured", appWidgetId), false);

            if (widgetConfigured) {
                widgetOK = true;
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);

            }
        }

        // widgetOK becomes true if any one id was configured, so this message does not tell which
        // ids were deleted.
        Log.println(Log.ASSERT, "onrestored", widgetOK ? "WidgetId OK" : "WidgetId NOT OK DELETED");

        drawWidget(context, Boolean.FALSE);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (debugLogging)
            Log.e("bluecirclepro", "onupdate - start - widgetids: "+appWidgetIds.length + " widgetisactive: " + widgetActive);

        if (widgetActive) {
            ComponentName thisWidget = new ComponentName(context, BlueCircleProWidget.class);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bluecirclepro_widget);

            // Click actions
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra("widget", true);
            intent.putExtra("show_relaunch", false);

            IntentHelper.putTargetActivity(intent, BlueCircleProWidgetConfigureActivity.class);
            // Request code 0 and FLAG_IMMUTABLE are the same for every widget, so all widgets
            // share one launch intent, which opens SplashActivity with the configure activity as
            // its target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.imageView23, pendingIntent);

            appWidgetManager.updateAppWidget(thisWidget, views);


            if (debugLogging)
                Log.e("bluecirclepro","On update - widgetisactive: " + widgetActive);

                drawWidget(context,Boolean.FALSE);

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            if (currentapiVersion > android.os.Build.VERSION_CODES.R)
            {
                if (ForegroundPolicy.canStartForegroundService(context))
                    context.startForegroundService(new Intent(context, ForegroundService.class));
            } else if (currentapiVersion >= android.os.Build.VERSION_CODES.O){
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            // prefs is an instance field filled by loadResources during the drawWidget call above,
            // which is why that call comes before this read.
            Boolean weatherOn = prefs.getBoolean("bluecirclepro_showWeather",false);
            Boolean weatherOverload = prefs.getBoolean("weatherOverload", false);

            if (weatherOn) {
                long weatherTimeGot = prefs.getLong("weatherTimeGot", 0);
                long unixTime = TimeUnit.MILLISECONDS.toSeconds(java.lang.System.currentTimeMillis());

                // Weather is refreshed when more than 900 s have passed since the last fetch, or
                // 7,200 s while weatherOverload is set, or when no fetch time is stored (0). A
                // fetch at T is repeated at T + 901.
                long timePeriod = (60 * 15);

                if (weatherOverload)
                    timePeriod = (60 * 120);

                if (debugLogging) {
                    Log.e("Weather", "timeperiod: " + (unixTime - weatherTimeGot) + " timegot: " + weatherTimeGot + " Update Sec: " + timePeriod);
                }
                if (unixTime - weatherTimeGot > timePeriod || weatherTimeGot == 0) {
                    LocationHelper.requestWeatherUpdate(context);
                }
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    // Frame timing state
    double ticksPerMinute = 60D;
    /**
     * 100 × 1000 × 1000 / 60 ≈ 1,666,666.7 ns is the unit in which drawWidget expresses
     * frameDelta.
     */
    double nanosPerUnit = (100D * 1000D * 1000D / ticksPerMinute);
    /**
     * Set when the instance is built, so the first draw on a new instance measures the time since
     * construction.
     */
    long lastNanoTime = System.nanoTime();
    public boolean redrawPending = false;
}
