/*
 * Draws a clock face as a custom View, with a rotating seconds ring, minute and hour hands, a
 * digital time, and either weather or personal text, plus an optional date. onDraw loads resources
 * on first use and sometimes asks LocationHelper for fresh weather. It then calls drawClock and
 * posts another invalidate, so the view keeps redrawing. drawClock reads its settings and cached
 * weather from the "ACW" shared preferences on every frame. It turns Calendar fields into
 * fractional time values and draws each layer with its own canvas rotation around the parent
 * view's centre. Static fields such as ready, context and the weather strings are shared by every
 * instance.
 */
package com.nornevan.androidclockwidgets.Clocks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.androidclockwidgets.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import util.DialogHelper;
import util.LocationHelper;

public class BlueCircle extends View {
    /**
     * The drawables below are loaded once in initialize and positioned again on every frame.
     */
    public Drawable backgroundDrawable;
    public Drawable minuteLinesDrawable;
    public Drawable minuteHandDrawable;
    public Drawable hourShadowDrawable;
    public Drawable hourHandDrawable;
    public Drawable lockIcon;

    public Time time;
    public Date now;
    public SimpleDateFormat dateFormat;
    public TextPaint textPaint;
    public DisplayMetrics displayMetrics;
    public int screenWidth, screenHeight;
    public Resources resources;
    public SharedPreferences prefs;

    private Handler handler;
    private Typeface typeface;
    private int frameCounter;
    private boolean initialized;

    public boolean paused = false;
    long lastFrameNanos = System.nanoTime();
    double frameDelta = 0;
    double frameRate = 60; // frames/sec
    /**
     * 100000000 / 60 is about 1666666.67; frameDelta divides the elapsed nanoseconds by this.
     */
    double frameTimeScale = 100000000 / frameRate;

    private int viewWidth = 0;
    private int viewHeight;
    private int spareCount = 0;
    private int spareIndex = 0;
    private int spareOffset = 0;
    private int spareMode = 0;
    private int spareState = 0;
    private float minutesValue;
    private float hoursValue;
    private float secondsValue;
    private int[] hourNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private final int requestCode = 123;
    private final int delayMs = 10000;

    public static boolean ready = false;
    public static boolean videoRecent;
    public static boolean videoEnabled;
    public static Context context;
    private boolean busy;
    View parentView;
    public static int unusedCount = 0;
    public static Integer refreshMs = 5000;
    public static Integer defaultRefreshMs = refreshMs;
    private Rect bounds = new Rect();
    public static Integer zeroCount = 0;
    static CountDownTimer countdown = null;
    public static boolean defaultOn = true;
    public static boolean defaultOff = false;
    /**
     * These static weather strings are overwritten from preferences each time drawClock runs.
     */
    public static String weatherText = "Updt..";
    public static String weatherIcon = "";
    public static String weatherUpdated = "";
    public static String tempCelsius = "";
    public static String tempFahrenheitText = "";
    public static Double tempFahrenheit = 0.0;
    public Drawable weatherIconDrawable;

    public BlueCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Layers go down in order: background or seconds ring, minute hand, minute lines, hour shadow,
     * hour hand, weather icon, then the text. Each later layer paints over the earlier ones.
     */
    private void drawClock(Canvas canvas) {
        if (!initialized) {
            initialize();
        }

        // viewHeight is used later to place the personal text and the date, so it is refreshed on
        // every frame.
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        long nanos = System.nanoTime();
        // For example, 16,666,667 ns between frames divided by 1666666.67 gives a frameDelta of
        // about 10.
        frameDelta = ((nanos - lastFrameNanos) / frameTimeScale);
        lastFrameNanos = nanos;
        long frameStartTime = System.nanoTime();
        long frameElapsedTime;

        // The static ready flag takes the purchase state here, but it is set to true again near
        // the end of every frame.
        ready = DialogHelper.isPurchased();
        busy = DialogHelper.isPurchased();
        videoRecent = false;
        videoEnabled = prefs.getBoolean("bluecircle_video", false);

        // Without an unlock, a watched video enables the clock for one day
        if(!ready) {
            if (videoEnabled) {
                long timeStart = prefs.getLong("bluecircle_video_time", 0);
                long unixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // The stored start time is in epoch seconds, and 86400 seconds is one day. With
                // the default of 0, the difference is the whole current epoch time, so the video
                // counts as expired.
                if ((unixTime - timeStart) < 86400) {
                    videoRecent = true;
                } else {
                    videoRecent = false;
                    // Clearing both keys makes later frames take the videoEnabled == false branch.
                    prefs.edit().putBoolean("bluecircle_video", false).apply();
                    prefs.edit().putLong("bluecircle_video_time", 0).apply();
                }
            } else {
                videoRecent = false;
            }
        }

        boolean enableSeconds = prefs.getBoolean("bluecircle_secswitch", true);
        boolean showDate = prefs.getBoolean("bluecircle_dateswitch", true);
        boolean use24pref = prefs.getBoolean("bluecircle_24h", true);
        String personalText = prefs.getString("bluecircle_perstext1","Test");
        boolean showWeather = prefs.getBoolean("bluecircle_showWeather", true);
        boolean showFahrenheit = prefs.getBoolean("bluecircle_fahrenheit", false);

        weatherText = prefs.getString("weatherText0", "Updt..");
        weatherIcon = prefs.getString("weatherIcon0", "");
        weatherUpdated = prefs.getString("weatherUpdated", "");

        // The stored text must be either the "Updt.." placeholder or a number that parseDouble
        // accepts.
        tempCelsius = weatherText;
        if(showFahrenheit) {
            if(!tempCelsius.equals("Updt..")) {
                // For example, "20" becomes 20 * 1.8 + 32 = 68, formatted as "68.0".
                tempFahrenheit = (Double.parseDouble(tempCelsius) * 1.8) + 32;
                tempFahrenheitText = new DecimalFormat("0.0").format(tempFahrenheit);
            } else {
                tempFahrenheitText = "Updt..";
            }
        }
        // The drawable is looked up by name among this package's resources. If the name is empty,
        // the icon from the previous frame is kept.
        if((weatherIcon != null) && !("".equals( weatherIcon))) {
            weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcon, "drawable", context.getPackageName()));
        }
        time.setToNow();
        now = new Date();

        Calendar calendar = Calendar.getInstance();

        // Calendar supplies the smooth fractional values for the hands, while Time supplies the
        // whole minutes shown in the digital text.
        double rawMillis = calendar.get(Calendar.MILLISECOND) * 1.0;
        double s = calendar.get(Calendar.SECOND);
        double m = calendar.get(Calendar.MINUTE);
        // Calendar.HOUR runs from 0 to 11, so hours_total stays within [0, 12). At 14:30:15.500
        // this gives seconds 15.5, minutes 30.2583 and hours 2 + 30.2583/60 = 2.5043.
        int h = calendar.get(Calendar.HOUR);
        int hours = time.hour;
        int minutes = time.minute;
        int seconds = time.second;

        double milliseconds = rawMillis / 1000;
        double seconds_total = s + milliseconds;
        double minutes_total = m + (seconds_total / 60);
        double hours_total = h + (minutes_total / 60);

        minutesValue = (float) minutes_total;
        hoursValue = (float) hours_total;
        secondsValue = (float) seconds_total;

        // The centre for the artwork comes from the parent, while the text position comes from
        // this view's own size.
        int viewW = parentView.getWidth();
        int viewH = parentView.getHeight();

        int xCenter = viewW / 2;
        int yCenter = viewH / 2;

        int mainWidth = getWidth();
        int mainHeight = getHeight();

        int xText = mainWidth / 2;
        int yText = mainHeight / 2;

        // Artwork is drawn for 1440px; scale down on smaller views
        boolean needZoom = (viewW < 1440) || (viewH < 1440);
        // On a 1080x1920 view the ratios are 0.75 and 1.333, so 0.75 is used and the 1440px art
        // fits the narrower side. This save is undone by the last restore.
        if(needZoom) {
            float wRatio = viewW / 1440f;
            float hRatio = viewH / 1440f;
            float zoomRatio = Math.min(wRatio, hRatio);
            canvas.save();
            canvas.scale(zoomRatio, zoomRatio, xCenter, yCenter);
        }
        // This extra save lets each layer's restore fall back to the scaled state instead of the
        // unscaled one.
        canvas.save();

        if(enableSeconds) {
            canvas.restore();
            canvas.save();
            // At 6 degrees per second, 15.5 s rotates the background by 93°, so it works as a
            // sweeping seconds ring.
            canvas.rotate((6.0f * secondsValue), xCenter, yCenter);
            int secWidth = backgroundDrawable.getIntrinsicWidth();
            int secHeight = backgroundDrawable.getIntrinsicWidth();
            backgroundDrawable.setBounds(xCenter - (secWidth / 2), yCenter - (secHeight / 2), (secWidth / 2) + xCenter,
                    (secHeight / 2) + yCenter);
        } else {
            // Without seconds the background stays upright in a fixed 1440px square around the
            // centre.
            backgroundDrawable.setBounds(xCenter - 720, yCenter - 720, xCenter + 720,
                    yCenter + 720);
        }

        backgroundDrawable.draw(canvas);
        // Each restore/save pair limits a rotation to one layer, so the hands do not add up each
        // other's angles.
        canvas.restore();
        canvas.save();
        // With 30.2583 minutes the angle is 30.2583/60 * 360 ≈ 181.55°.
        canvas.rotate(((minutesValue / 60.0f) * 360.0f), xCenter, yCenter);

        int minHandW = minuteHandDrawable.getIntrinsicWidth();
        int minHandH = minuteHandDrawable.getIntrinsicHeight();
        minuteHandDrawable.setBounds(xCenter - (minHandW / 2), yCenter - (minHandH / 2), (minHandW / 2) + xCenter,
                (minHandH / 2) + yCenter);
        minuteHandDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        // The minute lines and the hour shadow are drawn on the unrotated canvas that the restore
        // just gave back.
        int minLineW = minuteLinesDrawable.getIntrinsicWidth();
        int minLineH = minuteLinesDrawable.getIntrinsicHeight();
        minuteLinesDrawable.setBounds(xCenter - (minLineW / 2), yCenter - (minLineH / 2), (minLineW / 2) + xCenter,
                (minLineH / 2) + yCenter);
        minuteLinesDrawable.draw(canvas);

        int hourShadW = hourShadowDrawable.getIntrinsicWidth();
        int hourShadH = hourShadowDrawable.getIntrinsicHeight();
        hourShadowDrawable.setBounds(xCenter - (hourShadW / 2), yCenter - (hourShadH / 2), (hourShadW / 2) + xCenter,
                (hourShadH / 2) + yCenter);
        hourShadowDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        // With 2.5043 hours the angle is 2.5043/12 * 360 ≈ 75.13°.
        canvas.rotate(((hoursValue / 12.0f) * 360.0f), xCenter, yCenter);

        int hrHandW = hourHandDrawable.getIntrinsicWidth();
        int hrHandH = hourHandDrawable.getIntrinsicHeight();
        hourHandDrawable.setBounds(xCenter - (hrHandW / 2), yCenter - (hrHandH / 2), (hrHandW / 2) + xCenter,
                (hrHandH / 2) + yCenter);
        hourHandDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        if(showWeather) {
            // This uses the same test as the lookup above, so weatherIconDrawable has been set
            // before it is drawn here.
            if ((weatherIcon != null) && !("".equals(weatherIcon))) {
                // The icon fills a 200px square whose centre is 240px above the clock centre.
                weatherIconDrawable.setBounds(xCenter - 100, yCenter - (100 + 240), xCenter + 100,
                            yCenter + 100 - 240);
                weatherIconDrawable.draw(canvas);
            }
        }

        // "H" gives the hour 0–23 and "h" gives 1–12. Both are padded below, so 1 pm in 12-hour
        // mode shows as "01".
        if(use24pref) {
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }
        String hourString = dateFormat.format(now);

        if (Integer.parseInt(hourString) < 10){
            hourString = String.format("0%s", hourString);
        }

        String minuteString;
        // Minutes come from Time and are padded the same way, so 7 becomes "07".
        if (minutes >= 10){
            minuteString = Integer.toString(minutes);
        } else {
            minuteString = String.format("0%s", Integer.toString(minutes));
        }
        String timeString = hourString + ":" + minuteString;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(150.0f);
        if(!showWeather) {
            textPaint.setTextSize(180.0f);
        }
        textPaint.setColor(0xFF00F0FE);
        textPaint.setTypeface(typeface);
        // The time text moves down by a share of the hour hand's height: 10% with weather, 2%
        // without. An 1440px hand would give 144 px or 28 px.
        if(showWeather) {
            yText = (yText + (int) (hrHandH * 0.10));
        }
        if(!showWeather) {
            yText = (yText + (int) (hrHandH * 0.02));
        }
        canvas.drawText(timeString, xText, yText, textPaint);

        if(showWeather) {
            // The temperature line sits 180px above the time text, shifted 20px to the right.
            yText = yText - 180;
            String weatherString = tempCelsius + "ºC ";
            if(showFahrenheit) {
                weatherString = tempFahrenheitText + "ºF ";
            }
            textPaint.setTextSize(100.0f);
            canvas.drawText(weatherString, xText + 20, yText, textPaint);
            textPaint.setTextSize(50.0f);

        } else {
            // The personal text is placed from the parent's height, not from this view's.
            yText = (viewHeight / 2) - 180;
            textPaint.setTextSize(60.0f);
            canvas.drawText(personalText, xText, yText, textPaint);
        }

        if(showDate) {
            textPaint.setTextSize(60.0f);
            // "E MMM d" gives text like "Tue Mar 5", which becomes "TUE MAR 5". The dots that some
            // locales put in abbreviations are removed.
            dateFormat = new SimpleDateFormat("E MMM d");
            String dateString = dateFormat.format(now).toUpperCase().replace(".", "");
            // The date ends up 230px below the centre with weather shown, or 160px below without.
            yText = (viewHeight / 2) + 120;
            if(showWeather) {
                yText = yText + 110;
            }
            if(!showWeather) {
                yText = yText + 40;
            }
            canvas.drawText(dateString, xText, yText, textPaint);
        }

        ready = true;

        if(needZoom) {
            canvas.restore();
        }

        frameElapsedTime = System.nanoTime() - frameStartTime;
        long frameElapsedMillis = frameElapsedTime / 1000000L;
        return;
    }

    /**
     * Must run after the view is attached, because getParent is cast to View and drawClock depends
     * on parentView. The initialized flag keeps the loading to a single time.
     */
    private void initialize() {
        context = getContext();
        parentView = (View) getParent();
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();
        // Every setting and the weather cache read in drawClock come from this preferences file.
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        time = new Time();
        resources = context.getResources();

        backgroundDrawable = resources.getDrawable(R.drawable.bluecircle_bkg_1440);
        minuteLinesDrawable = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_minlines_1440, null);
        minuteHandDrawable = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_min_1440, null);
        hourShadowDrawable = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_hourshadow2_1440, null);
        hourHandDrawable = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_hour_1440, null);

        lockIcon = ResourcesCompat.getDrawable(resources, R.drawable.locked, null);

        textPaint = new TextPaint();
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        handler = new Handler(Looper.getMainLooper());
        typeface = ResourcesCompat.getFont(context, R.font.jura_regular);
        frameCounter = 0;
        initialized = true;
    }

    /**
     * Runs each frame. A counter triggers a weather request on the first frame and again after
     * about 72000 frames, if weather display is on. Then the clock is drawn and the next frame is
     * requested.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(!initialized) {
            initialize();
        }

        // Refresh the weather on the first frame and then every 72000 frames
        if((frameCounter == 0) || (frameCounter > 72000)) {
            if(prefs.getBoolean("bluecircle_showWeather",true)) {
                Log.e("Weather", "Getting Weather from onDraw: ");
                LocationHelper.requestWeatherUpdate(context);
            }
            // Resetting to 1, followed by the increment below, leaves the counter at 2. The next
            // refresh happens once it passes 72000, which is about 20 minutes if frames arrive at
            // 60 per second.
            frameCounter = 1;
        }

        frameCounter++;
        drawClock(canvas);
        // postInvalidate schedules another onDraw, which keeps the clock animating continuously.
        postInvalidate();
    }
}
