/*
 * Draws a text clock into a bitmap and pushes it to every TextClockWidget instance. onReceive
 * stores the context and whether instances exist while the screen is on, and starts one
 * per-process CountDownTimer that calls updateWidget each second. updateWidget reads the settings,
 * renders the background, time, seconds, date and personal text on a canvas laid out as 1440x430,
 * and sends the bitmap with a partial update. When that update throws, the saved scale is lowered
 * so later renders shrink. onUpdate binds the tap to the splash screen before drawing, and
 * onRestored removes restored instances that were never configured.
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

import util.ForegroundPolicy;
import util.IntentHelper;

/**
 * Text clock drawn like StandardTextWidget from the textclock_ keys that
 * TextClockWidgetConfigureActivity saves: colour 1 time, 2 date, 3 personal text, 4 seconds,
 * 5 background; the time is drawn at textclock_font_size and the rest in proportion to it.
 */
public class TextClockWidget extends AppWidgetProvider {

    /**
     * Shared by startAlarm and stopAlarm, so both build the same PendingIntent and cancel finds
     * the alarm that was set.
     */
    private final int requestCode = 123;
    /**
     * Set in each onReceive; isScreenInteractive and onRestored read it, so they need a broadcast
     * to have arrived first.
     */
    public static Context appContext;
    /**
     * Static, so all broadcasts in the process share one ticking timer.
     */
    static CountDownTimer timer = null;
    public static boolean debugLog = true;
    /**
     * Computed in onReceive just before super.onReceive, so onUpdate sees the value for the
     * current broadcast.
     */
    public static boolean hasActiveWidgets = false;

    /** Capitalizes each word of the date, for locales that write day and month in lower case. */
    private String capitalizeWords(String s) {
        StringBuilder sb = new StringBuilder();
        // Runs of spaces count as one separator. For example, "mar, 05 abril" becomes "Mar, 05
        // Abril"; a blank string gives "".
        for (String word : s.trim().split(" +")) {
            if (word.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Renders the whole clock and applies it to all instances. When alarmYesNo is true it ends
     * with startAlarm(context, false).
     */
    public void updateWidget(Context context, Boolean alarmYesNo) {
        SharedPreferences preferences = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        // Lowered and saved when an update fails below, as in StandardTextWidget.
        int scaleToUse = preferences.getInt("scaleToUsetextclock", 100);
        // Defaults as on the configure screen.
        boolean showSeconds = preferences.getBoolean("textclock_secswitch", true);
        boolean perspective = preferences.getBoolean("textclock_perspective", false);
        boolean smallSeconds = preferences.getBoolean("textclock_smallsec", true);
        boolean smallDate = preferences.getBoolean("textclock_smalldate", false);
        boolean use24h = preferences.getBoolean("textclock_24h", true);
        int color1 = preferences.getInt("textclock_color1", Color.WHITE);
        int color2 = preferences.getInt("textclock_color2", 0xFF808080);
        int color3 = preferences.getInt("textclock_color3", 0xFF808080);
        int color4 = preferences.getInt("textclock_color4", Color.YELLOW);
        int color5 = preferences.getInt("textclock_color5", 0xFF222222);
        String customText = preferences.getString("textclock_perstext1", "");
        int fontSelect = preferences.getInt("textclock_font", 1);
        float fontSize = preferences.getFloat("textclock_font_size", 150.0f);

        // The hard-coded package name must match the app's own for the layout to be found.
        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.textclock_widget);

        Time time = new Time();
        time.setToNow();
        String stringMinute = String.format("%02d", time.minute);
        String stringSecond = String.format("%02d", time.second);

        // The same 1440x430 space and the same dp round trip as StandardTextWidget.
        Resources r = context.getResources();
        int imageWidth = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, StandardTextWidget.pixelsToDp(1440), r.getDisplayMetrics()) + 0.5f);
        int imageHeight = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, StandardTextWidget.pixelsToDp(430), r.getDisplayMetrics()) + 0.5f);
        // Used only when an update fails, to choose how much to shrink.
        int screenWidth = r.getDisplayMetrics().widthPixels;
        // The tilted drawing needs twice the height to hold the stretched left edge.
        if (perspective) {
            imageHeight *= 2;
        }
        Bitmap canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(canvasBitmap);

        if (perspective) {
            // The tilt of StandardTextWidget: the right edge is squeezed to 200..922.
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(new float[]{0, 0, 0, 561, 1440, 0, 1440, 561}, 0,
                    new float[]{0, 0, 0, 1122, 1440, 200, 1440, 922}, 0, 4);
            c.setMatrix(matrix);
        } else if (imageWidth < 1440 || imageHeight < 430) {
            // The smaller ratio shrinks both axes alike. For example, a 1080x430 bitmap gives
            // min(0.75, 1.0) = 0.75.
            float scaler = Math.min((float) imageWidth / 1440, (float) imageHeight / 430);
            c.scale(scaler, scaler, imageWidth / 2, imageHeight / 2);
        }

        Paint background = new Paint();
        background.setAntiAlias(true);
        background.setColor(color5);
        // Drawn first and in canvas units, so the text below lies over it and it follows the same
        // scale or tilt.
        c.drawRoundRect(0, 0, 1440, 430, 40, 40, background);

        // Fonts 1 to 10 as in StandardTextWidget; unknown values keep font 1.
        Typeface timeDatFont = ResourcesCompat.getFont(context, R.font.saira_extralight);
        switch (fontSelect) {
            case 2:
                timeDatFont = ResourcesCompat.getFont(context, R.font.indieflower_regular);
                break;
            case 3:
                timeDatFont = ResourcesCompat.getFont(context, R.font.ralewaydots_regular);
                break;
            case 4:
                timeDatFont = ResourcesCompat.getFont(context, R.font.londrinashadow_regular);
                break;
            case 5:
                timeDatFont = ResourcesCompat.getFont(context, R.font.jura_regular);
                break;
            case 6:
                timeDatFont = ResourcesCompat.getFont(context, R.font.anton_regular);
                break;
            case 7:
                timeDatFont = ResourcesCompat.getFont(context, R.font.martianbthai_thin);
                break;
            case 8:
                timeDatFont = ResourcesCompat.getFont(context, R.font.sacramento_regular);
                break;
            case 9:
                timeDatFont = ResourcesCompat.getFont(context, R.font.vt323_regular);
                break;
            case 10:
                timeDatFont = ResourcesCompat.getFont(context, R.font.zillaslabhighlight_regular);
                break;
            default:
                break;
        }

        final Date dt = new Date();
        // Two-digit hours in both 12h and 24h form, for example "07".
        String stringHour = new SimpleDateFormat(use24h ? "HH" : "hh").format(dt);
        String displayTime = stringHour + ':' + stringMinute;

        Paint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(timeDatFont);

        int stopLeft = 60;
        // With the default size 150, the time baseline is 30 + 120 = 150, the date baseline is 240
        // at size 67.5, and the personal text sits at 315 at size 52.5.
        float timeBaseline = 30 + fontSize * 0.8f;
        paint.setTextSize(fontSize);
        paint.setColor(color1);
        c.drawText(displayTime, stopLeft, timeBaseline, paint);

        // Seconds follow the time in colour 4, smaller when small seconds is on.
        if (showSeconds) {
            // Measured before any size change, so the seconds start right where the full-size time
            // ends.
            float secondsLeft = stopLeft + paint.measureText(displayTime);
            if (smallSeconds) {
                paint.setTextSize(fontSize * 0.6f);
            }
            paint.setColor(color4);
            c.drawText(':' + stringSecond, secondsLeft, timeBaseline, paint);
        }

        // The small-date setting picks the short month name over the full one.
        String dateString = new SimpleDateFormat(smallDate ? "E, MMM dd" : "E, MMMM dd").format(dt);
        // Dots are removed before capitalizing, so abbreviations such as "mar." lose their period.
        dateString = capitalizeWords(dateString.replace(".", ""));
        float dateBaseline = timeBaseline + fontSize * 0.6f;
        paint.setTextSize(fontSize * 0.45f);
        paint.setColor(color2);
        c.drawText(dateString, stopLeft, dateBaseline, paint);

        // An empty personal text draws nothing.
        paint.setTextSize(fontSize * 0.35f);
        paint.setColor(color3);
        c.drawText(customText, stopLeft, dateBaseline + fontSize * 0.5f, paint);

        if (debugLog) {
            Log.e("textclock", "scaleToUse: " + scaleToUse);
        }
        if (scaleToUse < 100) {
            // For example, scaleToUse 90 on a 1440x430 bitmap gives height 387 and width 387 *
            // 1440 / 430 = 1296, which keeps the aspect ratio.
            int newCollapsedHeight = (canvasBitmap.getHeight() * scaleToUse) / 100;
            int newCollapsedWidth = (newCollapsedHeight * canvasBitmap.getWidth()) / canvasBitmap.getHeight();
            views.setImageViewBitmap(R.id.imageView22, Bitmap.createScaledBitmap(canvasBitmap, newCollapsedWidth, newCollapsedHeight, false));
        } else {
            views.setImageViewBitmap(R.id.imageView22, canvasBitmap);
        }

        // Built from the runtime class, so it names this provider and reaches all its instances.
        ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context.getApplicationContext());
        // A bitmap over the RemoteViews limit fails: the next render is 1 percent smaller, or 10
        // percent on a screen under 769 px wide.
        try {
            // A partial update merges the bitmap into the existing views, so the click intent set
            // in onUpdate is kept.
            appwidgetmanager.partiallyUpdateAppWidget(appwidgetmanager.getAppWidgetIds(cn), views);
        } catch (Exception e) {
            e.printStackTrace();
            // For example, 100 becomes 99, or 90 on a narrow screen. Each further failure lowers
            // the value again, and it is saved for the next render.
            scaleToUse--;
            if (screenWidth < 769) {
                scaleToUse = scaleToUse - 9;
            }
            if (debugLog) {
                Log.e("textclock", "scaleToUse: " + scaleToUse);
            }
            preferences.edit().putInt("scaleToUsetextclock", scaleToUse).apply();
        }

        if (alarmYesNo) {
            startAlarm(context, false);
        }
    }

    public boolean isScreenInteractive() {
        // appContext must already be set by onReceive.
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Builds the AUTO_UPDATE broadcast PendingIntent each time, but sets an alarm only when
     * shouldStart is true.
     */
    public void startAlarm(Context context, Boolean shouldStart) {
        if (debugLog) {
            Log.e("textclock", "startalarm - start - shouldstart: " + shouldStart);
        }
        Intent alarmIntent = new Intent(context, TextClockWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (shouldStart) {
            // An RTC trigger time of 200 ms after the epoch is already past, so AlarmManager
            // delivers the broadcast at once.
            alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);
        }
    }

    public void stopAlarm(Context context) {
        if (debugLog) {
            Log.e("textclock", "stopalarm - start ");
        }
        Intent alarmIntent = new Intent(context, TextClockWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        // PendingIntent matching ignores flags, so this intent with the same action and request
        // code cancels the alarm that startAlarm set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /** Starts ForegroundService as StandardTextWidget does. */
    private void startService(Context context) {
        // From Android 12, starting a foreground service in the background is restricted, so
        // ForegroundPolicy.canStartForegroundService decides whether to try.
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
    public void onDisabled(Context context) {
        if (debugLog) {
            Log.e("textclock", "ondisabled - start ");
        }
        updateWidget(context, true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (timer != null) timer.cancel();
        timer = null;
    }

    @Override
    public void onEnabled(Context context) {
        if (debugLog) {
            Log.e("textclock", "onenabled - start");
        }
        updateWidget(context, false);
        startService(context);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Set first: isScreenInteractive() and onRestored() read it.
        appContext = context;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Counts the instances that exist right now, for the hasActiveWidgets check below.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TextClockWidget.class));
        // Read by onUpdate(), which super.onReceive() calls.
        hasActiveWidgets = appWidgetIds.length > 0 && isScreenInteractive();

        if (debugLog) {
            Log.e("textclock", "onreceive - start - Intent: " + intent.getAction() + " " + hasActiveWidgets);
        }

        // This action only restarts ForegroundService; it then goes through the same timer and
        // dispatch steps as any other broadcast.
        if ("AUTO_UPDATE_FOREGROUND_KILLED".equals(intent.getAction())) {
            startService(context);
        }

        // One timer per process redraws every second while widgets exist and the screen is on.
        if (timer == null) {
            // A duration of Long.MAX_VALUE with a 1000 ms interval makes the timer tick each
            // second with no practical end.
            timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onFinish() {
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TextClockWidget.class)).length > 0
                            && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    // Clearing the field lets the next broadcast create a new timer.
                    timer.cancel();
                    timer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TextClockWidget.class)).length > 0
                            && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                }
            };
            timer.start();
        }

        // Dispatches to onUpdate, onEnabled, onDisabled or onRestored after appContext and
        // hasActiveWidgets are set.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Restored widgets that were never configured are deleted.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        SharedPreferences sharedPref = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (sharedPref.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                sharedPref.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Checks each instance that exists now against its flag under the new id, so the loop
        // above must run first.
        for (int widgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TextClockWidget.class))) {
            if (!sharedPref.getBoolean(String.format("appwidget%d_configured", widgetId), false)) {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
        // Redraws whatever instances survive the cleanup.
        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debugLog) {
            Log.e("textclock", "onupdate - start - widgetids: " + appWidgetIds.length);
        }
        // Without instances, or with the screen off, nothing is bound or drawn.
        if (!hasActiveWidgets) {
            return;
        }
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.textclock_widget);
        // A tap opens the splash screen, which goes on to the configure screen.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("widget", true);
        intent.putExtra("show_relaunch", false);
        IntentHelper.putTargetActivity(intent, TextClockWidgetConfigureActivity.class);
        updateViews.setOnClickPendingIntent(R.id.imageView22,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // A full update on every instance installs the tap binding. It replaces the previous
        // views, so the bitmap must be added afterwards.
        appWidgetManager.updateAppWidget(new ComponentName(context, TextClockWidget.class), updateViews);
        // Adds the clock bitmap through a partial update, which keeps the click binding just
        // installed.
        updateWidget(context, false);
        startService(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
