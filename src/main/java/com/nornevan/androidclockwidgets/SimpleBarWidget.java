/*
 * Renders a clock face into a bitmap and pushes it to all placed instances of this widget:
 * weekday, date, digital time, hour, minute and seconds hands, and an optional Mars or Moon image
 * with its distance. Every broadcast enters onReceive, which stores the context, notes whether an
 * instance exists while the screen is on, starts one shared per-second CountDownTimer if none
 * runs, and then lets the base class dispatch onUpdate, onEnabled and the rest. Options and a
 * fallback bitmap scale live in the "ACW" preferences, and static fields carry state between
 * receiver instances.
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
import android.graphics.Matrix;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import util.EarthDistance;
import util.MoonDistance;
import util.IntentHelper;
import util.ForegroundPolicy;

/**
 * Implementation of App Widget functionality.
 */
public class SimpleBarWidget extends AppWidgetProvider {
    /**
     * Countdown length for the shared timer. onReceive overwrites it with Long.MAX_VALUE before
     * each timer is built.
     */
    public static long timerMillis = 5000L;
    /**
     * Tick period in milliseconds. onReceive sets it to 1000 before building the timer, which
     * gives one render attempt per second.
     */
    public static Integer tickMillis = 5000;
    public static Integer startCount = 0;
    public static boolean videoUnlocked;
    public static boolean videoEnabled;
    public static boolean skipUpdate = false;
    public static int locked_frames = 0;
    /**
     * Only one timer exists per process. The platform creates a fresh receiver object for each
     * broadcast, so the timer is kept static. That lets it outlive each instance and lets
     * onDisabled cancel it.
     */
    static CountDownTimer tickTimer = null;
    /**
     * Set at the start of every onReceive. isInteractive2 and onRestored read it, so they depend
     * on a broadcast having arrived first.
     */
    public static Context appContext;
    public static boolean debugLog = true;
    private static Time nowTime;
    private static Time tickTime;
    public static int lastMinute;
    public static int currentMinute;
    public boolean alarmStarted;
    public static String distanceText = "NA";
    /**
     * Counts Mars renders so that EarthDistance.update runs only on every second render. At 0 the
     * render skips the update and moves to 1; at 1 it updates and goes back to 0.
     */
    public static int mars_frames = 0;
    /**
     * Recomputed on each broadcast. It is true only when at least one instance is placed and the
     * screen is interactive, and onUpdate does nothing while it is false.
     */
    public static boolean widgetActive = false;
    private Time time;
    private int scaleToUse;
    private float minuteProgress;
    private float hourProgress;
    private float secondsValue;
    /**
     * Shared by startAlarm and stopAlarm. The same request code, component and action make
     * stopAlarm's PendingIntent match the one built in startAlarm.
     */
    private final int alarmRequestCode = 123;
    private final int updateIntervalMs = 10000; // 10 sec interval
    /**
     * Divides by the screen density and truncates, so the result can fall short of the exact
     * value. For example, 1440 px at density 2.625 is 548.57, returned as 548.
     */
    public static int toDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)((px) / displayMetrics.density);
    }

    public SimpleBarWidget() {
        alarmStarted = false;
    }

    /**
     * Reads all options fresh on each call, draws the full face on a new bitmap and pushes it to
     * every instance. Nothing drawn is reused between calls.
     */
    public void renderWidget(Context context, Boolean startAlarm) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "ACW", Context.MODE_PRIVATE);

        skipUpdate = true;

        // Percentage of full size for the pushed bitmap, where 100 means unscaled. It is lowered
        // and stored again when the update fails below.
        scaleToUse = sharedPref.getInt("scaleToUsesimplebar", 100);
        videoUnlocked = false;
        videoEnabled = sharedPref.getBoolean("simplebar_video", false);
        if (!skipUpdate && videoEnabled) {
            long current_video_time = 0;
            long current_time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            current_video_time = sharedPref.getLong("simplebar_video_time", 0);
            long diffTime = (current_time - current_video_time);

            if (diffTime < 86400) {
                videoUnlocked = true;
            } else {
                videoUnlocked = false;
                sharedPref.edit().putBoolean("simplebar_video",false).apply();
                sharedPref.edit().putLong("simplebar_video_time",0).apply();
            }
        }

        // Each switch defaults to off when never saved. A fresh setup therefore draws a 12-hour
        // face with a still seconds hand, no perspective and no planet panel.
        boolean chksec =  sharedPref.getBoolean("simplebar_secswitch",false);
        boolean perspectiveSwitch =  sharedPref.getBoolean("simplebar_perspective",false);
        boolean mode24h =  sharedPref.getBoolean("simplebar_24h",false);
        boolean moonSwitch = sharedPref.getBoolean("simplebar_moon",false);
        boolean marsSwitch = sharedPref.getBoolean("simplebar_mars",false);
        boolean milesSwitch = sharedPref.getBoolean("simplebar_miles",false);
        String perstext = sharedPref.getString("simplebar_perstext1","");

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.simplebar_widget);

        // Time uses the default time zone. hour here runs 0 to 23, unlike the 12-hour text chosen
        // below.
        time = new Time();
        time.setToNow();
        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        int date = time.monthDay;
        String minuteString = minute >= 10 ? Integer.toString(minute) : String.format("0%s", Integer.toString(minute));
        String hourString = hour >= 10 ? Integer.toString(hour) : String.format("0%s", Integer.toString(hour));

        // The fractional values move the hands smoothly. At 10:15:30, minuteProgress is 15 + 30/60
        // = 15.5 and hourProgress is 10 + 15.5/60 ≈ 10.26.
        minuteProgress = (minute + ((float) second / 60));
        hourProgress = hour + (minuteProgress / 60);
        secondsValue = second;

        Resources res = context.getResources();

        // The background's intrinsic pixel size sets the working area. tempwidth and tempheight
        // keep that exact size for drawing, while bmpwidth and bmpheight go through a dp round
        // trip.
        Drawable background = res.getDrawable(R.drawable.simplebar_bkg_1440);
        int bmpwidth = background.getIntrinsicWidth();
        int bmpheight = background.getIntrinsicHeight();
        int tempwidth = bmpwidth;
        int tempheight = bmpheight;

        // The pixel-to-dp-and-back trip loses the truncated fraction. At density 2.625 a 1440 px
        // width becomes 548 dp, then 548 × 2.625 + 0.5 = 1439 px, one short of the drawable, which
        // triggers the scale-down branch below. At density 3.0 it comes back as exactly 1440.
        bmpwidth  = toDp(bmpwidth);
        bmpheight = toDp(bmpheight);

        bmpwidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmpwidth, res.getDisplayMetrics()) + 0.5f);
        bmpheight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmpheight, res.getDisplayMetrics()) + 0.5f);

        // Background bounds and the scale pivot are centered here. The analog dial's center sits
        // at posX - 360, posY - 20.
        int posX = bmpwidth/2;
        int posY = bmpheight/2;

        // Used only when a push fails, to shrink the scale faster on narrow screens.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Perspective needs the extra height, because the matrix below stretches the left edge
        // down to y = 1012, twice the 506 source height.
        bmpheight = bmpheight * (perspectiveSwitch ? 2 : 1);

        Bitmap bmp = Bitmap.createBitmap(bmpwidth, bmpheight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);

        // Perspective tilt of the widget face
        Matrix matrix = new Matrix();
        // Maps the 1440 × 506 rectangle to a trapezoid. The left corners go to y 0 and 1012, and
        // the right corners to y 200 and 812. The left edge is drawn twice as tall and the right
        // edge at 612, so the face looks turned.
        matrix.setPolyToPoly(new float[]{0,0,0,506,1440,0,1440,506},
                0,new float[]{0,0,0,1012,1440,200,1440,812},
                0,4);

        // The matrix applies to everything drawn afterward, including all text and hands. No save
        // wraps it, so it stays for the life of this canvas.
        if (perspectiveSwitch) {
            canvas.setMatrix(matrix);
        }

        // Applies only without perspective. If the dp round trip left the bitmap smaller than the
        // drawable, the whole drawing shrinks uniformly around the center by the smaller ratio,
        // e.g. 1439/1440 ≈ 0.9993, so nothing is cropped.
        boolean scaled = false;
        if (!perspectiveSwitch) {
            if (bmpwidth < tempwidth || bmpheight < tempheight) {
                float widthRatio = (float) bmpwidth / tempwidth;
                float heightRatio = (float) bmpheight / tempheight;
                float ratio = Math.min(widthRatio, heightRatio);
                scaled = true;
                // This save is restored only at the very end, so the scale covers every later
                // draw.
                canvas.save();
                canvas.scale(ratio, ratio, posX, posY);
            }
        }

        // The bounds use the drawable's own pixel size centered on posX, posY, so the background
        // is drawn at full intrinsic size before any shrink from the canvas scale.
        background.setBounds(posX - (tempwidth / 2), posY - (tempheight / 2), tempwidth / 2 + posX, tempheight / 2 + posY);
        background.draw(canvas);
        // Opens the layer that holds the seconds rotation. The restore after the seconds hand
        // undoes that rotation before the hour hand is drawn.
        canvas.save();

        Date date_ = new Date();

        Typeface typeface = ResourcesCompat.getFont(context, R.font.ralewaydots_regular);

        Typeface typeface_reg = ResourcesCompat.getFont(context, R.font.raleway_regular);

        Paint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(35);
        paint.setColor(0xff151518);
        paint.setTypeface(typeface_reg);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint paint2 = new TextPaint();
        paint2.setAntiAlias(true);
        paint2.setTextSize(50);
        paint2.setColor(0xffebebeb);
        paint2.setTypeface(typeface_reg);
        paint2.setTextAlign(Paint.Align.CENTER);

        // A missing or empty caption falls back to a fixed default label.
        if (perstext == null || perstext.isEmpty()) {
            perstext = "TIMEPIECE.EXAMPLE";
        }

        // The caption slot under the dial is shared with the "DIST FROM EARTH:" label, so the
        // caption is drawn only when neither planet panel is on.
        if (marsSwitch == false && moonSwitch == false) {
            canvas.drawText(perstext, 360, 565, paint);
        }

        // The month name comes from the default locale. It is upper-cased and stripped of any
        // periods, then drawn centered at x 1080.
        String datePattern = "MMMM d yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
        String stringDate = dateFormat.format(date_).toUpperCase();
        stringDate = stringDate.replace(".","");
        int textWidth = (int)paint.measureText(stringDate);

        // paint2 is reused for every line of text, so its size is set just before each draw: 40
        // for the date, 65 for the weekday and 235 for the time.
        paint2.setTextSize(40);

        canvas.drawText(stringDate, 1080, 515, paint2);

        String dayPattern = "EEEE";
        SimpleDateFormat dayFormat = new SimpleDateFormat(dayPattern);
        String mDay = dayFormat.format(date_).toUpperCase();
        mDay = mDay.replace(".","");
        paint2.setTextSize(65);

        canvas.drawText(mDay,1080,138,paint2);

        paint2.setColor(0xffebebeb);

        paint2.setTextSize(235);
        paint2.setTypeface(typeface);

        // Hours come from "hh" (01 to 12) or "HH" (00 to 23), and minutes from "mm". Each part
        // always has two digits.
        String hours_ = "";
        if (mode24h) {
            hours_  = new SimpleDateFormat("HH").format(date_);
        } else {
            hours_  = new SimpleDateFormat("hh").format(date_);
        }

        paint2.setColor(0xffebebeb);
        String minutes_ = new SimpleDateFormat("mm").format(date_);
        String colon = ":";

        int hoursWidth = (int)paint.measureText(hours_);

        // Hours and minutes are drawn as one centered string in the dotted typeface. At hour 21
        // and minute 5 in 12-hour mode this draws 09:05.
        canvas.drawText(hours_+colon+minutes_, 1080, 370, paint2);

        new Date();

        // The Mars and Moon images share the dial center and are drawn before the hands, so the
        // hands lie on top. If both switches are on, the Moon covers Mars.
        if (marsSwitch) {
            Drawable bmp_mars_1;
            bmp_mars_1 = res.getDrawable(R.drawable.simplebar_mars_1440);

            int width_mars_1 = bmp_mars_1.getIntrinsicWidth();
            int height_mars_1 = bmp_mars_1.getIntrinsicHeight();

            int hwidth_mars_1 = width_mars_1/2;
            int hheight_mars_1 = height_mars_1/2;

            bmp_mars_1.setBounds(posX-hwidth_mars_1-360,posY-hheight_mars_1-20,hwidth_mars_1+posX-360,hheight_mars_1+posY-20);
            bmp_mars_1.draw(canvas);
        }

        if (moonSwitch) {
            Drawable bmp_moon_1;
            bmp_moon_1 = res.getDrawable(R.drawable.simplebar_moon_1440);

            int width_moon_1 = bmp_moon_1.getIntrinsicWidth();
            int height_moon_1 = bmp_moon_1.getIntrinsicHeight();

            int hwidth_moon_1 = width_moon_1/2;
            int hheight_moon_1 = height_moon_1/2;

            bmp_moon_1.setBounds(posX-hwidth_moon_1-360,posY-hheight_moon_1-20,hwidth_moon_1+posX-360,hheight_moon_1+posY-20);
            bmp_moon_1.draw(canvas);
        }

        // With the switch on, the seconds hand turns 6 degrees per second around the dial center,
        // so 30 s gives 180°. With it off, the same drawable is drawn unrotated, at its resting
        // angle.
        if (chksec) {
            canvas.rotate(secondsValue * 6F, posX - 360, posY - 20);
            Drawable bmp_sec = res.getDrawable(R.drawable.simplebar_sec_1440);

            int width_sec = bmp_sec.getIntrinsicWidth();
            int height_sec = bmp_sec.getIntrinsicHeight();

            int hwidth_sec = width_sec / 2;
            int hheight_sec = height_sec / 2;

            bmp_sec.setBounds(posX - hwidth_sec - 360, posY - hheight_sec - 20, hwidth_sec + posX - 360, hheight_sec + posY - 20);
            bmp_sec.draw(canvas);
        } else {
            Drawable bmp_sec = res.getDrawable(R.drawable.simplebar_sec_1440);

            int width_sec = bmp_sec.getIntrinsicWidth();
            int height_sec = bmp_sec.getIntrinsicHeight();

            int hwidth_sec = width_sec/2;
            int hheight_sec = height_sec/2;

            bmp_sec.setBounds(posX - hwidth_sec - 360, posY - hheight_sec - 20, hwidth_sec + posX - 360, hheight_sec + posY - 20);
            bmp_sec.draw(canvas);
        }
        // Pops the save opened after the background, which discards the seconds rotation. The
        // scale and the perspective matrix set before that save remain.
        canvas.restore();

        canvas.save();

        // The hour hand makes one full turn per 12 hours. hourProgress 10.26 gives 10.26 / 12 ×
        // 360 ≈ 307.8°. Afternoon hours exceed 360°: hour 22 gives 660°, the same position as
        // 300°.
        canvas.rotate(hourProgress / 12 * 360,posX - 360, posY - 20);
        Drawable bmp_hour = res.getDrawable(R.drawable.simplebar_hour_1440);

        int width_hour = bmp_hour.getIntrinsicWidth();
        int height_hour = bmp_hour.getIntrinsicHeight();

        int hwidth_hour = width_hour/2;
        int hheight_hour = height_hour/2;

        bmp_hour.setBounds(posX - hwidth_hour - 360, posY - hheight_hour - 20, hwidth_hour + posX - 360, hheight_hour + posY - 20);
        bmp_hour.draw(canvas);
        canvas.restore();

        canvas.save();

        // The minute hand makes one turn per hour. minuteProgress 15.5 gives 15.5 / 60 × 360 =
        // 93°.
        canvas.rotate(minuteProgress / 60 * 360,posX - 360, posY - 20);
        Drawable bmp_min = res.getDrawable(R.drawable.simplebar_min_1440);

        int width_min = bmp_min.getIntrinsicWidth();
        int height_min = bmp_min.getIntrinsicHeight();

        int hwidth_min = width_min/2;
        int hheight_min = height_min/2;

        bmp_min.setBounds(posX - hwidth_min - 360, posY - hheight_min - 20, hwidth_min + posX - 360, hheight_min + posY - 20);
        bmp_min.draw(canvas);
        canvas.restore();

        // The Mars text shows EarthDistance's km or mile value, refreshed only on every other
        // render through mars_frames. Between refreshes the previous value is drawn again.
        if (marsSwitch) {
            if (mars_frames < 1) {
                mars_frames += 1;
            } else {

                EarthDistance.update();
                distanceText = Double.toString(EarthDistance.distance);
                mars_frames = 0;
            }

            paint2.setTypeface(typeface_reg);
            paint2.setTextSize(40);

            paint.setTextSize(35);
            canvas.drawText("DIST FROM EARTH:", 230, 565, paint);

            paint.setTextSize(40);
            if (!milesSwitch) canvas.drawText(EarthDistance.distanceKm + " KM", 540, 562, paint);
            if (milesSwitch) canvas.drawText(EarthDistance.distanceMiles + " MI", 540, 562, paint);
        }

        if (moonSwitch) {
            // The Moon distance is recomputed on every render, unlike the Mars distance.
            MoonDistance.update();

            paint2.setTypeface(typeface_reg);

            paint.setTextSize(35);
            canvas.drawText("DIST FROM EARTH:", 250, 565, paint);

            paint.setTextSize(40);
            if (!milesSwitch) canvas.drawText(MoonDistance.distanceKm + " KM",530,562,paint);
            if (milesSwitch) canvas.drawText(MoonDistance.distanceMiles + " MI",530,562,paint);
        }

        canvas.save();

        canvas.restore();

        if (skipUpdate != true && videoUnlocked != true) {
            if (locked_frames < 1) {
                Drawable bmp_locked;
                bmp_locked = res.getDrawable(R.drawable.locked);

                int width_locked = bmp_locked.getIntrinsicWidth();
                int height_locked = bmp_locked.getIntrinsicHeight();

                int hwidth_locked = width_locked / 2;
                int hheight_locked = height_locked / 2;

                bmp_locked.setBounds(posX - hwidth_locked, posY - hheight_locked, hwidth_locked + posX, hheight_locked + posY);
                bmp_locked.draw(canvas);

                locked_frames += 1;
            } else {
                locked_frames = 0;
            }
        }

        // Balances the save made when scaling, the only one still open at this point.
        if (scaled) {
            canvas.restore();
        }

        if (debugLog) {
            Log.e("simplebar", "scaleToUse: " + scaleToUse);
        }

        // Shrinks the bitmap in integer math while keeping its aspect ratio. With scaleToUse 90
        // and a 2000 × 1000 bitmap, the height becomes 90 × 1000 / 100 = 900 and the width 2000 ×
        // 900 / 1000 = 1800.
        if (scaleToUse < 100) {
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.getWidth()*(scaleToUse*bmp.getHeight()/100))/bmp.getHeight(), scaleToUse*bmp.getHeight()/100, false);
        }

        views.setImageViewBitmap(R.id.imageView12, bmp);

        // this.getClass() names this provider, so only its own instances are updated.
        ComponentName watchWidget = new ComponentName(context.getPackageName(), this.getClass().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        try {
            // A partial update merges the bitmap into each instance's existing views, which keeps
            // the click handler set in onUpdate.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), views);
        } catch (Exception e) {
            e.printStackTrace();

            // Reduce the scale for the next render
            scaleToUse -= 1;

            // Screens under 769 px wide drop 10 points per failure instead of 1, so 100 becomes 90
            // rather than 99. The current frame is not resent; the lower value applies from the
            // next call.
            if (screenWidth < 769) {
                scaleToUse -= 9;
            }

            if (debugLog) {
                Log.e("simplebar", "scaleToUse: " + scaleToUse);
            }

            // Stored so that later renders, even in a new process, start from the reduced scale.
            sharedPref.edit().putInt("scaleToUsesimplebar", scaleToUse).apply();
        }

        if (startAlarm) startAlarm(context,false);
    }

    /**
     * Needs appContext from onReceive. Returns true while the device is in an interactive state.
     */
    public boolean isInteractive2() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Schedules an AUTO_UPDATE broadcast only when alarmActive is true. An RTC time 200 ms after
     * the epoch is already past, and AlarmManager fires past alarms right away.
     */
    public void startAlarm(Context context, Boolean alarmActive) {
        if (debugLog) {
            Log.e("simplebar","startalarm - start - shouldstart: " + alarmActive);
        }

        Intent intent = new Intent(context, SimpleBarWidget.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmActive) {
            alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);
        }
    }

    public void stopAlarm(Context context) {
        if (debugLog) {
            Log.e("simplebar","stopalarm - start ");
        }

        Intent intent = new Intent(context, SimpleBarWidget.class);
        intent.setAction("AUTO_UPDATE");

        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent with a new one.
        // AlarmManager.cancel matches by intent equality, so the alarm set in startAlarm is still
        // removed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent,  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLog) {
            Log.e("simplebar", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        if (debugLog) {
            Log.e("simplebar","ondisabled - start ");
        }

        renderWidget(context,true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (tickTimer != null) tickTimer.cancel();
        tickTimer = null;
    }

    @Override
    public void onEnabled(Context context) {
        if (debugLog) {
            Log.e("simplebar","onenabled - start");
        }

        // Resets the shared start counter, draws once, and then starts the foreground service.
        startCount = 0;
        renderWidget(context,false);

        if (debugLog) {
            Log.e("simplebar","onenabled - foreground starting..");
        }

        // Above Android 11 the service starts only when ForegroundPolicy allows it. Android 8 to
        // 11 always call startForegroundService, and older releases lack that method and use
        // startService. The same split repeats in onReceive and onUpdate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
            boolean canStart = ForegroundPolicy.canStartForegroundService(context);
            if (canStart) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before anything reads it, including isInteractive2 a few lines down and the
        // callbacks reached through super.onReceive at the end.
        appContext = context;

        nowTime = new Time();
        nowTime.setToNow();
        lastMinute = nowTime.minute;

        final String action = intent.getAction();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName watchWidget = new ComponentName(context, SimpleBarWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
        // widgetActive is set here, before super.onReceive dispatches onUpdate, which checks it.
        if(appWidgetIds.length > 0 && isInteractive2()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (debugLog) {
            Log.e("simplebar","onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }

        // This only logs. The update itself reaches onUpdate through super.onReceive at the end.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugLog) {
                Log.e("simplebar","onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        // For this action the foreground service is started again, using the same version split as
        // onEnabled.
        if(intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")){
            if (debugLog) {
                Log.e("simplebar","onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
                boolean canStart = ForegroundPolicy.canStartForegroundService(context);
                if (canStart) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // Builds the shared timer only when none exists, so repeated broadcasts never stack
        // timers. The first broadcast after process start or after onDisabled creates it.
        if (tickTimer == null) {
            if (debugLog) {
                Log.e("simplebar", "onreceive - countdowntimer - not null - starting");
            }

            SharedPreferences sharedPref = context.getSharedPreferences(
                    "ACW", Context.MODE_PRIVATE);

            boolean chkSec =  sharedPref.getBoolean("simplebar_secswitch",false);

            timerMillis = Long.MAX_VALUE;
            if (chkSec) {
                tickMillis = 1000;
            } else {
                tickMillis = 1000;
            }

            if (debugLog) {
                Log.e("simplebar", "COUNTDOWN: start timer! chksec " + chkSec);
            }

            // Each tick redraws only when an instance exists and the screen is on. While the
            // screen is off the timer keeps ticking but draws nothing.
            tickTimer = new CountDownTimer(timerMillis, tickMillis) {
                @Override
                public void onTick(long milTillFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    currentMinute = tickTime.minute;
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName watchWidget = new ComponentName(context, SimpleBarWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
                    if (appWidgetIds.length > 0 && isInteractive2()) {
                        renderWidget(context, false);
                    }
                    lastMinute = currentMinute;
                }
                @Override
                public void onFinish() {
                    if (debugLog) {
                        Log.e("simplebar", "onrecive - timer - onFinish");
                    }

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName watchWidget = new ComponentName(context, SimpleBarWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
                    if (appWidgetIds.length > 0 && isInteractive2()) {
                        renderWidget(context, false);
                    }
                    // Clearing the static field lets the next broadcast build a new timer.
                    tickTimer.cancel();
                    tickTimer = null;
                }
            };
            tickTimer.start();
        }

        if(intent.getAction().equals("AUTO_UPDATE_SAFETY")){
        }

        // Called last, so onUpdate, onEnabled, onDisabled, onDeleted and onRestored run with
        // appContext and widgetActive already set for this broadcast.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLog) {
            Log.e("simplebar", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The host object is used here only to delete ids that lack a configured flag.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences sharedPref = appContext.getSharedPreferences(
                "ACW", Context.MODE_PRIVATE);

        boolean configStatus = false;

        ComponentName watchWidget = new ComponentName(context, SimpleBarWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (sharedPref.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                sharedPref.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // After the move above, any current id without a configured flag is deleted. configStatus
        // turns true if at least one id was configured, and it only feeds the log line.
        for (int i = 0; i < appWidgetIds.length; i++) {

            int appWidgetId = appWidgetIds[i];

            Log.println(Log.ASSERT,"onrestored","Checking WidgetId " + appWidgetId);

            if (sharedPref.getBoolean(String.format("appwidget%d_configured",appWidgetId), false)) {
                configStatus = true;
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }

        Log.println(Log.ASSERT,"onrestored", (configStatus ? "WidgetId OK" : "WidgetId NOT OK DELETED") );

        // Draws all remaining instances at once.
        renderWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debugLog) {
            Log.e("simplebar", "onupdate - start - widgetids: " + appWidgetIds.length);
        }

        // The whole method, including the base class call, is skipped while no instance exists or
        // the screen is off.
        if (widgetActive) {
            ComponentName watchWidget = new ComponentName(context, SimpleBarWidget.class);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simplebar_widget);

            Intent activity_intent;

            // Tapping the face opens the splash activity, with extras that name the configure
            // activity as its target. The PendingIntent uses request code 0.
            activity_intent = new Intent(context, com.nornevan.androidclockwidgets.SplashActivity.class);
            activity_intent.putExtra("widget", true);
            activity_intent.putExtra("show_relaunch", false);
            IntentHelper.putTargetActivity(activity_intent, SimpleBarWidgetConfigureActivity.class);
            views.setOnClickPendingIntent(R.id.imageView12, PendingIntent.getActivity(context, 0, activity_intent, PendingIntent.FLAG_IMMUTABLE));

            // A full update replaces the views of every instance and drops any earlier bitmap. The
            // render just after restores the face through a partial update that keeps this click
            // handler.
            appWidgetManager.updateAppWidget(watchWidget, views);

            if (debugLog) {
                Log.e("simplebar", "On update - widgetprovider");
            }

            renderWidget(context, false);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
                boolean canStart = ForegroundPolicy.canStartForegroundService(context);
                if (canStart) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
};
