/*
 * Draws a text clock into one bitmap (hour above minute, a horizontal bar, weekday and month lines
 * on the left, two user texts on the right) and pushes it to every instance of this provider. Each
 * broadcast first stores the context in appContext and recomputes widgetActive. It then starts,
 * once per process, a one-second CountDownTimer that redraws while an instance exists and the
 * screen is interactive, and finally lets the framework dispatch onUpdate, onEnabled, onDisabled
 * or onRestored. Settings come from the "ACW" preferences, including a scale percentage that
 * shrinks the bitmap after failed updates.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import util.IntentHelper;
import util.ForegroundPolicy;

/**
 * Implementation of App Widget functionality.
 */
public class TextLineWidget extends AppWidgetProvider {

    public static int counter = 0;
    /**
     * The single timer held in static state; onReceive creates it only while null, and onDisabled
     * and onFinish cancel it and set it back to null so a later broadcast can create a new one.
     */
    static CountDownTimer timer = null;
    /**
     * Only a starting value: onReceive overwrites it with Long.MAX_VALUE just before building the
     * timer, as it does tickInterval with 1000.
     */
    public static long countdownMillis = 5000;
    public static Integer tickInterval = 5000;
    public static Integer updateCount = 0;
    /**
     * Gates the Log.e traces in the callbacks; some Log.e calls in updateWidget run regardless.
     */
    public static boolean debug = true;  //DEBUG//
    public static boolean updating = false;
    private static Time currentTime;
    private static Time tickTime;
    public static int lastMinute;
    public static int currentMinute;
    /**
     * Refreshed at the start of every onReceive, before super.onReceive dispatches, so onUpdate
     * sees the state of the same broadcast.
     */
    public static boolean widgetActive = false; //True when a widget exists and the screen is interactive

    /**
     * Divides by the system density and truncates, e.g. 1440 at density 2.625 gives 548.
     */
    public static int toDp(final int pixel) {
        return (int) (pixel / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Instance state of whichever provider object runs updateWidget, including the one captured by
     * the timer; scale is reloaded from preferences on every call.
     */
    private Time time;
    private float minuteFraction, hourFraction, seconds;
    private int scale;
    public boolean initialized = false;

    /**
     * Draws the whole clock into one bitmap laid out in a fixed 1440 by 565 pixel space and pushes
     * it to every instance of this provider. When withAlarm is true it then calls startAlarm with
     * false.
     */
    public void updateWidget(Context context, Boolean withAlarm) {
        // Reads the scale a failed update may have lowered, so each call draws at the latest
        // stored size.
        SharedPreferences settings = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        scale = settings.getInt("scaleToUsetextline", 100);  // Scale percentage, lowered when an update fails
        updating = true;

        //fetch some settings
        boolean time24h = settings.getBoolean("textline_24h", true);
        settings.getBoolean("textline_secswitch", false);
        boolean perspectiveon = settings.getBoolean("textline_perspective", false);
        int timeColor = settings.getInt("textline_color1", Color.WHITE);
        int textcolor = settings.getInt("textline_color2", Color.WHITE);
        int barColor = settings.getInt("textline_color3", Color.WHITE);
        String perstext1 = settings.getString("textline_perstext1", "");
        String perstext2 = settings.getString("textline_perstext2", "");

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.textline_widget);

        // Hour, minute and second for the fractions come from Time, while the hour text is
        // formatted from the Date below so the 12h setting can apply.
        time = new Time();
        time.setToNow();

        float hours = time.hour;
        float minutes = time.minute;
        float currentSeconds = time.second;

        //display date
        Date date = new Date();

        //Get the proper hour depending on the user's 24h setting
        SimpleDateFormat hourFr;
        // "H" yields 0 to 23 and "h" yields 1 to 12, so midnight shows as 12 in 12-hour mode.
        if (time24h) {
            hourFr = new SimpleDateFormat("H");
        } else {
            hourFr = new SimpleDateFormat("h");
        }

        int hourValue = Integer.parseInt(hourFr.format(date));
        String displayHour;

        // Pads single digits to two places, e.g. hour 9 becomes "09" and minute 5 becomes "05".
        if (hourValue >= 10) {
            displayHour = Integer.toString(hourValue);
        } else {
            displayHour = String.format("0%s", Integer.toString(hourValue));
        }

        String displayMinute;
        if (minutes >= 10) {
            displayMinute = Integer.toString((int) minutes);
        } else {
            displayMinute = String.format("0%s", Integer.toString((int) minutes));
        }

        // At 14:30:30, minuteFraction is 30 + 30/60 = 30.5 and hourFraction is 14 + 30.5/60, about
        // 14.508.
        minuteFraction = minutes + currentSeconds / 60;
        hourFraction = hours + (minuteFraction / 60);
        seconds = currentSeconds;

        Resources r = context.getResources();
        // Round-tripping through dp can lose a pixel: at density 2.625, 1440 becomes 548 dp and
        // then 548 * 2.625 + 0.5 = 1439 px, and 565 becomes 215 dp and then 564 px.
        int dpWidth = TextLineWidget.toDp(1440);
        int dpHeight = TextLineWidget.toDp(565);
        //Get height and width in pixels from dp value
        int pxWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, r.getDisplayMetrics()) + 0.5f);
        int pxHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, r.getDisplayMetrics()) + 0.5f);
        // Used as the pivot when the canvas has to be scaled down.
        int centerX = pxWidth / 2;
        int centerY = pxHeight / 2;

        Bitmap bitmap;
        Canvas canvas;

        // Every 769 threshold below compares against this width in pixels.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (!perspectiveon) {
            bitmap = Bitmap.createBitmap(pxWidth, pxHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } else {
            bitmap = Bitmap.createBitmap(pxWidth, pxHeight * 2, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            // Maps the source corners (0,0), (0,561), (1440,0), (1440,561) to (0,0), (0,1122),
            // (1440,200), (1440,922): the left edge doubles to 1122 tall and the right edge spans
            // only 722, both centred on y = 561, so the drawing narrows toward the right.
            matrix.setPolyToPoly(new float[]{0, 0, 0, 561, 1440, 0, 1440, 561},
                    0, new float[]{0, 0, 0, 1122, 1440, 200, 1440, 922}, 0, 4);
            canvas.setMatrix(matrix);
        }

        //check if we need to scale down (some weird configs)
        float scaleFactor = 1f;
        boolean restoreAtEnd = false;

        // Applies only without perspective; with the 1439 by 564 example the factor is
        // min(1439/1440, 564/565), about 0.998, so the whole 1440 by 565 layout still fits.
        if (!perspectiveon && (pxWidth < 1440 || pxHeight < 565)) {
            //check for both dimensions and scale depending on the smallest dimension's ratio
            scaleFactor = Math.min((float) pxWidth / 1440, (float) pxHeight / 565);
            canvas.save();
            canvas.scale(scaleFactor, scaleFactor, centerX, centerY); // set the scaling to be made
            restoreAtEnd = true;
        }

        canvas.save();

        Paint paintBar;
        paintBar = new Paint();
        paintBar.setColor(barColor);
        paintBar.setStrokeWidth(0);
        // With perspective the bitmap is twice as tall
        if (perspectiveon && screenWidth < 769) {
            canvas.drawRect(10, pxHeight - 4, pxWidth * 2 - 10, pxHeight + 4, paintBar);
        } else {
            // In both remaining cases pxShrinkY ends equal to pxHeight, so the bar is 8 px tall
            // and centred, e.g. y 278 to 286 for a 564 px height, with 10 px side margins.
            int pxShrinkY = perspectiveon ? pxHeight * 2 : pxHeight;
            if (perspectiveon && screenWidth >= 769) {
                pxShrinkY /= 2;
            }
            canvas.drawRect(10, pxShrinkY / 2 - 4, pxWidth - 10, pxShrinkY / 2 + 4, paintBar);
        }
        canvas.save();
        canvas.restore();

        Typeface clockFont = ResourcesCompat.getFont(context, R.font.saira_extralight);
        Typeface dateFont = ResourcesCompat.getFont(context, R.font.saira_medium);

        //paint the time
        Paint paintTime = new TextPaint();
        paintTime.setAntiAlias(true);
        // Size 300 in bitmap pixels; baselines 213 and 555 stack the hour above the bar and the
        // minute below it.
        paintTime.setTextSize(300);
        paintTime.setColor(timeColor);

        paintTime.setTypeface(clockFont);

        // text width
        int textWidth = (int) (paintTime.measureText(displayHour));
        // Centres on canvas.getWidth(), the bitmap width, which the perspective matrix and the
        // scale do not change.
        canvas.drawText(displayHour, canvas.getWidth() / 2 - textWidth / 2, 213, paintTime);  // draw text to the Canvas center

        textWidth = (int) (paintTime.measureText(displayMinute));
        canvas.drawText(displayMinute, canvas.getWidth() / 2 - textWidth / 2, 555, paintTime);  // draw text to the Canvas center

        //paint the date lines
        Paint paintDate = new TextPaint();
        paintDate.setAntiAlias(true);
        paintDate.setTextSize(45);
        paintDate.setColor(textcolor);
        paintDate.setTypeface(dateFont);

        // Uses the default locale: weekday name with day number, then month name with the full
        // year, since only a two-letter year pattern is truncated.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d");
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyy");

        // Upper-cased, and any '.' characters are removed from the formatted text.
        String today = dayFormat.format(date).toUpperCase();
        today = today.replace(".", "");
        // Left column at x = 90, on the hour row (212) and on the minute side of the bar (378).
        canvas.drawText(today, 90, 212, paintDate);

        String thisMonth = monthFormat.format(date).toUpperCase();
        thisMonth = thisMonth.replace(".", "");
        canvas.drawText(thisMonth, 90, 378, paintDate);

        //insert the perstext
        textWidth = (int) (paintDate.measureText(perstext1));
        canvas.drawText(perstext1, canvas.getWidth() - textWidth - 90, 212, paintDate);

        textWidth = (int) (paintDate.measureText(perstext2));
        canvas.drawText(perstext2, canvas.getWidth() - textWidth - 90, 378, paintDate);

        Log.e("textline", "widt5 canvas getwidth x avail: " + textWidth + " " + canvas.getWidth() + " " + centerX + " " + pxWidth);

        canvas.save();
        canvas.restore();
        updating = true;

        if (restoreAtEnd) {
            //if we had to use scaling, restore canvas here
            canvas.restore();
        }

        if (debug) {
            Log.e("textline", "scaleToUse: " + scale);
        }
        // Keeps the aspect ratio: a 1439 by 564 bitmap at 90 becomes 564 * 90 / 100 = 507 high and
        // 507 * 1439 / 564 = 1293 wide.
        if (scale < 100) {
            int scaledSizeHeight = bitmap.getHeight() * scale / 100;
            int scaledSizeWidth = scaledSizeHeight * bitmap.getWidth() / bitmap.getHeight();
            views.setImageViewBitmap(R.id.imageView11, Bitmap.createScaledBitmap(bitmap, scaledSizeWidth, scaledSizeHeight, false));  //Scale the image to slightly smaller
        } else {
            views.setImageViewBitmap(R.id.imageView11, bitmap);
        }

        // Built from the runtime class, so the update goes to all instances of this provider.
        ComponentName widgetTX = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        try {
            // A partial update leaves the click handler set by onUpdate in place.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetTX), views);
        } catch (Exception e) {
            e.printStackTrace();
            scale = scale - 1; //Reduce scale by percentage
            if (screenWidth < 769) {
                scale = scale - 9; //Reduce scale by percentage
            }
            if (debug) {
                Log.e("textline", "scaleToUse: " + scale);
            }
            settings.edit().putInt("scaleToUsetextline", scale).apply();
        }
        // Only onDisabled passes true, and startAlarm is then called with shouldStart false.
        if (withAlarm) {
            startAlarm(context, false);
        }
    }

    /**
     * Set at the top of every onReceive; isScreenInteractive and onRestored read it, so they work
     * only once a broadcast has stored it, as holds for super.onReceive callbacks and timer ticks.
     */
    static Context appContext;

    /**
     * isInteractive reports whether the device is ready to interact with the user, typically
     * screen on.
     */
    public boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * The request code and AUTO_UPDATE action must match stopAlarm so both refer to the same
     * PendingIntent; with shouldStart false nothing is scheduled.
     */
    public void startAlarm(Context context, Boolean shouldStart) {
        if (debug) {
            Log.e("textline", "startalarm - start - shouldstart: " + shouldStart);
        }
        int requestCode = 123;
        Intent intent = new Intent(context, TextLineWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (shouldStart) {
            // A trigger time of 200 ms after the epoch is already past, so AlarmManager delivers
            // the broadcast right away; RTC does not wake a sleeping device.
            alarmManager.setExact(AlarmManager.RTC, 200, pending);
        }
    }

    /**
     * Must stay equal to the 123 used in startAlarm, since PendingIntents are matched by request
     * code together with the intent.
     */
    final private int requestCode = 123;
    final private int safetyIntervalMillis = 10000;

    public void stopAlarm(Context context) {
        if (debug) {
            Log.e("textline", "stopalarm - start ");
        }
        Intent intent = new Intent(context, TextLineWidget.class);
        intent.setAction("AUTO_UPDATE");
        // FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent before a new one is made,
        // and AlarmManager.cancel removes alarms whose intent matches it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Only logs the count of removed instances; their shared state and preferences are left as
     * they are.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        if (debug) {
            Log.e("textline", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance goes: one final draw, then the alarm and the timer are stopped.
     */
    @Override
    public void onDisabled(Context context) {
        if (debug) {
            Log.e("textline", "ondisabled - start ");
        }
        updateWidget(context, true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (timer != null) timer.cancel();
        timer = null;
    }

    /**
     * Runs when the first instance is added: resets updateCount, draws once, then starts
     * ForegroundService.
     */
    @Override
    public void onEnabled(Context context) {
        if (debug) {
            Log.e("textline", "onenabled - start");
        }
        updateCount = 0;
        updateWidget(context, false);

        // Above API 30 the start is gated by ForegroundPolicy; API 26 to 30 need
        // startForegroundService, and older versions only have startService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            //From API 31 on, only start when the check allows it
            if (ForegroundPolicy.canStartForegroundService(context)) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    /**
     * Updates shared state, handles the restart action, ensures the timer runs, and only then
     * calls super.onReceive, so the callbacks it dispatches already see appContext and
     * widgetActive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;

        // lastMinute is reset to the current minute on every broadcast.
        currentTime = new Time();
        currentTime.setToNow();
        lastMinute = currentTime.minute;


        String action = intent.getAction();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        ComponentName cn = new ComponentName(context, TextLineWidget.class);
        int[] ids = mgr.getAppWidgetIds(cn);

        // Both an existing instance and an interactive screen are required; either missing clears
        // the flag, and onUpdate then does nothing.
        if (ids.length > 0 && isScreenInteractive()) {
            //We know the widget is active and the screen is on
            widgetActive = true;
        } else {
            widgetActive = false;
        }
        String debugstring = intent.getAction() + " " + widgetActive;

        if (debug) {
            Log.e("textline", "onreceive - start - Intent: " + debugstring);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debug) {
                Log.e("textline", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        // Restarts ForegroundService with the same API-level rules as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debug) {
                Log.e("textline", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                //From API 31 on, only start when the check allows it
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // A null check keeps at most one timer per process; it survives past this broadcast
        // because the static field holds it.
        if (timer == null) {
            if (debug) {
                Log.e("textline", "onreceive - countdowntimer - not null - starting");
            }
            SharedPreferences settings = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            settings.getBoolean("textline_secswitch", false);

            // With Long.MAX_VALUE milliseconds onFinish is practically never reached, so ticks
            // continue every 1000 ms until cancel.
            countdownMillis = Long.MAX_VALUE;
            tickInterval = 1000;
            // CountDownTimer posts its callbacks to the looper of the creating thread, here the
            // one running onReceive; the anonymous class keeps this broadcast's context and
            // provider object.
            timer = new CountDownTimer(countdownMillis, tickInterval) {
                @Override
                public void onTick(long l) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    // Read at the start of the tick and copied to lastMinute after the redraw, so
                    // during a tick lastMinute still holds the previous value.
                    currentMinute = tickTime.minute;

                    ComponentName cn = new ComponentName(context, TextLineWidget.class);
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    int[] ids = mgr.getAppWidgetIds(cn);
                    // Skips the redraw when no instance exists or the screen is off, but the timer
                    // keeps ticking.
                    if (ids.length > 0 && isScreenInteractive()) {
                        updateWidget(context, false);
                    }

                    lastMinute = currentMinute;

                }

                // Draws once more under the same conditions and clears the field so the next
                // broadcast builds a fresh timer.
                @Override
                public void onFinish() {
                    if (debug) {
                        Log.e("textline", "onrecive - timer - onFinish");
                    }

                    ComponentName cn = new ComponentName(context, TextLineWidget.class);
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    int[] ids = mgr.getAppWidgetIds(cn);

                    if (ids.length > 0 && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    timer.cancel();
                    timer = null;
                }

            }.start();//use .cancel to stop timer
        }

        intent.getAction().equals("AUTO_UPDATE_SAFETY");

        // AppWidgetProvider's dispatch calls onUpdate, onEnabled, onDisabled, onDeleted or
        // onRestored according to the action.
        super.onReceive(context, intent);

    }

    /**
     * Moves configured flags to the new ids, deletes instances with no flag, then redraws the
     * rest.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {

        if (debug) {
            Log.e("textline", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }
        //delete widget if it wasn't configured !!
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Host id 1 is used here only to delete widget ids.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences prefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        boolean appWidgetConfigurationChecked = false;
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (prefs.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                prefs.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Every current id without a configured flag is deleted; the flag becomes true as soon as
        // one configured instance is found.
        for (
                int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, TextLineWidget.class))) {
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + widgetId);

            // Determine if widget was configured
            if (prefs.getBoolean(String.format("appwidget%d_configured", widgetId), false)) {
                appWidgetConfigurationChecked = true;
            } else {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }

        Log.println(Log.ASSERT, "onrestored", appWidgetConfigurationChecked ? "WidgetId OK" : "WidgetId NOT OK DELETED");

        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Acts only when this broadcast found an instance and an interactive screen: sets the click
     * target, draws, and starts ForegroundService.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (debug) {
            Log.e("textline", "onupdate - start - widgetids: " + appWidgetIds.length);
        }

        if (widgetActive) {
            ComponentName componentName = new ComponentName(context, TextLineWidget.class);
            RemoteViews remoteViews;
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.textline_widget);
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra("widget", true);
            intent.putExtra("show_relaunch", false);
            // The tap opens SplashActivity with these extras, and IntentHelper records
            // TextLineWidgetConfigureActivity as the target to open.
            IntentHelper.putTargetActivity(intent, TextLineWidgetConfigureActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.imageView11, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            // updateAppWidget replaces the whole view tree, so the bitmap is pushed afterwards by
            // the partial update in updateWidget; the reverse order would drop it.
            appWidgetManager.updateAppWidget(componentName, remoteViews);

            updateWidget(context, false);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                //From API 31 on, only start when the check allows it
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
