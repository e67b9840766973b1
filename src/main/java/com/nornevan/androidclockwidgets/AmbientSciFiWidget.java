/*
 * Draws a clock face with hands, digital time, date and optional weather into one bitmap and
 * pushes it to every placed instance of this home-screen widget. Each broadcast enters through
 * onReceive. It records the context and whether the screen is on with an instance placed, makes
 * sure one static CountDownTimer exists to redraw every second, and then lets the base class
 * dispatch to onUpdate, onEnabled, onDisabled or onRestored. updateWidget reads display settings
 * and cached weather from the "ACW" preferences and paints the bitmap. If the host rejects the
 * bitmap, it lowers and stores a scale percentage. onUpdate attaches the tap action, starts
 * ForegroundService and asks LocationHelper for new weather when the cached reading is stale.
 * Static fields carry state between receiver objects and the timer, while instance fields hold the
 * drawables loaded once per object.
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

import util.IntentHelper;
import util.LocationHelper;
import util.ForegroundPolicy;

/**
 * Instance fields belong to the receiver object handling a broadcast, but the timer created in
 * onReceive keeps a reference to the object that created it. Its per-second redraws therefore
 * reuse that object's loaded drawables, while static fields are shared by every object in the
 * process.
 */
public class AmbientSciFiWidget extends AppWidgetProvider {

    public static long timerMillis = 5000L;
    public static Integer tickIntervalMs = 5000;
    public static boolean widgetActive;
    public static Integer resetCount = 0;
    public static int lastMinute;
    private static Time receivedTime;
    private static Time tickTime;
    public static int tickMinute;
    public static boolean videoEnabled;
    public static boolean videoRecent;
    public static boolean skipDraw = false;
    public static int lockedFrames = 0;
    /**
     * One timer per process. Null means none is running: onReceive creates it, and onDisabled and
     * onFinish clear it.
     */
    static CountDownTimer countDownTimer = null;
    public static boolean debugEnabled = true;
    /**
     * startAlarm and stopAlarm must use the same request code and action, or the cancel would not
     * match the scheduled PendingIntent.
     */
    private final int requestCode = 123;
    private final int updateIntervalMs = 10000;
    /**
     * Raw cached reading, read as Celsius text. "NA" marks that no reading is stored.
     */
    public static String weatherText = "NA";
    public static String weatherIconName = "";
    public static String weatherUpdated = "";
    /**
     * Set at the top of every onReceive. isScreenOn and onRestored read it, so they depend on a
     * broadcast having arrived first.
     */
    public static Context appContext;
    public static String weatherTempC = "";
    public static String weatherTempF = "";
    public static Double tempFahrenheit = 0.0;
    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;
    private float hourFloat;
    private float minuteSeconds;
    private float secondValue;
    public boolean initialized;
    public SharedPreferences prefs;
    public Drawable backgroundDrawable;
    public Drawable secondHandDrawable;
    public Drawable minuteHandDrawable;
    public Drawable shadowDrawable;
    public Drawable hourHandDrawable;
    public Resources resources;
    public Typeface font;
    private Time timeNow;
    public Canvas canvas;
    public SimpleDateFormat dateFormat;
    public Date now;
    public Drawable weatherIcon;
    public TextPaint textPaint;
    /**
     * Percentage of the full bitmap size to send to the host. 100 means no downscaling.
     */
    private int scaleToUse;
    public boolean pendingDraw = false;
    public Bitmap frameBitmap;
    long startNanos = System.nanoTime();
    double lastTick = 0;
    double secondsPerMinute = 60;
    double tickScale = 100000000 / secondsPerMinute;

    //region init

    private void initResources(Context context) {
        // The same preference file is read by onReceive and onRestored, so the keys used here are
        // shared with those methods.
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        timeNow = new Time();
        resources = context.getResources();
        // The face artwork is drawn on a 1440 by 1440 layout; the background bounds below assume
        // that size.
        backgroundDrawable = resources.getDrawable(com.nornevan.androidclockwidgets.R.drawable.ambientscifi_bkg_1440);
        secondHandDrawable = resources.getDrawable(com.nornevan.androidclockwidgets.R.drawable.ambientscifi_sec_1440);
        minuteHandDrawable = resources.getDrawable(com.nornevan.androidclockwidgets.R.drawable.ambientscifi_min_1440);
        shadowDrawable = resources.getDrawable(com.nornevan.androidclockwidgets.R.drawable.ambientscifi_shadow_1440);
        hourHandDrawable = resources.getDrawable(com.nornevan.androidclockwidgets.R.drawable.ambientscifi_hour_1440);
        textPaint = new TextPaint();
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        font = ResourcesCompat.getFont(context, R.font.coalition_v2);
        initialized = true;
    }

    //endregion

    //region update widget
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }
    /**
     * Loads resources on first use, samples the time once and paints layers back to front into a
     * fresh bitmap. It then sends that bitmap to all instances by partial update and, on
     * rejection, stores a smaller scale for the next call.
     */
    public void updateWidget(Context context, Boolean startAlarmIfNeeded) {

        if (!initialized) {
            initResources(context);
        }

        skipDraw = true;
        videoRecent = false;
        videoEnabled = prefs.getBoolean("ambientscifi_video", false);
        if (!skipDraw && videoEnabled) {
            long timeGot = prefs.getLong("ambientscifi_video_time", 0);
            long currenttime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long timeperiod = currenttime - timeGot;
            long timeSeconds = 86400; //day
            if (timeperiod < timeSeconds) {
                videoRecent = true;
            } else {
                videoRecent = false;
                prefs.edit().putBoolean("ambientscifi_video", false).apply();
                prefs.edit().putLong("ambientscifi_video_time", 0L).apply();
            }
        }
        // A value stored by an earlier failed update carries over here, so later draws start at
        // the reduced size.
        scaleToUse = prefs.getInt("scaleToUseambientscifi", 100);
        boolean showSeconds = prefs.getBoolean("ambientscifi_secswitch", true);
        boolean showDate = prefs.getBoolean("ambientscifi_dateswitch", true);
        boolean hourFormat24 = prefs.getBoolean("ambientscifi_24h", true);
        String persmessage = prefs.getString("ambientscifi_perstext1", "");
        boolean weatherShow = prefs.getBoolean("ambientscifi_showWeather", false);
        boolean weatherFahrenheit = prefs.getBoolean("ambientscifi_fahrenheit", false);
        // weather
        weatherText = prefs.getString("weatherText0", "NA");
        weatherIconName = prefs.getString("weatherIcon0", "");
        weatherUpdated = prefs.getString("weatherUpdated", "");
        // The Celsius string is shown as read; only the Fahrenheit path parses it.
        weatherTempC = weatherText;
        if (weatherFahrenheit) {
            if (!weatherText.equals("NA")) {
                // For example, "20" gives 20 * 1.8 + 32 = 68.0, formatted as "68.0". Text other
                // than "NA" that is not a number makes parseDouble throw NumberFormatException.
                tempFahrenheit = Double.parseDouble(weatherTempC) * 1.8 + 32;
                DecimalFormat df = new DecimalFormat("0.0");
                weatherTempF = df.format(tempFahrenheit);
            } else {
                weatherTempF = "NA";
            }
        }
        if (weatherIconName != null && !"".equals(weatherIconName)) {
            // getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then
            // throws Resources.NotFoundException.
            weatherIcon = resources.getDrawable(context.getResources().getIdentifier(weatherIconName, "drawable", context.getPackageName()));
        }
        // endweather
        RemoteViews updateViews = new RemoteViews(
                "com.nornevan.androidclockwidgets",
                com.nornevan.androidclockwidgets.R.layout.ambientscifi_widget);
        // The time is sampled once, so the hands, digital time and date in one frame all show the
        // same moment.
        timeNow.setToNow();
        now = new Date();
        int hour = timeNow.hour;
        int minute = timeNow.minute;
        float second = timeNow.second;
        // Fractional values let hands sweep between marks. At 10:30:45, minuteSeconds is 30.75 and
        // hourFloat is 10 + 30.75 / 60 = 10.5125.
        minuteSeconds = minute + second / 60;
        hourFloat = hour + minuteSeconds / 60;
        secondValue = second;
        int wd = 1440, ht = 1440;
        // The 1.5 offset before the cast rounds the round-tripped size up. Density 3 gives 480 * 3
        // + 1.5 = 1441.
        int pxwd = (int) (1.5f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxToDp(wd), resources.getDisplayMetrics()));
        int pxht = (int) (1.5f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxToDp(ht), resources.getDisplayMetrics()));
        int cpxwd = pxwd / 2;
        int cpxht = pxht / 2;
        frameBitmap = Bitmap.createBitmap(pxwd, pxht, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frameBitmap);
        boolean drawCanvasScaled = false;
        // When either side comes out under 1440, the smaller ratio is applied to both axes around
        // the center. This keeps the face square and fitted, for example 1439 / 1440 = 0.9993.
        if (pxwd < 1440 || pxht < 1440) {
            drawCanvasScaled = true;
            float sx = pxwd / 1440f;
            float sy = pxht / 1440f;
            float sxy = Math.min(sx, sy);
            canvas.save();
            canvas.scale(sxy, sxy,cpxwd, cpxht);
        }
        // The background is always bounded to a 1440 square on the center; the scale above shrinks
        // it to the bitmap.
        backgroundDrawable.setBounds(cpxwd - 720, cpxht - 720, cpxwd + 720, cpxht + 720);
        backgroundDrawable.draw(canvas);
        // This save holds the face matrix. Each hand region restores and saves again, so every
        // rotation starts from that matrix instead of adding to the previous hand's angle.
        canvas.save();

//            region SECOND HAND
        if (showSeconds) {
            canvas.restore();
            canvas.save();
            // Six degrees per second, so 15 seconds gives 90 degrees clockwise from the artwork's
            // resting position.
            float angleSecond = secondValue * 360 / 60;
            canvas.rotate(angleSecond, cpxwd, cpxht);
            int secondsWPx = secondHandDrawable.getIntrinsicWidth();
            int secondsHPx = secondHandDrawable.getIntrinsicHeight();
            secondHandDrawable.setBounds(cpxwd - secondsWPx / 2, cpxht - secondsHPx / 2, cpxwd + secondsWPx / 2, cpxht + secondsHPx / 2);
            secondHandDrawable.draw(canvas);
        } else {
            // With seconds hidden, the second hand is only sized to the full 1440 face, not drawn.
            secondHandDrawable.setBounds(cpxwd - 720, cpxht - 720, cpxwd + 720, cpxht + 720);
        }
        canvas.restore();
        canvas.save();
//        endregion

//            region MINUTE HAND

        float angleMinute = (minuteSeconds / 60) * 360;
        // At 30.75 minutes the angle is 30.75 / 60 * 360 = 184.5 degrees. Each hand is centered on
        // the face at its intrinsic size, so it turns about the middle of its image.
        canvas.rotate(angleMinute, cpxwd, cpxht);
        int minutesWPx = minuteHandDrawable.getIntrinsicWidth();
        int minutesHPx = minuteHandDrawable.getIntrinsicHeight();
        minuteHandDrawable.setBounds(cpxwd - minutesWPx / 2, cpxht - minutesHPx / 2, cpxwd + minutesWPx / 2, cpxht + minutesHPx / 2);
        minuteHandDrawable.draw(canvas);
        canvas.restore();
        canvas.save();
//        endregion

//            region MINUTE HAND SHADOW

        int shadowWPx = shadowDrawable.getIntrinsicWidth();
        int shadowHPx = shadowDrawable.getIntrinsicHeight();
        shadowDrawable.setBounds(cpxwd - shadowWPx / 2, cpxht - shadowHPx / 2, cpxwd + shadowWPx / 2, cpxht + shadowHPx / 2);
        // The shadow is not rotated. It is drawn after the minute hand and before the hour hand,
        // so it sits over the minute hand and under the hour hand.
        shadowDrawable.draw(canvas);
        canvas.restore();
        canvas.save();
//        endregion

//            region HOUR HAND

        float angleHour = (hourFloat / 12) * 360;
        // hour runs 0 to 23, so afternoon values pass one full turn. At 15.5 the angle is 465
        // degrees, which draws the same as 105.
        canvas.rotate(angleHour, cpxwd, cpxht);
        int hourWPx = hourHandDrawable.getIntrinsicWidth();
        int hourHPx = hourHandDrawable.getIntrinsicHeight();
        hourHandDrawable.setBounds(cpxwd - hourWPx / 2, cpxht - hourHPx / 2, cpxwd + hourWPx / 2, cpxht + hourHPx / 2);
        hourHandDrawable.draw(canvas);
        canvas.restore();
        canvas.save();
//        endregion

//      region weather icon
        if (weatherShow) {
            if (weatherIconName != null && !"".equals(weatherIconName)) {
                // A 200-unit square centered 210 units above the face center, at alpha 80 out of
                // 255 on its own mutated copy, so other widgets keep the icon opaque.
                weatherIcon.setBounds(cpxwd - (100), (cpxht - (100) - 210), cpxwd + (100), cpxht + (100) - 210);
                weatherIcon.mutate().setAlpha(80);
                weatherIcon.draw(canvas);
            }
        }
        //endregion

//            region TEXT
        if (hourFormat24) {
            // "H" gives 0 to 23 and "h" gives 1 to 12, with noon and midnight both shown as 12.
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }
        String timeText = dateFormat.format(now);
        int hourPrintInt;
        hourPrintInt = Integer.valueOf(timeText);
        // One-digit hours get a leading zero, so 9 becomes "09". The minute branch below pads the
        // same way, so 9:05 shows as "09:05".
        if (hourPrintInt < 10) {
            timeText = String.format("0%s", timeText);
        }
        if (minute >= 10) {
            timeText = timeText + ":" + Integer.toString(minute);
        } else {
            timeText = timeText + ":" + String.format("0%s", Integer.toString(minute));
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(150);
        textPaint.setColor(0xFF0D9197);
        textPaint.setTypeface(font);
        int xPos = (canvas.getWidth() / 2);
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // until the glyphs are vertically centered. The center stays fixed under the canvas scale
        // because the scale pivots on it.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) - 6;
        int intext = 50;
        // With weather shown, the time moves down 50 units to leave room for the icon above it.
        if (weatherShow) {
            yPos = yPos + intext;
        }
        canvas.drawText(timeText, xPos, yPos, textPaint);

        //weather
        if (weatherShow) {

            if (weatherFahrenheit) {
                // The temperature is drawn at baseline 655 in size 80. The paint is left at size
                // 50 afterward.
                String outtext = weatherTempF + "\u00ba" + "F ";
                textPaint.setTextSize(80);
                int textStartPoint = 643 + 12;
                canvas.drawText(outtext, xPos, textStartPoint, textPaint);
                textPaint.setTextSize(50); //reset back for other text
            } else {
                String outtext = weatherTempC + "\u00ba" + "C ";
                textPaint.setTextSize(80);
                int textStartPoint = 643 + 12;
                canvas.drawText(outtext, xPos, textStartPoint, textPaint);
                textPaint.setTextSize(50); //reset back for other text
            }

        } else {
            // The personal message only appears when weather is hidden, above the time at baseline
            // 590.
            textPaint.setTextSize(50);
            int persy = 590;
            canvas.drawText(persmessage, xPos, persy, textPaint);

        }
        //end weather
        if (showDate) {
            textPaint.setTextSize(60);
            // Gives text such as "MON JAN 5" after upper-casing. Abbreviations that a locale ends
            // with a period lose the period on the next line.
            dateFormat = new SimpleDateFormat("E MMM d");
            String dateText = dateFormat.format(now).toUpperCase();
            dateText = dateText.replace(".", "");

            int datey = 850;
            if (weatherShow) {
                datey = datey + intext;
            }

            canvas.drawText(dateText, xPos, datey, textPaint);

        }
//        endregion

        if (skipDraw || videoRecent) {

        } else {
            // lock overlay is drawn on every other frame
            if (lockedFrames < 1) {
                Drawable toplayerDrawable = resources.getDrawable(com.nornevan.androidclockwidgets.R.drawable.locked);
                int tlpxwd = toplayerDrawable.getIntrinsicWidth();
                int tlpxht = toplayerDrawable.getIntrinsicHeight();
                int cpxwdtp = tlpxwd / 2;
                int cpxhttp = tlpxht / 2;
                toplayerDrawable.setBounds(cpxwd - cpxwdtp, cpxht - cpxhttp, cpxwd + cpxwdtp, cpxht + cpxhttp);
                toplayerDrawable.draw(canvas);
                lockedFrames++;
            } else {
                lockedFrames = 0;
            }
        }
        if (drawCanvasScaled) {
            canvas.restore();
        }
        if (debugEnabled) {
            Log.e("ambientscifi", "scaleToUse: " + scaleToUse);
        }

        Bitmap bitmap;
        // The height is scaled by the percentage and the width keeps the aspect ratio. For
        // example, 1440 at 90 gives 1296 by 1296.
        if (scaleToUse < 100) {
            int bitmapHeight = (frameBitmap.getHeight() * scaleToUse) / 100;
            int bitmapWidth = (frameBitmap.getWidth() * bitmapHeight) / frameBitmap.getHeight();
            // Filtering is off, so the downscale picks pixels without smoothing.
            bitmap = Bitmap.createScaledBitmap(frameBitmap, bitmapWidth, bitmapHeight, false);

        } else {
            bitmap = frameBitmap;
        }
        updateViews.setImageViewBitmap(com.nornevan.androidclockwidgets.R.id.imageView19, bitmap);


        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                getClass().getName());
        final AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context.getApplicationContext());

        try {
            // A partial update merges only the new bitmap into the instances' views, so the tap
            // action set by onUpdate's full update stays in place.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), updateViews);
        } catch (Exception e) {
            e.printStackTrace();
            // bitmap too large for the widget host: shrink the scale for the next draw
            scaleToUse--;
            // Each rejection lowers the percentage by 1, or by 10 on screens narrower than 769
            // pixels. From 100 that gives 99 or 90, and the stored value is what the next draw
            // reads.
            if (screenWidth < 769) {
                scaleToUse = scaleToUse - 9;
            }
            if (debugEnabled) {
                Log.e("ambientscifi", "scaleToUse: " + scaleToUse);
            }
            prefs.edit().putInt("scaleToUseambientscifi", scaleToUse).apply();
        }
        // updateWidget always passes false on to startAlarm, so this call builds the alarm intent
        // but schedules nothing.
        if (startAlarmIfNeeded) {
            ///start the alarm!!
            startAlarm(context, false);
        }
    }

    //endregion

    //region alarm
    public boolean isScreenOn() {
        // Uses the static context saved by onReceive, not the caller's, so it needs a broadcast to
        // have arrived first.
        return ((PowerManager)appContext.getSystemService(appContext.POWER_SERVICE)).isInteractive();
    }

    public void startAlarm(Context context, Boolean shouldStart) {
        if (debugEnabled) {
            Log.e("ambientscifi", "startalarm - start - shouldstart: " + shouldStart);
        }

        Intent intent = new Intent(context, AmbientSciFiWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pIntent;
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent for request code 123 and action
        // "AUTO_UPDATE", which is the same match stopAlarm cancels.
        pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (shouldStart) {
            // A trigger of 200 milliseconds after the epoch is already past, so AlarmManager
            // delivers the broadcast right away. The RTC type does not wake a sleeping device.
            manager.setExact(AlarmManager.RTC, 200, pIntent);
        }
    }

    public void stopAlarm(Context context) {
        if (debugEnabled) {
            Log.e("ambientscifi", "stopalarm - start ");
        }
        // The intent must equal startAlarm's in component and action, and the request code must
        // match, for cancel to find the alarm.
        Intent intent = new Intent(context, AmbientSciFiWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pIntent;
        pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pIntent);

    }

    //endregion

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugEnabled) {
            Log.e("ambientscifi", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        if (debugEnabled) {
            Log.e("ambientscifi", "ondisabled - start ");
        }
        // The final redraw passes true, but startAlarm receives false, so nothing is scheduled
        // before stopAlarm runs.
        updateWidget(context, true);

        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    public void onEnabled(Context context) {
        if (debugEnabled) {
            Log.e("ambientscifi", "onenabled - start");
        }

        // Draws once without waiting for the timer, then starts the foreground service.
        resetCount = 0;
        updateWidget(context, false);

        // From Android 12 on, the start is gated by ForegroundPolicy.canStartForegroundService.
        // Android 8 to 11 start it as a foreground service directly, and older versions use a
        // plain service start.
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

    @Override
    public void onReceive(Context context, Intent intent) {
        // These values are set before super.onReceive dispatches to onUpdate and the other
        // callbacks, which read widgetActive and appContext.
        appContext = context;
        receivedTime = new Time();
        receivedTime.setToNow();
        lastMinute = receivedTime.minute;
        String widgetAction = intent.getAction();
        ComponentName component = new ComponentName(context, AmbientSciFiWidget.class);
        int[] appWid = AppWidgetManager.getInstance(context).getAppWidgetIds(component);

        // Active only when at least one instance is placed and the screen is interactive. onUpdate
        // does nothing otherwise.
        if (appWid.length > 0 && isScreenOn()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (debugEnabled) {
            Log.e("ambientscifi", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(widgetAction)) {
            if (debugEnabled) {
                Log.e("ambientscifi", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }
        // This check and the later string checks call equals on the action itself, so they assume
        // each broadcast carries an action.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugEnabled) {
                Log.e("ambientscifi", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

            // Restarts the service with the same version rules as onEnabled.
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

        // Only the first broadcast in a process, or the first after onDisabled or onFinish cleared
        // the field, creates the timer. Later broadcasts leave the running one alone.
        if (countDownTimer == null) {
            if (debugEnabled) {
                Log.e("ambientscifi", "onreceive - countdowntimer - not null - starting");
            }


            SharedPreferences prefs;
            prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            boolean showSeconds = prefs.getBoolean("ambientscifi_secswitch", true);

            // indefinite timer that redraws the widget every second
            timerMillis = Long.MAX_VALUE;
            tickIntervalMs = 1000;
            // The anonymous timer keeps this receiver object and this broadcast's context, so
            // every tick redraws through them.
            countDownTimer = new CountDownTimer(timerMillis, tickIntervalMs) {
                @Override
                public void onTick(long l) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    ComponentName componentb = new ComponentName(context, AmbientSciFiWidget.class);
                    int[] appWidb = AppWidgetManager.getInstance(context).getAppWidgetIds(componentb);

                    // Ticks skip drawing while no instance is placed or the screen is off, but the
                    // timer keeps ticking.
                    if (appWidb.length > 0 && isScreenOn()) {
                        updateWidget(context, false);
                    }
                    lastMinute = tickMinute;
                }
                @Override
                public void onFinish() {
                    if (debugEnabled) {
                        Log.e("ambientscifi", "onrecive - timer - onFinish");
                    }

                    ComponentName componenta = new ComponentName(context, AmbientSciFiWidget.class);
                    int[] appWida = AppWidgetManager.getInstance(context).getAppWidgetIds(componenta);

                    // Draws once more under the same conditions as onTick, then clears the static
                    // field so the next broadcast builds a new timer.
                    if (appWida.length > 0 && isScreenOn()) {
                        updateWidget(context, false);
                    }
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }.start();
        }

        if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
            // nothing extra to do for the safety update
        }
        // The base class reads the action and calls the matching callback, such as onUpdate,
        // onDeleted, onDisabled, onEnabled or onRestored.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugEnabled) {
            Log.e("ambientscifi", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }

        AppWidgetManager widgetMan = AppWidgetManager.getInstance(context);
        // Host id 1 is used only to release the ids of restored instances found unconfigured.
        AppWidgetHost host = new AppWidgetHost(context, 1);
        boolean wId_OK = false;
        SharedPreferences prefs;
        // Reads through the static context, which onReceive set before dispatching here.
        prefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        int[] allWidgetIds = widgetMan.getAppWidgetIds(new ComponentName(context, AmbientSciFiWidget.class));
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (prefs.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                prefs.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Any current instance without a configured flag is deleted. wId_OK ends up true if at
        // least one instance kept its flag.
        for (int i = 0; i < allWidgetIds.length; i++) {
            int widgetId = allWidgetIds[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + widgetId);
            if (prefs.getBoolean(String.format("appwidget%d_configured", widgetId), false)) {
                wId_OK = true;
            } else {
                host.deleteAppWidgetId(widgetId);
            }
        }
        Log.println(Log.ASSERT, "onrestored", wId_OK ? "WidgetId OK" : "WidgetId NOT OK DELETED");

        // Repaints the remaining instances with current settings after the restore.
        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("TEST1", "onUpdate - " + widgetActive);
        if (debugEnabled) {
            Log.e("ambientscifi", "onupdate - start - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);
        }
        // Does nothing unless onReceive found a placed instance and an interactive screen just
        // before dispatching here.
        if (widgetActive) {
            ComponentName watchWidget = new ComponentName(context, AmbientSciFiWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ambientscifi_widget);
            Intent launchActivity = new Intent(context, SplashActivity.class);
            launchActivity.putExtra("widget", true);
            launchActivity.putExtra("show_relaunch", false);
            IntentHelper.putTargetActivity(launchActivity, AmbientSciFiWidgetConfigureActivity.class);
            int flags = PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 with FLAG_IMMUTABLE gives one shared PendingIntent that every
            // instance's tap uses.
            PendingIntent clickIntent = PendingIntent.getActivity(context, 0, launchActivity, flags);
            remoteViews.setOnClickPendingIntent(com.nornevan.androidclockwidgets.R.id.imageView19, clickIntent);
            // The full update replaces all views first; updateWidget then adds the bitmap by
            // partial update. In the reverse order, this call would drop the freshly drawn bitmap.
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);

            if (debugEnabled) {
                Log.e("ambientscifi", "On update - widgetisactive: " + widgetActive);
            }

            updateWidget(context, false);
            // Same service start rules as onEnabled.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            boolean weatherShow = prefs.getBoolean("ambientscifi_showWeather", false);

            if (weatherShow) {
                // Times are in seconds. A stored time of 0 means weather was never fetched, which
                // forces a request.
                long timeGot = prefs.getLong("weatherTimeGot", 0);
                long currenttime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                long timeperiod = currenttime - timeGot;
                long timeQuarterHour = 900; //15 minutes
                long timeDoubleHour = 7200; //2 hours
                boolean weatherOverload = prefs.getBoolean("weatherOverload", false);
                long updateSeconds = timeQuarterHour;
                // When the overload flag is stored, the refresh interval widens from 15 minutes to
                // 2 hours.
                if (weatherOverload) {
                    updateSeconds = timeDoubleHour;
                }
                if (debugEnabled) {
                    Log.e("Weather", "timeperiod: " + timeperiod + " timegot: " + timeGot + " Update Sec: " + updateSeconds);
                }

                // For example, a reading taken at 1000 checked at 2000 is 1000 seconds old, which
                // is over 900, so a new request is made.
                if (timeperiod > updateSeconds || timeGot == 0) {
                    LocationHelper.requestWeatherUpdate(context);
                }
            }
            // The base class call happens only on the active path; when inactive, the method
            // returns without it.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

}
