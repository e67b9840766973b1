/*
 * Draws a grey analog clock face into a bitmap and pushes it to every placed instance of this
 * home-screen widget, redrawing once per second while the screen is interactive. onReceive runs
 * for each broadcast. It stores the context in a static field and marks the widget active when at
 * least one instance exists and the screen is on. It then starts a shared static CountDownTimer if
 * none is running, and lets AppWidgetProvider dispatch to onUpdate, onEnabled, onDisabled or
 * onRestored. Timer ticks and those callbacks call updateWidget, which reads options from the
 * "ACW" preferences, renders face, day name, custom text and hands, and lowers its stored scale
 * when an update fails.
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

import util.IntentHelper;
import util.ForegroundPolicy;

/**
 * Implementation of App Widget functionality.
 */
public class GreyAnalogWidget extends AppWidgetProvider {

    // WIDGET DEBUG
    public static boolean debug = true;
    public static boolean busy = false;
    private Time now;
    public static boolean widgetActive = false;
    public static int lockCount = 0;

    /**
     * Converts pixels to dp with the system density, truncating. For example, 1000 px at density 3
     * gives 333.
     */
    public static int toDp(int val){
        return (int)(val / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Renders the whole clock into one bitmap sized from the background drawable and sends it as a
     * partial update to all widget ids. The rotation state for each hand is kept apart by matching
     * canvas save and restore calls.
     */
    public void updateWidget(Context context, Boolean startAlarm) {
        SharedPreferences preferences = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        busy = true;
        videoActive = false;

        String keepTime1;

        videoEnabled = preferences.getBoolean("greyanalog_video", false);
        if (!busy) {
            if (videoEnabled) {
                long videoTimeL = preferences.getLong("greyanalog_video_time", 0);
                if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - videoTimeL < 24*60*60) {
                    videoActive = true;
                } else {
                    videoActive = false;
                    preferences.edit().putBoolean("greyanalog_video", false).apply();
                    preferences.edit().putLong("greyanalog_video_time", 0).apply();
                }
            }
        }

        // Percentage applied to the finished bitmap before sending. It is 100 until a failed
        // update lowers it in the catch block below.
        scaleToUse = preferences.getInt("scaleToUsegreyanalog", 100);

        // When set, a second hand is drawn. Its angle moves in whole-second steps.
        boolean secSwitch = preferences.getBoolean("greyanalog_secswitch", false);

        // Free text shown above the day name. With the empty default, drawText draws nothing.
        String txtPers = preferences.getString("greyanalog_perstext1", "");

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets",R.layout.greyanalog_widget);

        now = new Time();
        // All three time fields are read from this one snapshot, so the hands never mix values
        // from two different seconds.
        now.setToNow();

        int hour = now.hour;
        int minute = now.minute;
        int seconds = now.second;

        keepTime1 = (hour >= 10 ? Integer.toString(hour) : String.format("0%s", Integer.toString(hour)))
                + ":" +
                (minute >= 10 ? Integer.toString(minute) : String.format("0%s", Integer.toString(minute)));

        // The fractions let hands sweep between marks. At 15:30:30, minuteFraction is 30.5 and
        // hourFraction is about 15.508.
        minuteFraction = minute + ((float)seconds/60);
        hourFraction = hour + (minuteFraction/60);

        float secondValue = seconds;

        Resources originalResources = context.getResources();

        // The background's intrinsic size decides the bitmap size and the centre that every hand
        // rotates around.
        Drawable drawableBackground = originalResources.getDrawable(R.drawable.greyanalog_bkg_1440);

        int originalWidth = drawableBackground.getIntrinsicWidth();
        int originalHeight = drawableBackground.getIntrinsicHeight();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayMetrics = metrics;

        int widthPixels;
        widthPixels = displayMetrics.widthPixels;

        int heightPixels;
        heightPixels = displayMetrics.heightPixels;

        // Going to dp and back to pixels truncates and then rounds. A width of 1000 px at density
        // 3 becomes 333 dp and then 999 px, one pixel smaller than the drawable.
        originalWidth = toDp(originalWidth);
        originalHeight = toDp(originalHeight);

        originalWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, originalWidth, originalResources.getDisplayMetrics()) + 0.5f);
        originalHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, originalHeight, originalResources.getDisplayMetrics()) + 0.5f);

        // The bitmap centre is the pivot for every rotation and the anchor for each centred
        // drawable.
        int halfWidth = originalWidth / 2;
        int halfHeight = originalHeight / 2;

        // ARGB_8888 uses 4 bytes per pixel, so a 1000 by 1000 px face is about 4 MB before any
        // scaling.
        Bitmap bmp = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        boolean scaleCanvas = false;

        // When the bitmap ended up smaller than the drawable, the canvas is scaled uniformly about
        // its centre so the whole face still fits. With 999 against 1000 px, the factor is 0.999.
        // This save is popped only by the restore guarded by scaleCanvas near the end.
        if(originalWidth < drawableBackground.getIntrinsicWidth() || originalHeight < drawableBackground.getIntrinsicHeight())
        {
            scaleCanvas = true;

            final float scaleBitmapW = (float)originalWidth / drawableBackground.getIntrinsicWidth();
            final float scaleBitmapH = (float)originalHeight / drawableBackground.getIntrinsicHeight();

            // Taking the smaller factor keeps the aspect ratio, so nothing is cut off on either
            // axis.
            final float scaleBitmap = Math.min(scaleBitmapW, scaleBitmapH);

            canvas.save();

            canvas.scale(scaleBitmap, scaleBitmap, halfWidth, halfHeight);
        }

        int halfWidthDrawableBackground = (drawableBackground.getIntrinsicWidth() / 2);
        int halfHeightDrawableBackground = (drawableBackground.getIntrinsicHeight() / 2);
        // Bounds are centred on the bitmap centre using the drawable's own half size, so the
        // scaled canvas maps the drawable onto the face.
        drawableBackground.setBounds(halfWidth - halfWidthDrawableBackground, halfHeight - halfHeightDrawableBackground , halfWidth + halfWidthDrawableBackground, halfHeight + halfHeightDrawableBackground);
        drawableBackground.draw(canvas);

        // Starts the save stack for the hands. The second-hand restore below, or the hour-hand
        // restore, pops it.
        canvas.save();

        Typeface myTypeface = ResourcesCompat.getFont(context, R.font.anton_regular);

        Paint mPaint = new TextPaint();

        Date nowD = new Date();

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        // Sizes here are in pixels, not scaled by density, so the text keeps a fixed size on the
        // face bitmap.
        mTextPaint.setTextSize(130);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTypeface(myTypeface);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // The full weekday name in the default locale. It is upper-cased and has periods removed
        // before drawing.
        String day = new SimpleDateFormat("EEEE").format(nowD);
        day = day.toUpperCase();
        day = day.replace(".", "");

        float width1 = mPaint.measureText(day);

        // draw day name on clock face
        int xPos = (canvas.getWidth() / 2);
        // Subtracting the average of descent and ascent centres the glyphs vertically on the
        // canvas middle. The extra 200 px then moves the day name below the centre.
        int yPos = (int) (canvas.getHeight() / 2 - ((mTextPaint.descent() + mTextPaint.ascent()) / 2)) + 200;

        canvas.drawText(day, xPos, yPos, mTextPaint);

        //Now draw pers text
        mTextPaint.setTextSize(90);
        // The custom text is drawn 400 px above the day name's baseline, at the smaller size of
        // 90.
        canvas.drawText(txtPers, xPos, yPos - 80 * 5, mTextPaint);

        // end drawing text on clock face
        canvas.save();

        // reset so we can do more transforms again
        canvas.restore();

        if (secSwitch)
        {
            // Each second turns the hand 6 degrees. At 45 seconds the angle is 270 degrees.
            canvas.rotate(6 * secondValue, halfWidth, halfHeight);

            Drawable drawableseconds = originalResources.getDrawable(R.drawable.greyanalog_sec_1440);

            int halfWidthDrawableSeconds = (drawableseconds.getIntrinsicWidth() / 2);
            int halfHeightDrawableSeconds = (drawableseconds.getIntrinsicHeight() / 2);
            drawableseconds.setBounds(halfWidth - halfWidthDrawableSeconds, halfHeight - halfHeightDrawableSeconds , halfWidth + halfWidthDrawableSeconds, halfHeight + halfHeightDrawableSeconds);
            drawableseconds.draw(canvas);
            // Restoring right after drawing undoes this rotation before the hour hand. The save
            // that follows gives the hour hand its own frame to pop.
            canvas.restore();

            canvas.save();
        }

        // Twelve hours make one turn. An hourFraction of 15.5 gives 465 degrees, the same as 105
        // degrees, which points just past the three o'clock mark.
        canvas.rotate(hourFraction / 12 * 360, halfWidth, halfHeight);

        Drawable drawablehours = originalResources.getDrawable(R.drawable.greyanalog_hour_1440);

        int halfWidthDrawableHour = (drawablehours.getIntrinsicWidth() / 2);
        int halfHeightDrawableHour = (drawablehours.getIntrinsicHeight() / 2);
        drawablehours.setBounds(halfWidth - halfWidthDrawableHour, halfHeight - halfHeightDrawableHour , halfWidth + halfWidthDrawableHour, halfHeight + halfHeightDrawableHour);
        drawablehours.draw(canvas);
        // Popping the hour rotation leaves only the optional scale on the stack, so the minute
        // hand starts from an unrotated canvas.
        canvas.restore();

        // save before we rotate for minutes
        canvas.save();

        // angle for minutes is 360 / 60 * minutes
        canvas.rotate(minuteFraction / 60 * 360, halfWidth, halfHeight);

        Drawable drawablemins = originalResources.getDrawable(R.drawable.greyanalog_min_1440);

        int halfWidthDrawableMins = (drawablemins.getIntrinsicWidth() / 2);
        int halfHeightDrawableMins = (drawablemins.getIntrinsicHeight() / 2);
        drawablemins.setBounds(halfWidth - halfWidthDrawableMins, halfHeight - halfHeightDrawableMins , halfWidth + halfWidthDrawableMins, halfHeight + halfHeightDrawableMins);
        drawablemins.draw(canvas);
        canvas.restore();

        if (!busy && !videoActive) {
            if (lockCount < 1) {
                Drawable drawablelock = originalResources.getDrawable(R.drawable.locked);

                int halfWidthDrawableLock = (drawablelock.getIntrinsicWidth() / 2);
                int halfHeightDrawableLock = (drawablelock.getIntrinsicHeight() / 2);
                drawablelock.setBounds(halfWidth - halfWidthDrawableLock, halfHeight - halfHeightDrawableLock , halfWidth + halfWidthDrawableLock, halfHeight + halfHeightDrawableLock);
                drawablelock.draw(canvas);
                lockCount++;
            } else {
                lockCount = 0;
            }
        }

        //Restore normal scale
        if (scaleCanvas) {
            canvas.restore();
        }

        if (debug)
            Log.e("greyanalog", "scaleToUse: "+ scaleToUse);

        if (scaleToUse < 100) {
            // scaled-down bitmap keeping the aspect ratio
            int newHeight = bmp.getHeight() * scaleToUse / 100;
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bmp,
                    bmp.getWidth() * newHeight / bmp.getHeight(),
                    newHeight,
                    false);
            views.setImageViewBitmap(R.id.imageView1, resizedBitmap);
        } else {
            views.setImageViewBitmap(R.id.imageView1, bmp);
        }

        // Built from the runtime class name, so it names whichever class is actually running this
        // method.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        // If the update throws, the scale drops by 1, or by 10 when the screen is narrower than
        // 769 px, e.g. 100 becomes 90. It is stored, so the next update sends a smaller bitmap.
        try {
            // A partial update merges the image into the views already shown, so the click intent
            // set in onUpdate stays in place.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
        } catch (Exception e) {
            e.printStackTrace();
            // update failed (bitmap too large): shrink the scale for the next update
            scaleToUse = scaleToUse - 1;
            if (widthPixels<769)
                scaleToUse = scaleToUse - 9;
            if (debug)
                Log.e("greyanalog", "scaleToUse: "+ scaleToUse);
            preferences.edit().putInt("scaleToUsegreyanalog", scaleToUse).apply();
        }
        if (startAlarm)
            startAlarm(context, false);
    }

    /**
     * The same request code and AUTO_UPDATE action let stopAlarm build a PendingIntent that
     * matches the one built by startAlarm.
     */
    private final int alarmRequestCode = 123; //number we can use to identify
    private final int updateIntervalMs = 10000; // every 10 sec
    public boolean started = false;

    /**
     * Uses the static appContext. That field is null until onReceive has run at least once in this
     * process.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Always builds the AUTO_UPDATE broadcast PendingIntent, but schedules an alarm only when
     * start is true.
     */
    public void startAlarm(Context context, Boolean start) {
        if (debug) {
            Log.e("greyanalog", "startalarm - start - shouldstart: " + start);
        }

        Intent intent = new Intent(context, GreyAnalogWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                alarmRequestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC time 200 ms after the epoch is already in the past, and AlarmManager fires past
        // alarms right away. The result is a single immediate AUTO_UPDATE broadcast.
        if (start)
            alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);
    }

    public void stopAlarm(Context context) {
        if (debug)
            Log.e("greyanalog", "stopalarm - start ");
        Intent intent = new Intent(context, GreyAnalogWidget.class);
        intent.setAction("AUTO_UPDATE");
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent. The cancel call then
        // removes alarms that use an equal intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Only logs how many ids were removed. Clean-up is left to AppWidgetProvider.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debug) {
            Log.e("greyanalog", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed. It draws once more, then cancels any pending alarm.
     */
    @Override
    public void onDisabled(Context context) {
        if (debug) {
            Log.e("greyanalog", "ondisabled - start ");
        }
        updateWidget(context, true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (tickTimer != null) tickTimer.cancel();
        tickTimer = null;
    }

    /**
     * Called when the first instance is placed. It draws once, then starts ForegroundService in
     * the way the API level allows.
     */
    @Override
    public void onEnabled(Context context) {
        if (debug) {
            Log.e("greyanalog", "onenabled - start");
        }
        updateWidget(context, false);
        // Above Android 11, the start happens only when ForegroundPolicy.canStartForegroundService
        // returns true. From Android 8 to 11 startForegroundService is always used, and older
        // versions use a plain startService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ForegroundPolicy.canStartForegroundService(context)) {
                // your app can start a foreground service now
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    /**
     * Same string as the action set in startAlarm and stopAlarm. AppWidgetProvider does not
     * dispatch it to any callback, so its only effect is this onReceive pass.
     */
    static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    static final String ACTION_AUTO_UPDATE_FOREGROUND_KILLED = "AUTO_UPDATE_FOREGROUND_KILLED";
    static final String ACTION_AUTO_UPDATE_SAFETY = "AUTO_UPDATE_SAFETY";

    /**
     * Set on every broadcast. isScreenOn and onRestored read it instead of their own context.
     */
    public static Context appContext;

    public static boolean videoActive = false;
    public static boolean videoEnabled = false;
    private static Time currentTime;
    private static Time tickTime;
    public static int lastMinute;
    public static int tickMinute;
    public static Integer tickInterval = 5000;
    public static long timerMillis = 5000;

    public DisplayMetrics displayMetrics;

    /**
     * Static, so one timer lasts across broadcasts even though each broadcast may use a new
     * provider instance. Null means no timer is running.
     */
    static CountDownTimer tickTimer = null;
    /**
     * Written by updateWidget before the hand angles are computed from them.
     */
    private float minuteFraction;
    private float hourFraction;
    /**
     * Loaded from preferences at the start of each updateWidget. It is lowered and written back
     * when an update throws.
     */
    private int scaleToUse;

    /**
     * Order matters here. widgetActive is computed before super.onReceive, so onUpdate sees the
     * current screen and instance state.
     */
    @Override
    public void onReceive(final Context context,final Intent intent) {
        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        lastMinute = currentTime.minute;

        final String action = intent.getAction();

        // Counts placed instances of this provider. The widget is active only when that count is
        // positive and the screen is interactive.
        int nid = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, GreyAnalogWidget.class)).length;
        if (nid > 0 && isScreenOn())
            widgetActive = true;
        else
            widgetActive = false;

        if (debug)
            Log.e("greyanalog", "onreceive - start" +
                    " - Intent: " + intent.getAction() + " " + widgetActive);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debug)
                Log.e("greyanalog", "onreceive - IF - APPWIDGET_UPDATE");
        }

        // Restarts the foreground service with the same API-level rules as onEnabled.
        if (intent.getAction().equals(ACTION_AUTO_UPDATE_FOREGROUND_KILLED)) {
            if (debug)
                Log.e("greyanalog", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    // your app can start a foreground service now
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // The first broadcast with no running timer creates one. Later broadcasts reuse it until
        // onDisabled or onFinish sets the field back to null.
        if (tickTimer == null) {

            if (debug)
                Log.e("greyanalog", "onreceive - countdowntimer - not null - starting");

            SharedPreferences preferences = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            boolean secSwitch = preferences.getBoolean("greyanalog_secswitch", false);

            // Long.MAX_VALUE makes the countdown effectively endless. Both branches give a 1000 ms
            // tick, so the interval does not depend on the second-hand switch.
            timerMillis = Long.MAX_VALUE;
            tickInterval = (secSwitch) ? 1000 : 1000;

            // CountDownTimer posts its ticks through a Handler on the creating thread's looper.
            // The context captured here is the one from the broadcast that started the timer.
            tickTimer = new CountDownTimer(timerMillis, tickInterval)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    int widgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GreyAnalogWidget.class));
                    // Skips drawing when no instance exists or the screen is off. This avoids
                    // rendering a bitmap nobody sees while still keeping the timer alive.
                    if (widgetIds.length > 0 && isScreenOn())
                        updateWidget(context, false);

                    lastMinute = tickMinute;
                }

                @Override
                public void onFinish()
                {
                    if (debug)
                        Log.e("greyanalog", "onrecive - timer - onFinish");
                    int widgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GreyAnalogWidget.class));
                    if (widgetIds.length > 0 && isScreenOn())
                        updateWidget(context, false);
                    // Clearing the field lets the next broadcast create a fresh timer.
                    tickTimer.cancel();
                    tickTimer = null;
                }
            }.start();
        }

        if (intent.getAction().equals(ACTION_AUTO_UPDATE_SAFETY)) {
        }

        // Lets AppWidgetProvider route the standard widget actions to onUpdate, onEnabled,
        // onDisabled, onDeleted and onRestored.
        super.onReceive(context, intent);

    }

    /**
     * After a backup restore, copies each "configured" flag to the new ids. It then deletes every
     * current id without a flag and redraws.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debug) {
            Log.e("greyanalog", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost widgetHost = new AppWidgetHost(context, 1);
        // apply() updates the in-memory preferences at once, so the check loop below already sees
        // flags copied under new ids.
        SharedPreferences preferences = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, GreyAnalogWidget.class));
        boolean widgetOK = false;
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (preferences.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                preferences.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        for(int i=0; i<ids.length; i++){
            int appWidgetID = (ids[i]);
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetID);
            if (preferences.getBoolean(String.format("appwidget%d_configured", appWidgetID), false)) {
                widgetOK = true;
            } else {
                // Removes the unconfigured instance through a host with id 1. It does not stop the
                // loop, so later ids are still checked.
                widgetHost.deleteAppWidgetId(appWidgetID);
            }
        }
        Log.println(Log.ASSERT, "onrestored", (widgetOK) ? "WidgetId OK" : "WidgetId NOT OK DELETED");
        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Does nothing unless onReceive marked the widget active. A broadcast that arrives while the
     * screen is off leaves the views unchanged.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        if (debug) {
            Log.e("greyanalog", "onupdate - start - widgetids: " + appWidgetIds.length);
        }

        if (widgetActive) {
            ComponentName thisWidget = new ComponentName(context, GreyAnalogWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.greyanalog_widget);

            // Tapping the clock opens SplashActivity. IntentHelper adds
            // GreyAnalogWidgetConfigureActivity as its target.
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra("widget",true);
            intent.putExtra("show_relaunch",false);
            IntentHelper.putTargetActivity(intent, GreyAnalogWidgetConfigureActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);

            // The full update replaces the views with ones that hold only the click intent. The
            // updateWidget call that follows then adds the bitmap through a partial update.
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

            updateWidget(context, false);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    // your app can start a foreground service now
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
            // The base call runs only on this active path.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

}
