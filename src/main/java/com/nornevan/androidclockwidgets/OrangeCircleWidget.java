/*
 * Draws an analog clock face with a digital time and date into a bitmap and pushes it to every
 * home-screen instance of this provider through RemoteViews. Each broadcast into onReceive records
 * the current minute and whether any instance exists while the screen is interactive. When no
 * timer is running, it also starts a shared one-second CountDownTimer whose ticks call
 * updateWidget. updateWidget loads drawables, font and settings on first use, then layers the
 * background, hands, shadow and text on each call. Static fields such as appContext, widgetActive
 * and tickTimer are shared across provider objects; onReceive sets them before super.onReceive
 * dispatches to onUpdate, onRestored and the other callbacks that read them.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import util.ForegroundPolicy;
import util.IntentHelper;

public class OrangeCircleWidget extends AppWidgetProvider {
    /**
     * Minute of the hour read at the latest timer tick; it is copied into lastMinute once that
     * tick's drawing is done.
     */
    public static int tickMinute;
    private static Time tickTime;
    /**
     * Written on every broadcast in onReceive and again after every tick, so it holds the minute
     * of whichever of the two happened last.
     */
    public static int lastMinute;
    private static Time currentTime;
    public static boolean videoExpired;
    /**
     * Context of the latest broadcast. isScreenOn and onRestored read it, so onReceive must have
     * run at least once in the process before they are used.
     */
    public static Context appContext;
    private Time time;
    private float seconds;
    private float fractionalHour;
    private float fractionalMinute;
    public Canvas canvas;
    public TextPaint textPaint;
    private int scaleToUse;
    public Bitmap widgetBitmap;
    public Date now;
    public Drawable backgroundDrawable;
    public Drawable minuteLines;
    public Drawable minuteHand;
    public Drawable hourShadow;
    public Drawable hourHand;
    public SharedPreferences prefs;
    public Typeface typeface;
    public Resources resources;
    /**
     * Shared by startAlarm and stopAlarm. Together with the same component and the same action, it
     * makes both methods build matching PendingIntents, so the cancel reaches the alarm that was
     * set.
     */
    private final int requestCode = 123;
    private final int intervalMs = 10000;
    public int screenWidth;
    public int screenHeight;
    public static Integer startCount = 0;

    public static boolean rendered = false;

    /**
     * Tells whether the device is interactive. onReceive and each tick combine this with the
     * instance count, so no drawing or activity flag is set while the screen is off.
     */
    public boolean isScreenOn() {
        PowerManager powerManager;
        powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);

        return powerManager.isInteractive();
    }

    public static int counter = 0;
    public static Integer tickIntervalMs = 5000;

    static CountDownTimer tickTimer = null;
    public static long timerMillis = 5000;

    public static boolean widgetActive = false;
    public static boolean videoEnabled = false;

    public SimpleDateFormat dateFormat;

    public static boolean debugLog = true;

    public boolean initialized;
    public boolean flag = false;

    long lastNanos = System.nanoTime();
    double frameDelta = 0;
    double targetFps = 60;
    double nanosPerFrame = 100000000 / targetFps;

    public DisplayMetrics displayMetrics;

    /**
     * Fills this object's fields with preferences, drawables, font and display metrics. The
     * initialized flag belongs to the instance, so each new provider object reloads these on its
     * first updateWidget call.
     */
    private void initResources(Context context) {
        // Read current configuration
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        // Time
        time = new Time();

        // Resource loading
        resources = context.getResources();
        backgroundDrawable = resources.getDrawable(R.drawable.orangecircle_bkg_1440);
        minuteLines = resources.getDrawable(R.drawable.orangecircle_minlines_1440);
        minuteHand = resources.getDrawable(R.drawable.orangecircle_min_1440);
        hourShadow = resources.getDrawable(R.drawable.orangecircle_hourshadow2_1440);
        hourHand = resources.getDrawable(R.drawable.orangecircle_hour_1440);

        textPaint = new TextPaint();

        displayMetrics = context.getResources().getDisplayMetrics();
        // Only the width is used later: it decides how far the stored scale drops after a failed
        // push.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;



        typeface = ResourcesCompat.getFont(context, R.font.rajdhani_bold);



        initialized = true;
    }

    /**
     * Converts pixels to dp using the system density and truncates. For example, 1440 px gives 480
     * at density 3.0, and 548 (from 548.57) at density 2.625.
     */
    public static int toDp(int px) {
        return (int)((float)px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds a new bitmap on every call, pushes it as a partial update to all instances of this
     * provider, and lowers the stored scale when that push throws. The reset argument only affects
     * the alarm call at the end.
     */
    public void updateWidget(Context context, Boolean reset) {
        if (!initialized) { initResources(context); };

        long nowNanos = System.nanoTime();
        // Elapsed time since the previous call, counted in units of nanosPerFrame. With ticks one
        // second apart and nanosPerFrame of about 1,666,667, this comes to about 600.
        frameDelta = (nowNanos - lastNanos ) / nanosPerFrame;
        lastNanos = nowNanos;

        long startTimeNanos = System.nanoTime();

        rendered = true;

        videoExpired = false;
        videoEnabled = prefs.getBoolean("orangecircle_video", false);

        if (!rendered) {
            if (videoEnabled == true) {
                long saved = prefs.getLong("orangecircle_video_time", 0);

                long current = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                // Compares seconds since the epoch. A gap under 86400 s (one day) sets
                // videoExpired; an older saved time, or the default 0, clears both video
                // preferences.
                if ( (current - saved) < 86400 )
                {
                    videoExpired = true;
                } else {
                    videoExpired = false;
                    prefs.edit().putBoolean("orangecircle_video", false).apply();
                    prefs.edit().putLong("orangecircle_video_time",  0).apply();
                }
            }
        }


        // Percentage applied to the finished bitmap. It defaults to 100 (full size) and is lowered
        // and saved in the catch block below when a push fails.
        scaleToUse = prefs.getInt("scaleToUseorangecircle", 100);

        // Check if second's hand is enabled
        boolean secSwitch = prefs.getBoolean("orangecircle_secswitch", true);

        boolean dateSwitch = prefs.getBoolean("orangecircle_dateswitch", true);

        boolean show24Hour = prefs.getBoolean("orangecircle_24h", true);

        String perstext1 = prefs.getString("orangecircle_perstext1", "");

        // Build update
        RemoteViews view = new RemoteViews("com.nornevan.androidclockwidgets",
                R.layout.orangecircle_widget);

        // Current time
        time.setToNow();
        now = new Date();
        int hour = time.hour;
        int minute = time.minute;
        float second = time.second;
        // Worked example for 3:30:30 PM: fractionalMinute is 30.5 and fractionalHour is 15.508, so
        // minuteAngle is 183 and hourAngle is 465.25. The hour rotation wraps to the same position
        // as 105.25, so a 24-hour value needs no modulo.
        fractionalMinute = (minute + (second / 60.0f));
        fractionalHour = hour + fractionalMinute / 60;

        this.seconds = second;

        float hourAngle = fractionalHour / 12 * 360;
        float minuteAngle = fractionalMinute / 60 * 360;

        // Round trip from 1440 px to dp and back, rounded up by adding 1.5 before truncating. At
        // density 3.0: 480 dp gives 1441.5, stored as 1441. At density 2.625: 548 dp gives 1438.5
        // + 1.5, stored as 1440. The truncation in toDp can therefore leave the bitmap slightly
        // smaller or larger than 1440.
        int widthDp = toDp(1440);
        int heightDp = toDp(1440);

        int width =   (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                widthDp, resources.getDisplayMetrics() ) + 1.5f);
        int height =   (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                heightDp, resources.getDisplayMetrics() ) + 1.5f);

        int centerX = width / 2;
        int centerY = height / 2;


        // Create a bitmap for the widget
        widgetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(widgetBitmap);

        // Remember whether the canvas was scaled down
        boolean wasScaled = false;
        // If the bitmap is smaller than the artwork, scale the drawing to fit
        if (width >= 1440 && height >= 1440) {
        } else {
            wasScaled = true;
            float fitFactor = Math.min(width / 1440f, height / 1440f);
            // Make sure canvas drawing scales and position remains
            canvas.save();
            canvas.scale(fitFactor, fitFactor, centerX, centerY);
        }

        // Base state for the layers. Each later restore/save pair returns to it, including the
        // scale when one was applied, before applying the next rotation. This keeps rotations from
        // adding up.
        canvas.save();

        // Draw background and seconds hand rotating because centered on view
        if (secSwitch) {
            canvas.restore();
            canvas.save();
            // Six degrees per second turns the whole background once a minute; at 15 s it is
            // rotated 90 degrees. time.second is a whole number, so the background steps once per
            // tick.
            canvas.rotate(seconds * 6, centerX, centerY);

            int width_sec = backgroundDrawable.getIntrinsicWidth();
            int height_sec = backgroundDrawable.getIntrinsicHeight();

            backgroundDrawable.setBounds(centerX - (width_sec / 2), centerY - (height_sec / 2), centerX + (width_sec / 2), centerY + (height_sec / 2));
        } else {
            // Without the seconds option, the background is fixed at 1440 by 1440 around the
            // center and not rotated. With it, the drawable's own intrinsic size is used.
            backgroundDrawable.setBounds(centerX - 720, centerY - 720, centerX + 720, centerY + 720);
        }

        backgroundDrawable.draw(canvas);
        canvas.restore();
        canvas.save();

        // Rotates the minute hand only; the restore that follows removes this rotation before the
        // next layers are drawn.
        canvas.rotate(minuteAngle, centerX, centerY);

                int widthm = minuteHand.getIntrinsicWidth();
        int heightm = minuteHand.getIntrinsicHeight();

        minuteHand.setBounds(centerX - (widthm) / 2, centerY - (heightm) / 2, centerX + (widthm) / 2, centerY + (heightm) / 2);
        minuteHand.draw(canvas);

        canvas.restore();
        canvas.save();

                        int widthminl = minuteLines.getIntrinsicWidth();
        int heightminl = minuteLines.getIntrinsicHeight();

        // Minute lines and hour shadow are drawn unrotated, after the minute hand and before the
        // hour hand. That puts them above the minute hand and below the hour hand.
        minuteLines.setBounds(centerX - (widthminl) / 2, centerY - (heightminl) / 2, centerX + (widthminl) / 2, centerY + (heightminl) / 2);
        minuteLines.draw(canvas);

        int widthshd = hourShadow.getIntrinsicWidth();
        int heightshd = hourShadow.getIntrinsicHeight();

        hourShadow.setBounds(centerX - widthshd / 2, centerY - (heightshd) / 2, centerX + (widthshd) / 2, centerY + (heightshd) / 2);
        hourShadow.draw(canvas);

        canvas.restore();
        canvas.save();

        canvas.rotate(hourAngle, centerX, centerY);

        int widthh = hourHand.getIntrinsicWidth();
        int heighth = hourHand.getIntrinsicHeight();

        hourHand.setBounds(centerX - (widthh) / 2, centerY - (heighth) / 2, centerX + (widthh) / 2, centerY + (heighth) / 2);
        hourHand.draw(canvas);

        canvas.restore();
        canvas.save();

        // Date for text
        // Draw text, 24hours if needed
        if (show24Hour == true) {
            // Pattern H gives hours 0 to 23; pattern h gives hours 1 to 12.
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }
        // Hour
            String hour_m = dateFormat.format(now);
           // pad with a leading zero
            if ((Integer.valueOf(hour_m) < 10))
            {
            hour_m = String.format("0%s", hour_m);
            }
            // Minute

            if ((minute >= 10))
            {
                hour_m = hour_m + ":" + Integer.toString(minute);
            } else {
                hour_m = hour_m + ":" + String.format("0%s", Integer.toString(minute));
            }



        // Draw time
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(200);



        textPaint.setColor(0xFFFF7700);
        textPaint.setTypeface(typeface);
        // Calculate heights
        int xTime = canvas.getWidth()/2;
        // Centers the text vertically. Ascent is negative, so subtracting half of (descent +
        // ascent) moves the baseline down from the middle, and the trailing 6 lifts it slightly.
        // With ascent -180 and descent 50, the baseline lands 65 - 6 = 59 px below center.
        int yTime = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) - 6;

        canvas.drawText(hour_m, xTime, yTime, textPaint);

        // Personal text
        textPaint.setTextSize(60);
        int xPerstext1 = canvas.getWidth()/2;
        // A fixed y position in the 1440 artwork's coordinates. It is still correct after the fit
        // scale because that scale is applied around the center. An empty string draws nothing.
        int yPerstext1 = 560;




        canvas.drawText(perstext1, xPerstext1, yPerstext1, textPaint);


        if (dateSwitch)
        {
            // Weekday and month name
            textPaint.setTextSize(60);

            int xWeekDay = canvas.getWidth()/2;
            int yWeekDay = 890;

            // Uses the default locale's short weekday and month, then upper-cases the text and
            // strips dots. For example, "Tue Mar 5" becomes "TUE MAR 5", and locales whose
            // abbreviations end in a dot lose those dots.
            dateFormat = new SimpleDateFormat("E MMM d");
            String weekdayMin = (dateFormat.format(now));
            // Capitalize
            weekdayMin = weekdayMin.toUpperCase();
            // Remove dots
            String tempText = weekdayMin.replace(".", "");

            canvas.drawText(tempText, xWeekDay, yWeekDay, textPaint);
        }

        rendered = true;



        // Pairs with the save made in the scaling branch; it only runs when that branch ran.
        if (wasScaled == true) {
            canvas.restore();
        }


        if ( debugLog == true) { Log.e("orangecircle", "scaleToUse: " + scaleToUse); }

        Bitmap scaledBitmap;

        // Shrinks the bitmap while keeping its aspect ratio. For example, a height of 1441 at
        // scale 90 gives 1296 px, and the width follows as 1441 * 1296 / 1441 = 1296. Any value of
        // 100 or more sends the full bitmap unchanged.
        if (scaleToUse < 100) {
            int scaledHeight = widgetBitmap.getHeight() * scaleToUse / 100;
            int scaledWidth = (widgetBitmap.getWidth() * scaledHeight) / widgetBitmap.getHeight();

            scaledBitmap = Bitmap.createScaledBitmap(widgetBitmap, scaledWidth, scaledHeight, false);
        } else {
            scaledBitmap = widgetBitmap;
        }

        // Updateviews
        view.setImageViewBitmap(R.id.imageView16, scaledBitmap);

        // Build the widget update
        ComponentName watchWidget = new ComponentName(context.getPackageName(), getClass().getName());

        // Push update for this widget to the home screen
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());

        long endTimeNanos = System.nanoTime();
        long durationMs = (endTimeNanos - startTimeNanos) / 1000000;


        try {
            // A partial update merges the image into the layout that onUpdate installed, so the
            // click handler set there stays in place.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(watchWidget), view);
        } catch (Exception e) {
            e.printStackTrace();

            // Bitmap was probably too large, shrink it for the next update
            scaleToUse = scaleToUse-1;

            // The drop is 1 point per failure, or 10 points when the display is at most 768 px
            // wide. The saved value is what the next call reads at the top of updateWidget.
            if (screenWidth < 769) {

                scaleToUse = scaleToUse-9;
            }

            if ( debugLog == true) { Log.e("orangecircle", "scaleToUse: " + scaleToUse); };
            prefs.edit().putInt("scaleToUseorangecircle", scaleToUse).apply();

        }


        // startAlarm is passed false here, so it only logs and refreshes the PendingIntent; no
        // alarm is scheduled.
        if (reset)
        {

            startAlarm(context, false);

        }
    }

    /**
     * Creates or updates the PendingIntent for the AUTO_UPDATE broadcast. It sets an alarm only
     * when start is true.
     */
    public void startAlarm(Context context, Boolean start)
    {

        if ( debugLog == true) { Log.e("orangecircle", "startalarm - start - shouldstart: " + start); };

        // Next update intent, cancellable, same action name for all widgets
        Intent alarmIntent = new Intent(context, OrangeCircleWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (start == true)
        {
            // The trigger time is 200 ms after the epoch, which has already passed, so
            // AlarmManager delivers the RTC alarm right away. RTC does not wake a sleeping device.
            alarmManager.setExact(AlarmManager.RTC, 200L, alarmPendingIntent);
        }

    }

    public void stopAlarm(Context context)
    {
        if ( debugLog == true) { Log.e("orangecircle", "stopalarm - start "); };

        Intent alarmIntent = new Intent(context, OrangeCircleWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent before making this one.
        // The cancel call below then clears whatever alarm is scheduled with the matching intent.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT );

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(alarmPendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] wids) {
        if ( debugLog == true) { Log.e("orangecircle", "ondeleted - start - widgetids: " + wids.length); };
        super.onDeleted(context, wids);
    }

    @Override
    public void onDisabled(Context context) {
        if ( debugLog == true) { Log.e("orangecircle", "ondisabled - start "); };

        // Runs when the last instance is gone, so the partial update goes to an empty id list.
        // Passing true leads to startAlarm(false), which schedules nothing.
        updateWidget(context, true);

        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (tickTimer != null) tickTimer.cancel();
        tickTimer = null;
    }

    @Override
    public void onEnabled(Context context) {
        // Called when first widget instance is enabled for the first time on home screen
        if ( debugLog == true) { Log.e("orangecircle", "onenabled - start"); };

        // startCount is static, so this resets it for the whole process when the first instance
        // appears.
        startCount = 0;
        updateWidget(context, false);

        // Above Android R, the foreground service starts only when
        // ForegroundPolicy.canStartForegroundService allows it. From O through R it always uses
        // startForegroundService, and below O it uses a plain startService. The same three
        // branches appear again in onReceive and onUpdate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ForegroundPolicy.canStartForegroundService(context)) {

                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }


    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Set first because isScreenOn, called a few lines below, reads it.
        appContext = context;

        currentTime = new Time();
        currentTime.setToNow();

        lastMinute = currentTime.minute;

        final String action = intent.getAction();

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, OrangeCircleWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        // widgetActive is true only when at least one instance exists and the screen is
        // interactive. onUpdate reads it after super.onReceive dispatches.
        if (widgetIds.length > 0 && isScreenOn()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if ( debugLog == true) {
            Log.e("orangecircle", "onreceive - start - Intent: " + intent.getAction() + " ");
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
            if ( debugLog == true) { Log.e("orangecircle", "onreceive - IF - APPWIDGET_UPDATE"); };
        }

        // A broadcast with this action restarts the foreground service using the same API-level
        // rules as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if ( debugLog == true) { Log.e("orangecircle", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED"); };
            // Restart foreground service
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {

                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

        }

        // Only one timer runs per process because tickTimer is static. Later broadcasts find it
        // set and leave it alone. It is cleared only in onDisabled or onFinish.
        if ( tickTimer == null ) {

            if ( debugLog == true) { Log.e("orangecircle", "onreceive - countdowntimer - not null - starting"); };
            // Start the per-second update timer if it is not running


            SharedPreferences pref = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);

            Boolean secSwitch = pref.getBoolean("orangecircle_secswitch", true);

            timerMillis = Long.MAX_VALUE;
            tickIntervalMs = 1000;

            // Ticks every 1000 ms. The anonymous class captures this provider object, so its
            // loaded resources are reused on every tick.
            tickTimer = new CountDownTimer(timerMillis, tickIntervalMs) {

                @Override
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();

                    tickMinute = tickTime.minute;

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    ComponentName widgetComponent = new ComponentName(context, OrangeCircleWidget.class);
                    int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
                    // Rechecks the instance count and screen state on each tick. Time keeps
                    // passing while nothing is drawn, and the next tick with the screen on shows
                    // the current time.
                    if (widgetIds.length > 0 && isScreenOn()) {
                        OrangeCircleWidget.this.updateWidget(context, false);
                    }
                    lastMinute = tickMinute;

                }

                @Override
                public void onFinish() {
                    if ( debugLog == true) { Log.e("orangecircle", "onrecive - timer - onFinish"); };

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    ComponentName widgetComponent = new ComponentName(context, OrangeCircleWidget.class);
                    int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
                    if (widgetIds.length > 0 && isScreenOn()) {
                        OrangeCircleWidget.this.updateWidget(context, false);
                    }
                    // Clearing the field lets the next broadcast into onReceive build and start a
                    // new timer.
                    tickTimer.cancel();
                    tickTimer = null;

                }
            }.start();
        }

        if ( intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
        }

        // Called last, so the static state set above is ready when the base class dispatches to
        // onUpdate, onEnabled, onDisabled, onDeleted or onRestored.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if ( debugLog == true) { Log.e("orangecircle", "onrestored - start - newwidgetids: " + newWidgetIds.length); };
        // Host id 1 is used only to delete ids that have no configured flag.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        SharedPreferences pref = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        // Stays true only when no current id has a configured flag, including when there are no
        // ids at all. It is used only for the log line after the loop.
        boolean allDeleted = true;
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, OrangeCircleWidget.class));
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (pref.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                pref.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Any current id without an appwidgetN_configured flag, even after the copy above, is
        // released through the host.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];

            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + widgetId);
            if (pref.getBoolean((String.format("appwidget%d_configured", widgetId)), false)) {
                allDeleted = false;
            } else {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
        Log.println(Log.ASSERT, "onrestored", allDeleted ? "WidgetId NOT OK DELETED" : "WidgetId OK");




        // Refresh the restored widgets
        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if ( debugLog == true) { Log.e("orangecircle", "onupdate - start - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive ); };

        // Does nothing unless the broadcast that led here found an instance with the screen on.
        // When the screen is off, neither the click intent nor the bitmap is refreshed.
        if (widgetActive) {
            // Build the widget update
            ComponentName watchWidget = new ComponentName(context, OrangeCircleWidget.class);

            RemoteViews buttonUpdate = new RemoteViews(context.getPackageName(), R.layout.orangecircle_widget);

            // The click opens SplashActivity with extras, and IntentHelper records the configure
            // activity as the target. Request code 0 and FLAG_IMMUTABLE give one shared
            // PendingIntent for all instances.
            Intent activityIntent = new Intent(context, SplashActivity.class);
            activityIntent.putExtra("widget", true);
            activityIntent.putExtra("show_relaunch", false);

            IntentHelper.putTargetActivity(activityIntent, OrangeCircleWidgetConfigureActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

            buttonUpdate.setOnClickPendingIntent(R.id.imageView16, pendingIntent);

            // Request an update

            appWidgetManager.updateAppWidget(watchWidget, buttonUpdate);

            if ( debugLog == true) { Log.e("orangecircle", "On update - widgetisactive: " + widgetActive ); };
            // Must run after the full updateAppWidget above. That call replaces the whole layout,
            // so doing this partial bitmap push first would let the bitmap be wiped out.
            updateWidget(context, false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {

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

}
