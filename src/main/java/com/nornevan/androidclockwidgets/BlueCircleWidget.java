/*
 * Renders a clock face into a bitmap and pushes it to every placed instance of this home-screen
 * widget through RemoteViews. Each broadcast enters onReceive, which stores the context and screen
 * state in static fields, may start a foreground service, and starts one static one-second
 * CountDownTimer if none exists. Each timer tick calls drawWidget while instances exist and the
 * screen is interactive. drawWidget loads resources on first use, reads settings from the "ACW"
 * preferences, rotates the background and hand layers about the center, adds time, weather or
 * personal text and date, and lowers a stored scale percentage when the widget update throws.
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

import util.ForegroundPolicy;
import util.IntentHelper;
import util.LocationHelper;

/**
 * Static fields are shared by every instance, so state written by one broadcast's instance is seen
 * by the timer and by later broadcasts; instance fields hold the resources and canvas of the
 * instance that draws.
 */
public class BlueCircleWidget extends AppWidgetProvider {


    /**
     * Fractional clock positions for the hands: hours run from 0 to below 24, minutes and seconds
     * from 0 to below 60.
     */
    private float hoursExact, minutesExact, secondsExact;
    private Time time;
    public DisplayMetrics displayMetrics;
    private int scaleToUse;
    public int screenHeight, screenWidth;
    /**
     * tickMinute is set on each timer tick; lastMinute is set by onReceive and again at the end of
     * each tick.
     */
    public static int tickMinute, lastMinute;
    /**
     * Set at the start of every onReceive; isScreenOn and onRestored read it, so they need an
     * earlier onReceive in the process.
     */
    public static Context appContext;

    public Drawable backgroundDrawable;
    public  Drawable minuteLinesDrawable, minuteHandDrawable, hourShadowDrawable, hourHandDrawable, weatherIconDrawable;
    public static boolean videoEnabled;
    public static boolean videoActive;
    public  TextPaint textPaint;
    public  Typeface typeface;
    public  Canvas canvas;
    public  Date date;
    public  SimpleDateFormat sdf;
    private static Time receiveTime, tickTime;
    /**
     * These defaults are overwritten in onReceive with Long.MAX_VALUE and 1000 just before the
     * timer is built.
     */
    public static long timerDuration = 5000L;
    public static Integer timerIntervalMs = 5000, restartCount = 0 ;
    public static boolean drawing = false;
    /**
     * Toggles between 0 and 1 so the locked icon appears only on every other qualifying draw.
     */
    public static int lockedIconFrames = 0;
    public Bitmap bitmap;
    public Resources resources;
    /**
     * Null means no timer is running; onReceive builds a new one only in that state, and
     * onDisabled and onFinish set it back to null.
     */
    static CountDownTimer countDownTimer = null;
    public static boolean debugLog  = true;
    public static boolean widgetActive = false;
    public static String weatherText = "NA", weatherIcon = "", weatherCelsius = "", weatherFahrenheit = "", weatherUpdated = "";
    /**
     * requestCode is shared by startAlarm and cancelAlarm so both build the same PendingIntent
     * identity.
     */
    private final int requestCode = 123, updateIntervalMs = 10000;
    public static Double fahrenheitValue = 0.0;
    public boolean alarmPending = false;
    public SharedPreferences prefs;
    /**
     * frameDelta is the time since the previous draw divided by frameNanos, which is 1e8 / 60,
     * about 1,666,667 ns; draws one second apart give a frameDelta of about 600.
     */
    long lastFrameNanos = System.nanoTime();
    double frameDelta = 0.0;
    double frameRate = 60.0;
    double frameNanos = (1e8  / frameRate);
    /**
     * Gates initResources so drawables, prefs and the font load once per instance, on its first
     * draw.
     */
    public boolean resourcesLoaded;

    /**
     * Fills every instance field that drawWidget reads; prefs in particular must be set before
     * drawWidget or onUpdate reads a preference.
     */
    private void initResources(Context context) {
        // Prefs and time
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        time = new Time();

        // Resources
        resources = context.getResources();

        // Drawables
        backgroundDrawable = resources.getDrawable(R.drawable.bluecircle_bkg_1440);
        minuteLinesDrawable = resources.getDrawable(R.drawable.bluecircle_minlines_1440);
        minuteHandDrawable  = resources.getDrawable(R.drawable.bluecircle_min_1440);
        hourShadowDrawable = resources.getDrawable(R.drawable.bluecircle_hourshadow2_1440);
        hourHandDrawable  = resources.getDrawable(R.drawable.bluecircle_hour_1440);
        textPaint = new TextPaint();
        // Display metrics
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // The Jura font is used for all text painted on the clock.
        typeface = ResourcesCompat.getFont(context, R.font.jura_regular);

        resourcesLoaded = true;
    }

    /**
     * Integer pixels divided by the system density, truncated; 1440 px at density 3.0 gives 480.
     */
    public static int toDp(int px){
        return (int)((px)/ Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds a fresh bitmap on every call, so each tick allocates a new bitmap and canvas;
     * startAlarm is passed false when it is called at the end.
     */
    public void drawWidget(Context context, Boolean startAlarm) {

        if(!resourcesLoaded) initResources(context);
        long nowTime = System.nanoTime();
        // Uses the previous draw's timestamp; the first draw measures from the instance's
        // construction.
        frameDelta = (nowTime - lastFrameNanos) / frameNanos;
        lastFrameNanos = nowTime;

        long bench = System.nanoTime();

        drawing = true;
        videoActive = false;

        videoEnabled = prefs.getBoolean("bluecircle_video", false);
        if(!drawing && videoEnabled) {
            long videoTime = prefs.getLong("bluecircle_video_time", 0);
            long videoTimePeriod = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - videoTime;
            // 86400 seconds is one day; once the stored time is older than that, both video
            // preferences are reset.
            if (videoTimePeriod < 86400) videoActive = true;
            else {
                videoActive = false;
                prefs.edit().putBoolean("bluecircle_video", false).apply();
                prefs.edit().putLong("bluecircle_video_time", 0L).apply();
            }
        }

        // Percentage used to shrink the final bitmap; it starts at 100 and only the catch block
        // below lowers it.
        scaleToUse = prefs.getInt("scaleToUsebluecircle",100);
        Boolean secSwitch = prefs.getBoolean("bluecircle_secswitch", true);
        Boolean dateSwitch = prefs.getBoolean("bluecircle_dateswitch", true);
        Boolean _24h = prefs.getBoolean("bluecircle_24h", true);
        final String text = prefs.getString("bluecircle_perstext1","");

        Boolean showWeather = prefs.getBoolean("bluecircle_showWeather", false);
        Boolean showFahrenheit = prefs.getBoolean("bluecircle_fahrenheit", false);
        // Weather is stored under slot 0 keys such as "weatherText0"; the default "NA" marks
        // missing data.
        weatherText = prefs.getString("weatherText" + 0, "NA");
        weatherIcon = prefs.getString("weatherIcon" + 0, "");
        weatherUpdated = prefs.getString("weatherUpdated", "");
        weatherCelsius = weatherText;
        if(showFahrenheit) {
            if(!weatherCelsius.equals("NA")) {
                // Celsius to Fahrenheit; 20 becomes 68.0. The stored text must be numeric unless
                // it is exactly "NA", or parseDouble throws and the draw stops.
                fahrenheitValue = (1.8 * Double.parseDouble(weatherCelsius)) + 32;
                DecimalFormat df = new DecimalFormat("0.0");
                weatherFahrenheit = df.format(fahrenheitValue);
            }
            else {
                weatherFahrenheit = weatherCelsius;
            }
        }

        if(weatherIcon != null) {
            // Looks up a drawable by resource name in this package; a name with no match yields id
            // 0, and getDrawable then throws.
            if(!"".equals(weatherIcon)) weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcon , "drawable", context.getPackageName()));
        }

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.bluecircle_widget);

        time.setToNow();
        date = new Date();
        // At 14:30:30, hoursExact is 14 + (30 + 0.5) / 60 = 14.508, minutesExact is 30.5 and
        // secondsExact is 30.
        hoursExact = time.hour + (((float)time.minute + (float)time.second / 60F) / 60F);
        minutesExact = (float)time.minute + (float)time.second / 60F;
        secondsExact = (float)time.second;

        // Converts 1440 px to dp and back, so the bitmap is close to 1440 px; at density 3.0 the
        // 480 dp becomes 1440, plus 1.5, truncated to 1441.
        float widthDp = toDp(1440);
        float heightDp = toDp(1440);
        int bitmapWidth =  (int)(1.5f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.getDisplayMetrics()));
        int bitmapHeight =  (int)(1.5f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, resources.getDisplayMetrics()));
        int centerX = bitmapWidth/ 2, centerY = bitmapHeight / 2;

        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        boolean scaled = false;
        // When truncation leaves the bitmap under 1440 px, the whole 1440 design is scaled down
        // about the center. The save here is undone by the restore after the locked icon.
        if (bitmapWidth < 1440 || bitmapHeight < 1440) {
            float scale = Math.min((float) bitmapWidth / 1440, (float) bitmapHeight / 1440);
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            scaled = true;
        }

        // Saves a state that each branch below consumes with the restore after the background
        // draw.
        canvas.save();

        // Background

        if(secSwitch) {
            // Drops the plain save above and saves again, so the rotation applies only to the
            // background.
            canvas.restore();
            canvas.save();
            // Six degrees per second, so the background turns once a minute; at 15 s it sits at 90
            // degrees.
            canvas.rotate(6F * secondsExact, centerX, centerY);
            int w = backgroundDrawable.getIntrinsicWidth();
            int h = backgroundDrawable.getIntrinsicHeight();
            backgroundDrawable.setBounds(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2);
        }
        else {
            // Without the seconds option the background is a fixed, unrotated 1440 px square.
            backgroundDrawable.setBounds(centerX - 720,centerY - 720,centerX + 720,centerY + 720);
        }
        backgroundDrawable.draw(canvas);
        canvas.restore();

        // Minute hand

        canvas.save();
        // At 30.5 minutes the minute hand turns 30.5 / 60 * 360 = 183 degrees.
        canvas.rotate(minutesExact / 60F * 360F, centerX, centerY);
        int w = minuteHandDrawable.getIntrinsicWidth();
        int h = minuteHandDrawable.getIntrinsicHeight();
        minuteHandDrawable.setBounds(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2);
        minuteHandDrawable.draw(canvas);
        canvas.restore();

        // Minute lines and the hour shadow are drawn without rotation, on top of the minute hand.
        canvas.save();
        w = minuteLinesDrawable.getIntrinsicWidth();
        h = minuteLinesDrawable.getIntrinsicHeight();
        minuteLinesDrawable.setBounds(centerX - w / 2,centerY - h / 2,centerX + w / 2,centerY + h / 2);
        minuteLinesDrawable.draw(canvas);

        // Hour shadow
        w = hourShadowDrawable.getIntrinsicWidth();
        h = hourShadowDrawable.getIntrinsicHeight();
        hourShadowDrawable.setBounds(centerX - w / 2,centerY - h / 2,centerX + w / 2,centerY + h / 2);
        hourShadowDrawable.draw(canvas);

        canvas.restore();
        // The hour hand turns 30 degrees per hour; a 24-hour value such as 14.5 gives 435 degrees,
        // which lands at the same place as 2:30.
        canvas.save();

        // Hour hand
        canvas.rotate(hoursExact / 12F * 360F, centerX, centerY);
        w = hourHandDrawable.getIntrinsicWidth();
        h = hourHandDrawable.getIntrinsicHeight();
        hourHandDrawable.setBounds(centerX - w / 2,centerY - h / 2,centerX + w / 2,centerY + h / 2);
        hourHandDrawable.draw(canvas);
        canvas.restore();

        canvas.save();

        if(showWeather) {
            if(weatherIcon != null) {
                if(!"".equals(weatherIcon)) {
                    // A 200 px square centered 240 px above the clock center; it uses the drawable
                    // loaded earlier in this draw.
                    weatherIconDrawable.setBounds(centerX - 100,centerY - 100 -240,centerX + 100,centerY + 100  -240);
                    weatherIconDrawable.draw(canvas);
                }
            }
        }

        //Time Section
        if(_24h) sdf = new SimpleDateFormat("H");
        else sdf = new SimpleDateFormat("h");


        // The hour comes from SimpleDateFormat in 24 or 12 hour style and is padded to two digits;
        // at 9:05 the result is "09:05", and 1 pm in 12-hour style gives "01:05".
        String timeString = sdf.format(date);
        int hour = Integer.valueOf(timeString).intValue();
        if(hour<10) timeString = String.format("0%s",timeString);
        String timeStringMinute = Integer.toString(time.minute);
        if(time.minute<10) timeStringMinute = String.format("0%s",timeStringMinute);
        timeString += ":"+timeStringMinute;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(200);
        textPaint.setColor(0xFF00F0FE);
        textPaint.setTypeface(typeface);
        int xPos = (canvas.getWidth() / 2);
        // Subtracting half of descent plus ascent puts the text's vertical middle on the canvas
        // center, then it is raised 6 px.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) - 6 ;

        // With weather shown, the time moves 100 px down to make room for the icon above.
        if(showWeather) yPos += 100;
        canvas.drawText(timeString, xPos, yPos, textPaint);

        if(showWeather) {
            // Weather section
            String cOrF = "";
            if (showFahrenheit) cOrF = weatherFahrenheit + "º" + "F ";
            else cOrF = weatherCelsius + "º" + "C ";
            textPaint.setTextSize(150);
            // Temperature is drawn at baseline 685; the update time is then drawn 260 px right of
            // center at a 50 px size.
            canvas.drawText(cOrF, xPos, 685, textPaint);
            textPaint.setTextSize(50);
            xPos += 260;
            canvas.drawText(weatherUpdated, xPos, 685, textPaint);
        }
        else {
            textPaint.setTextSize(60);
            // Without weather, the personal text from preferences goes at baseline 560; an empty
            // string draws nothing visible.
            canvas.drawText(text, (canvas.getWidth() / 2), 560, textPaint);
        }

        // Date section
        if(dateSwitch) {
            textPaint.setTextSize(60);
            // Day and month are uppercased and periods are removed, so "Mon Jan 5" is drawn as
            // "MON JAN 5", 100 px lower when weather is shown.
            sdf = new SimpleDateFormat("E MMM d");
            String dateString = sdf.format(date).toUpperCase();
            int datePos = 890;
            dateString = dateString.replace(".","");
            if(showWeather) datePos += 100;
            canvas.drawText(dateString, (canvas.getWidth() / 2), datePos, textPaint);
        }

        if(!drawing && !videoActive) {
            // Draws the lock icon when the counter is 0 and sets it to 1; the next qualifying draw
            // resets it to 0 without drawing.
            if(lockedIconFrames < 1) {
                Drawable lockedDrawable = resources.getDrawable(R.drawable.locked);
                w = lockedDrawable.getIntrinsicWidth();
                h = lockedDrawable.getIntrinsicHeight();
                lockedDrawable.setBounds(centerX - w / 2,centerY - h / 2,centerX + w / 2,centerY + h / 2);
                lockedDrawable.draw(canvas);
                lockedIconFrames++;
            }
            else lockedIconFrames = 0;
         }

        // Matches the save made when the design was scaled down.
        if(scaled) canvas.restore();

        // Render
        if(debugLog) {
            Log.e("bluecircle", "scaleToUse: " + scaleToUse);
        }
        Bitmap widgetBitmap = bitmap;
        // With scaleToUse 90, a 1440 px bitmap becomes 1296 px high; the width keeps the same
        // aspect ratio, here also 1296.
        if (scaleToUse < 100) {
            int newHeight = (bitmap.getHeight() * scaleToUse / 100);
            int newWidth = newHeight * bitmap.getWidth() / bitmap.getHeight();
            widgetBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }
        views.setImageViewBitmap(R.id.imageView13, widgetBitmap);

        ComponentName compName2 = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        long bench2 = (System.nanoTime() - bench) / 1000000;
        if(debugLog) {
            Log.e("DRAW56","End of Draw:  " + bench2);
        }
        try {
            // Sends the bitmap to every instance of this provider at once; a bitmap too large for
            // the update makes this call throw.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(compName2), views);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Each failure lowers the percentage by 1, or by 10 on screens at most 768 px wide.
            // For example, 100 becomes 90, and the value is saved so the next draw sends a smaller
            // bitmap.
            scaleToUse--;
            if(screenWidth < 769) scaleToUse -= 9;
            if(debugLog) Log.e("bluecircle", "scaleToUse: " + scaleToUse);
            prefs.edit().putInt("scaleToUsebluecircle", scaleToUse).apply();
        }

        // The alarm call passes false, so no alarm is scheduled from here.
        if(startAlarm) startAlarm(context, false);
    }

    /**
     * Reads appContext, so it only works after onReceive has run in this process.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * The PendingIntent is keyed by this class, the AUTO_UPDATE action and requestCode; an exact
     * RTC alarm is set only when start is true.
     */
    public void startAlarm(Context context, Boolean start ) {
        if(debugLog) {
            Log.e("bluecircle", "startalarm - start - shouldstart: " + start);
        }
        Intent alarmIntent = new Intent(context, BlueCircleWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(start) {
            alarms.setExact(AlarmManager.RTC, 200, pi);
        }
    }

    /**
     * Rebuilds an intent equal in component, action and request code so AlarmManager matches and
     * cancels the pending alarm.
     */
    public void cancelAlarm(Context context) {
        if(debugLog) {
            Log.e("bluecircle", "stopalarm - start ");
        }
        Intent alarmIntent = new Intent(context, BlueCircleWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pi);
    }

    /**
     * Only logs the count of removed ids before default handling.
     */
    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        if(debugLog) {
            Log.e("bluecircle", "ondeleted - start - widgetids: " + widgetIds.length);
        }
        super.onDeleted(context, widgetIds);
    }


    /**
     * Runs when the last instance is removed; it draws once, cancels the alarm and stops the
     * shared timer.
     */
    @Override
    public void onDisabled(Context context) {
        if(debugLog) {
            Log.e("bluecircle", "ondisabled - start ");
        }
        drawWidget(context, true);
        cancelAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }

    /**
     * Resets restartCount, draws, then starts the foreground service. Above Android R it starts
     * only if ForegroundPolicy allows it; from O through R it always uses startForegroundService,
     * and earlier versions use startService.
     */
    @Override
    public void onEnabled(Context context) {
        if(debugLog) {
            Log.e("bluecircle", "onenabled - start");
        }
        restartCount = 0;

        drawWidget(context, false);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
            if (ForegroundPolicy.canStartForegroundService(context)) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
            else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;
        receiveTime = new Time();
        receiveTime.setToNow();
        lastMinute = receiveTime.minute;
        final String action = intent.getAction();
        ComponentName thisAppWidget = new ComponentName(context, BlueCircleWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // widgetActive becomes true only when at least one instance exists and the screen is
        // interactive; onUpdate checks it.
        int ids[] = appWidgetManager.getAppWidgetIds(thisAppWidget);

        if (ids.length > 0) {
            if (isScreenOn()) {
                widgetActive = true;
            } else {
                widgetActive = false;
            }
        } else {
            widgetActive = false;
        }

        if(debugLog) {
            Log.e("bluecircle", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if(debugLog) {
                Log.e("bluecircle", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        // This action restarts the foreground service with the same version checks as onEnabled;
        // the action must be non-null here or equals throws.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if(debugLog) {
                Log.e("bluecircle", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            }
            else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
                else {
                    context.startService(new Intent(context, ForegroundService.class));
                }
            }
        }
        // Only one timer runs per process; a broadcast that finds it null starts it, and it keeps
        // the instance created for that broadcast.
        if(countDownTimer == null) {
            if(debugLog) {
                Log.e("bluecircle", "onreceive - countdowntimer - not null - starting");
            }
            context.getSharedPreferences("ACW", Context.MODE_PRIVATE).getBoolean("bluecircle_secswitch", true);
            // Long.MAX_VALUE as duration keeps the countdown running, with a tick every 1000 ms.
            timerDuration = Long.MAX_VALUE;
            timerIntervalMs = 1000;
            countDownTimer = new CountDownTimer(timerDuration, timerIntervalMs) {
                // Each tick redraws only while at least one instance exists and the screen is
                // interactive, so ticks with the screen off cost only the checks.
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget).length > 0) {
                        if(isScreenOn()) {
                            drawWidget(context, false);
                        }
                    }

                    lastMinute = tickMinute;
                }

                // If the countdown ever ends, it draws once more and clears the field so the next
                // broadcast starts a new timer.
                public void onFinish() {
                    if(debugLog) {
                        Log.e("bluecircle", "onrecive - timer - onFinish");
                    }
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget).length > 0) {
                        if (isScreenOn()) {
                            drawWidget(context, false);
                        }
                    }
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            };
            countDownTimer.start();
        }
        intent.getAction().equals("AUTO_UPDATE_SAFETY");
        // AppWidgetProvider dispatches the standard widget actions from here to onUpdate,
        // onEnabled, onDisabled, onDeleted and onRestored. These run after widgetActive and
        // appContext are set above.
        super.onReceive(context, intent);
    }

    /**
     * Runs from onReceive's super call, so appContext is already set when it reads preferences.
     */
    @Override
    public void onRestored(Context context, int[] oldids, int[] newids) {
        if(debugLog) {
            Log.e("bluecircle", "onrestored - start - newwidgetids: " + newids.length);
        }

        boolean configured = false;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Host id 1 is used only to delete ids that are not configured.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        SharedPreferences mPrefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        ComponentName thisAppWidgetComponent = new ComponentName(context, BlueCircleWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponent);

        // Deletes every placed id not marked "appwidget<id>_configured" in prefs. configured ends
        // true if any id is marked.
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldids.length; k++)
            if (mPrefs.getBoolean(String.format("appwidget%d_configured", oldids[k]), false))
                mPrefs.edit().putBoolean(String.format("appwidget%d_configured", newids[k]), true).apply();
        // The remap above runs first, so ids carried over from the old setup keep their configured
        // flag under the new id.
        for (int appWidgetId: appWidgetIds) {
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);
            String key    = String.format("appwidget%d_configured", appWidgetId);
            boolean widgetConfigured  = mPrefs.getBoolean(key, false);
            if (widgetConfigured) {
                configured = true;
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        Log.println(Log.ASSERT, "onrestored", configured?"WidgetId OK":"WidgetId NOT OK DELETED");
        // Redraws the remaining instances once the unconfigured ids are gone.
        drawWidget(context, false);
        super.onRestored(context, oldids, newids);
    }

    /**
     * Does nothing unless onReceive found an instance and an interactive screen; otherwise even
     * the super call is skipped.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if(debugLog) {
            Log.e("bluecircle", "onupdate - start - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);
        }
        if (widgetActive) {
            ComponentName thisWidget = new ComponentName(context, BlueCircleWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.bluecircle_widget);
            // A tap on the clock image opens SplashActivity with widget extras and the configure
            // activity as its target.
            Intent launchIntent = new Intent(context, SplashActivity.class);
            launchIntent.putExtra("widget", true);
            launchIntent.putExtra("show_relaunch", false);
            IntentHelper.putTargetActivity(launchIntent, BlueCircleWidgetConfigureActivity.class);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageView13, pendingIntent2);

            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            if(debugLog) {
                Log.e("bluecircle", "On update - widgetisactive: " + widgetActive);
            }
            // This draw loads prefs on first use, which the weather check below reads.
            drawWidget(context, false);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            }
            else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
                else {
                    context.startService(new Intent(context, ForegroundService.class));
                }
            }

            if(prefs.getBoolean("bluecircle_showWeather", false)) {
                long timeGot = prefs.getLong("weatherTimeGot", 0);
                long timePeriod = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timeGot;
                // Weather refreshes after 900 seconds, or 7200 when the overload flag is set; a
                // timeGot of 0 means it was never fetched, so a request is sent at once.
                long updateSec = 900L; // 15 min

                if(prefs.getBoolean("weatherOverload", false)) {
                    updateSec = 7200L;
                }

                if(debugLog) Log.e("Weather", "timeperiod: " + timePeriod + " timegot: " + timeGot + " Update Sec: " + updateSec);
                if (timePeriod > updateSec || timeGot == 0) {
                    LocationHelper.requestWeatherUpdate(context);
                }
            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
