/*
 * Draws a meter-style clock face into a bitmap and pushes it to every placed instance of this
 * widget. updateWidget reads its settings from the "ACW" shared preferences. It draws a
 * background, a personal text line, the month and year, the current and next hour numbers, and
 * strips whose horizontal offsets track the minute, day of month and optionally second. It can
 * apply a perspective warp and shrinks the result by a stored percentage. onReceive runs for every
 * broadcast: it refreshes static state, starts one static CountDownTimer that redraws every second
 * while an instance is placed and the screen is interactive, then hands dispatch to the base
 * class. onUpdate sets the tap action and starts ForegroundService when the platform rules allow
 * it.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import java.util.concurrent.TimeUnit;

import util.ForegroundPolicy;
import util.IntentHelper;

/**
 * A new provider object serves each broadcast, so state that the running timer and later
 * broadcasts must see lives in static fields; instance fields such as time and scale are
 * recomputed on every updateWidget call.
 */
public class MeterWidget extends AppWidgetProvider {

    /**
     * Minute of the last broadcast; each timer tick overwrites it with tickMinute.
     */
    public static int receiveMinute;
    public static int tickMinute;
    /**
     * Assigned at the top of onReceive; isScreenInteractive and onRestored read it, and onRestored
     * is dispatched from super.onReceive after that assignment.
     */
    public static Context appContext;

    /**
     * startAlarm and stopAlarm must build PendingIntents with this same request code, action and
     * target class, or AlarmManager.cancel will not match the scheduled alarm.
     */
    private final int alarmRequestCode = 123;
    private final int updateInterval = 10 * 1000;

    private Time time;

    private float hourFloat;
    private float minuteFloat;
    private float secondFloat;

    /**
     * Percentage of the full bitmap height kept in the pushed image; 100, the preference default,
     * means no downscale.
     */
    private int scale;

    public static String hourWord;

    /**
     * Tick period in milliseconds for countDownTimer; onReceive sets it to 1000 just before
     * creating the timer.
     */
    public static Integer tickInterval = 5 * 1000;

    public static Integer startCount = 0;

    public static boolean busy = false;

    public static int lockedCount = 0;

    public static boolean videoActive;
    public static boolean videoEnabled;

    private static Time currentTime;
    private static Time tickTime;

    /**
     * One timer per process: null means none is running, which lets onReceive start exactly one;
     * onDisabled and onFinish reset it to null.
     */
    static CountDownTimer countDownTimer = null;

    /**
     * onReceive replaces this with Long.MAX_VALUE, so in practice the countdown never reaches
     * onFinish.
     */
    public static long timerMillis = 5 * 1000;
    public boolean initialized = false;

    public static boolean debugLog = true;

    /**
     * True only when at least one instance is placed and the screen was interactive at the last
     * onReceive; onUpdate does nothing at all while it is false.
     */
    public static boolean widgetActive = false;
    /**
     * Divides by the system density and truncates toward zero, e.g. 1441 px at density 3.0 gives
     * 480 dp rather than 480.33.
     */
    public static int toDp(int px)
    {
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the whole face from scratch on every call. If AlarmStart is true, it afterwards
     * calls startAlarm with start=false, which only builds the PendingIntent.
     */
    public void updateWidget(Context context, Boolean AlarmStart) {
        SharedPreferences sharedPref = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        busy = true;
        videoActive = false;
        videoEnabled = sharedPref.getBoolean("meter_video", false);
        if(!busy) {
            if (videoEnabled) {
                long videoTime = sharedPref.getLong("meter_video_time", 0);
                long difference = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - videoTime;
                if (difference < 86400) {
                    videoActive = true;
                } else {
                    videoActive = false;
                    sharedPref.edit().putBoolean("meter_video", false).apply();
                    sharedPref.edit().putLong("meter_video_time", 0).apply();
                }
            }
        }

        // A missing value falls back to 100, so a fresh install draws at full size until an update
        // is rejected.
        scale = sharedPref.getInt("scaleToUsemeter", 100);
        boolean chkSec = sharedPref.getBoolean("meter_secswitch", false);
        boolean chkPer = sharedPref.getBoolean("meter_perspective", false);
        boolean chk24h = sharedPref.getBoolean("meter_24h", false);
        String txtPer = sharedPref.getString("meter_perstext1", "");

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.meter_widget);

        time = new Time();
        time.setToNow();

        int startHour = time.hour;
        int startMin = time.minute;
        int startSec = time.second;

        int day = time.monthDay;

        String hour = new String();
        String minutes = new String();

        if (startHour >= 10) {
            hour = Integer.toString(startHour);
        } else {
            hour = String.format("0%s", Integer.toString(startHour));
        }

        if (startMin >= 10) {
            minutes = Integer.toString(startMin);
        } else {
            minutes = String.format("0%s", Integer.toString(startMin));
        }
        // Fractional minute, e.g. 14:30:45 gives 30.75; this value drives the minute strip offset
        // further down.
        minuteFloat = startMin + (startSec / 60f);
        hourFloat = startHour + (minuteFloat / 60f);
        secondFloat = startSec;

        Resources res = context.getResources();

        // The background's intrinsic size decides the canvas size and the centre point every other
        // element is placed around.
        Drawable d = res.getDrawable(R.drawable.meter_bkg_1440);
        int bWidth = d.getIntrinsicWidth();
        int bHeight = d.getIntrinsicHeight();

        int bWidthDp = toDp(bWidth);
        int bHeightDp = toDp(bHeight);

        // Round trip px to dp to px: toDp truncates, so a 1441 px width at density 3.0 becomes 480
        // dp and then int(1440 + 0.5) = 1440, one pixel short, which is what enables the scale
        // branch below.
        int bWidthConverted = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bWidthDp, res.getDisplayMetrics()) + 0.5f);
        int bHeightConverted = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bHeightDp, res.getDisplayMetrics()) + 0.5f);
        // The centre is taken before any perspective doubling of the height, so with perspective
        // on it stays at the middle of the upper half.
        int centerX = bWidthConverted / 2;
        int centerY = bHeightConverted / 2;
        // Screen width in pixels; only the failure path of the widget update reads it.
        int widgetWidth = context.getResources().getDisplayMetrics().widthPixels;

        if (chkPer) {
            // Doubling the height leaves room for the warped shape, whose left edge ends twice as
            // low as the source.
            bHeightConverted = bHeightConverted * 2;

        }

        Bitmap bitmap = Bitmap.createBitmap(bWidthConverted, bHeightConverted, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        boolean needsScale = false;

        if (chkPer) {
            //hardcoding the actual widget size
            float nativeWidth = 1440f;
            float nativeHeight = 506f;

            float[] sourcePoints = {
                    //left-upper, left-lower, right-upper, right-lower
                    0f, 0f, 0f, nativeHeight, nativeWidth, 0f, nativeWidth, nativeHeight
            };
            float[] destPoints = {
                    0f, 0f, 0f, nativeHeight * 2, nativeWidth, 200f, nativeWidth, nativeHeight * 2 - 200f
            };

            Matrix matrix = new Matrix();
            // Maps the four corners so the left edge grows from 506 to 1012 px tall while the
            // right edge spans 200 to 812 (612 px), making the right side look farther away.
            matrix.setPolyToPoly(sourcePoints, 0, destPoints, 0, 4);
            // setMatrix replaces the canvas transform, so every later draw call, the background
            // included, passes through the warp.
            canvas.setMatrix(matrix);
        } else {
            // Runs only without perspective and only when rounding shrank the canvas; it scales
            // uniformly by the smaller ratio about the centre, e.g. 1440/1441 ≈ 0.9993.
            if ((bWidthConverted < bWidth) || (bHeightConverted < bHeight)) {
                needsScale = true;
                float xScale = (float) bWidthConverted / bWidth;
                float yScale = (float) bHeightConverted / bHeight;
                float scaling = Math.min(xScale, yScale);
                canvas.save();
                canvas.scale(scaling, scaling, centerX, centerY);
            }
        }

        //widget background

        int x = bWidth / 2;
        int y = bHeight / 2;
        // The background keeps its intrinsic size and is centred on the converted centre, so any
        // overflow is clipped evenly on both sides.
        d.setBounds(centerX - x, centerY - y, centerX + x, centerY + y);
        d.draw(canvas);

        canvas.save();

        // One Date serves the month, the current hour and, after being moved one hour ahead, the
        // next hour.
        Date c = new Date();
        Typeface face = ResourcesCompat.getFont(context, R.font.opensans_regular);


        SimpleDateFormat hf;
        // "H" gives 0 to 23 and "h" gives 1 to 12, both unpadded, so hour 7 prints as "7", not
        // "07".
        if (chk24h) {
            hf = new SimpleDateFormat("H");
        } else {
            hf = new SimpleDateFormat("h");
        }
        String h = hf.format(c);
        // Maps the unpadded hour string to an English word, e.g. "7" becomes SEVEN; "0" and "13"
        // to "23" occur only with the 24-hour format. The word is stored in a public static field
        // and is not drawn in this method.
        hourWord = "";
        if (h.equals("1"))
            hourWord = "ONE";
        else if (h.equals("2"))
            hourWord = "TWO";
        else if (h.equals("3"))
            hourWord = "THREE";
        else if (h.equals("4"))
            hourWord = "FOUR";
        else if (h.equals("5"))
            hourWord = "FIVE";
        else if (h.equals("6"))
            hourWord = "SIX";
        else if (h.equals("7"))
            hourWord = "SEVEN";
        else if (h.equals("8"))
            hourWord = "EIGHT";
        else if (h.equals("9"))
            hourWord = "NINE";
        else if (h.equals("10"))
            hourWord = "TEN";
        else if (h.equals("11"))
            hourWord = "ELEVEN";
        else if (h.equals("12"))
            hourWord = "TWELVE";
        else if (h.equals("0"))
            hourWord = "ZERO";
        else if (h.equals("13"))
            hourWord = "THIRTEEN";
        else if (h.equals("14"))
            hourWord = "FOURTEEN";
        else if (h.equals("15"))
            hourWord = "FIFTEEN";
        else if (h.equals("16"))
            hourWord = "SIXTEEN";
        else if (h.equals("17"))
            hourWord = "SEVENTEEN";
        else if (h.equals("18"))
            hourWord = "EIGHTEEN";
        else if (h.equals("19"))
            hourWord = "NINETEEN";
        else if (h.equals("20"))
            hourWord = "TWENTY";
        else if (h.equals("21"))
            hourWord = "TWENTYONE";
        else if (h.equals("22"))
            hourWord = "TWENTYTWO";
        else if (h.equals("23"))
            hourWord = "TWENTYTHREE";

        //personal text

        android.text.TextPaint textPaintPerStart = new TextPaint();
        textPaintPerStart.setAntiAlias(true);
        textPaintPerStart.setLetterSpacing(.2f);
        textPaintPerStart.setTextSize(50f);
        textPaintPerStart.setColor(0xFF69696A);
        textPaintPerStart.setTypeface(face);

        // This is the text we need to draw
        String textPer = txtPer.substring(0);
        float wd1 = textPaintPerStart.measureText(textPer);
        int textPerStartWidth = (int) wd1;
        // Centres the text horizontally with integer halves, e.g. canvas width 1440 and text width
        // 301 give x = 720 - 150 = 570; 75 is the baseline.
        canvas.drawText(textPer, (canvas.getWidth() / 2) - ((textPerStartWidth) / 2), 75, textPaintPerStart);

        //personal text end

        //month

        android.text.TextPaint textPaintMonth = new TextPaint();
        textPaintMonth.setAntiAlias(true);
        textPaintMonth.setLetterSpacing(.2f);
        textPaintMonth.setTextSize(50f);
        textPaintMonth.setColor(0xFF69696A);
        textPaintMonth.setTypeface(face);

        // This is the text we need to draw
        SimpleDateFormat nf = new SimpleDateFormat("MMMM  yyy");
        String monthFormat = nf.format(c);
        // Upper-cased, with any dots removed, e.g. from abbreviated month names in some locales.
        monthFormat = monthFormat.toUpperCase().replace(".", "");

        // Measured with the personal-text paint, which has the same size, spacing and typeface as
        // textPaintMonth, so the width equals what textPaintMonth would report.
        float wd = textPaintPerStart.measureText(monthFormat);
        int widthMonth = (int) wd;
        canvas.drawText(monthFormat, (canvas.getWidth() / 2) - ((widthMonth) / 2), 440, textPaintMonth);

        //month end

        //hours
        android.text.TextPaint textPaintTime = new TextPaint();
        textPaintTime.setAntiAlias(true);
        textPaintTime.setLetterSpacing(.2f);
        textPaintTime.setTextSize(50f);
        textPaintTime.setColor(0xFF69696A);
        textPaintTime.setTypeface(face);

        // The current hour differs from the shared paint setup: gold, size 75 and no letter
        // spacing.
        textPaintTime.setColor(0xFFCAAC7B);
        textPaintTime.setTextSize(75f);
        textPaintTime.setLetterSpacing(0f);
        if (chk24h) {
            hf = new SimpleDateFormat("H");
        } else {
            hf = new SimpleDateFormat("h");
        }
        String f = hf.format(c);

        float twd2 = textPaintTime.measureText(f);
        int hour1Width = (int) twd2;
        // Current hour is centred 555 px left of the canvas middle on baseline 243.
        canvas.drawText(f, (canvas.getWidth() / 2) - ((hour1Width) / 2) - 555, 243, textPaintTime);

        textPaintTime.setColor(0xFF69696A);

        // next hour
        c.setTime(System.currentTimeMillis() + 3600000L);
        textPaintTime.setTextSize(75f);
        textPaintTime.setLetterSpacing(0f);
        if (chk24h) {
            hf = new SimpleDateFormat("H");
        } else {
            hf = new SimpleDateFormat("h");
        }
        f = hf.format(c);

        float twd4 = textPaintTime.measureText(f);
        int hour2Width = (int) twd4;
        // The next hour mirrors the current one, 538 px right of the middle, drawn in the grey set
        // just above.
        canvas.drawText(f, (canvas.getWidth() / 2) - ((hour2Width) / 2) + 538, 243, textPaintTime);

        //minute


        Date tday = new Date();
        // Offset = -540 + minute * 18.2, e.g. 30.75 min gives 19.65, cast to 19 px; minute 0 gives
        // -540 and the strip slides right as time passes.
        Float minuteShift = minuteFloat * 18.2f;
        Float shiftX = -540f + minuteShift;
        Drawable minuteLine = res.getDrawable(R.drawable.meter_min_1440);

        int minuteLineWidth = minuteLine.getIntrinsicWidth();
        int minuteLineHeight = minuteLine.getIntrinsicHeight();

        int shift = (int) shiftX.floatValue();

        int m = minuteLineWidth / 2;
        int n = minuteLineHeight / 2;
        // Strip is centred 155 px above the canvas centre, shifted horizontally by the offset.
        minuteLine.setBounds((centerX - m + shift), (centerY - n - 155),
                (centerX + m + shift), (centerY + n - 155));
        minuteLine.draw(canvas);

        //day

        Drawable dayLine = res.getDrawable(R.drawable.meter_day_1440);

        int dayLineWidth = dayLine.getIntrinsicWidth();
        int dayLineHeight = dayLine.getIntrinsicHeight();

        int m0 = dayLineWidth / 2;
        // Offset = -540 + day * 34.15; day 1 gives -505.85, truncated toward zero to -505, and day
        // 31 gives 518.65, truncated to 518.
        Float dayShift = day * 34.15f;
        Float dayshiftX = -540f + dayShift;
        shift = (int) dayshiftX.floatValue();

        int n0 = dayLineHeight / 2;
        // The day strip sits 155 px below the centre, mirroring the minute strip.
        dayLine.setBounds((centerX - m0 + shift), (centerY - n0 + 155),
                (centerX + m0 + shift), (centerY + n0 + 155));
        dayLine.draw(canvas);

        //second
        if (chkSec) {
            // Offset = -540 + second * 18.25, e.g. second 59 gives 536.75, truncated to 536; it
            // only moves once per second because secondFloat is a whole number.
            Float secondShift = secondFloat * 18.25f;
            Float shiftSecX = -540f + secondShift;

            Drawable secondLine = res.getDrawable(R.drawable.meter_sec_1440);

            int secondLineWidth = secondLine.getIntrinsicWidth();
            int secondLineHeight = secondLine.getIntrinsicHeight();

            int shiftSec = (int) shiftSecX.floatValue();

            int m1 = secondLineWidth / 2;
            int n1 = secondLineHeight / 2;
            // Top is 180 px and bottom 135 px above centre, so the box is 45 px taller than the
            // drawable and it is stretched vertically.
            secondLine.setBounds((centerX - m1 + shiftSec), (centerY - n1 - 180),
                    (centerX + m1 + shiftSec), (centerY + n1 - 135));
            secondLine.draw(canvas);
        }

        canvas.save();

        canvas.restore();

        if (busy == false) {
            if (!videoActive) {
                if (lockedCount < 1) {
                    Drawable dl = res.getDrawable(R.drawable.locked);
                    int dw = dl.getIntrinsicWidth();
                    int dh = dl.getIntrinsicHeight();
                    int x_1 = dw / 2;
                    int y_1 = dh / 2;
                    dl.setBounds(centerX - x_1, centerY - y_1, centerX + x_1, centerY + y_1);
                    dl.draw(canvas);

                    lockedCount = lockedCount + 1;
                } else {
                    lockedCount = 0;
                }
            }
        }

        if (needsScale)
            canvas.restore();

        if (debugLog) {
            Log.e("meter", "scaleToUse: " + scale);
        }
        // Keeps the aspect ratio, e.g. scale 90 on a 1440x506 bitmap gives height 455 and width
        // 1440*455/506 = 1294; filtering is off.
        if (scale < 100) {
            int newH = (scale * bitmap.getHeight()) / 100;
            int newW = bitmap.getWidth() * newH / bitmap.getHeight();
            bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
        }

        // Set the bitmap
        views.setImageViewBitmap(R.id.imageView6, bitmap);
        // One partial update for every placed instance at once; it keeps the tap set in onUpdate.
        ComponentName watchWidget = new ComponentName(context.getPackageName(), getClass().getName());

        // Uses the application context, so the manager is not tied to the broadcast's context.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        try {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), views);
        } catch (Exception e) {
            // a rejected update lowers the stored scale for the next run
            e.printStackTrace();
            // Each failure lowers the stored value by 1, or by 10 when the screen is narrower than
            // 769 px, e.g. 100 becomes 99 or 90; the new size applies from the next call.
            scale = scale - 1;
            if (widgetWidth < 769) {
                scale = scale - 9;
            }
            if (debugLog) {
                Log.e("meter", "scaleToUse: " + scale);
            }
            sharedPref.edit().putInt("scaleToUsemeter", scale).apply();
        }

        if (AlarmStart) {
            startAlarm(context, false);
        }
    }
    /**
     * Reads the power state through the static appContext, which onReceive assigns before any
     * caller in this class reaches here.
     */
    public boolean isScreenInteractive() {
        return ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
    /**
     * Targets this provider with action AUTO_UPDATE; with start true the exact RTC alarm is set
     * for 200 ms after the epoch, a time already past, so AlarmManager delivers it at once.
     */
    public void startAlarm(Context context, Boolean start) {
        if (debugLog) {
            Log.e("meter", "startalarm - start - shouldstart: " + start);
        }
        Intent intent = new Intent(context, MeterWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (start) {
            alarmManager.setExact(AlarmManager.RTC, 200, pIntent);
        }
    }

    /**
     * Rebuilds the same request code, action and target as startAlarm, so cancel matches any
     * pending AUTO_UPDATE alarm.
     */
    public void stopAlarm(Context context) {
        if (debugLog) {
            Log.e("meter", "stopalarm - start ");
        }
        Intent intent = new Intent(context, MeterWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pIntent);
    }

    /**
     * Only logs; no per-instance state is removed here.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLog) {
            Log.e("meter", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the last instance is removed; the final redraw and its startAlarm call run
     * before stopAlarm, so cancellation is the last alarm step.
     */
    @Override
    public void onDisabled(Context context) {
        if (debugLog) {
            Log.e("meter", "ondisabled - start ");
        }

        updateWidget(context, true);
        stopAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }

    /**
     * Called when the first instance is placed: resets startCount, draws once without an alarm,
     * then starts ForegroundService.
     */
    @Override
    public void onEnabled(Context context) {
        if (debugLog) {
            Log.e("meter", "onenabled - start");
        }

        startCount = 0;
        updateWidget(context, false);

        if (debugLog) {
            Log.e("meter", "onenabled - foreground starting..");
        }
        // Above API 30 the service starts only if ForegroundPolicy allows it; on 26 to 30 it
        // always starts in the foreground; older releases use a plain startService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!ForegroundPolicy.canStartForegroundService(context)) {
            } else {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    /**
     * Every broadcast for this provider passes here first, so appContext, receiveMinute and
     * widgetActive are fresh before super.onReceive dispatches to onUpdate, onEnabled and the
     * other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        receiveMinute = currentTime.minute;
        String intentAction = intent.getAction();

        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MeterWidget.class));
        if ((widgetIds.length > 0) && isScreenInteractive()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (debugLog) {
            Log.e("meter", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }
        // Only logs; the update itself is handled when super.onReceive calls onUpdate.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intentAction)) {
            if (debugLog) {
                Log.e("meter", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        // Restarts the foreground service under the same version rules as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLog) {
                Log.e("meter", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (!ForegroundPolicy.canStartForegroundService(context)) {
                } else {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // Created on the first broadcast of the process with a 1000 ms tick and a Long.MAX_VALUE
        // duration; later broadcasts skip this while the timer exists.
        if (countDownTimer == null) {
            if (debugLog) {
                Log.e("meter", "onreceive - countdowntimer - not null - starting");
            }

            SharedPreferences sharedPref = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            boolean chkSec = sharedPref.getBoolean("meter_secswitch", false);

            timerMillis = Long.MAX_VALUE;
            tickInterval = 1000;
            if (debugLog) {
                Log.e("meter", "COUNTDOWN: start timer! chksec " + chkSec);
            }

            countDownTimer = new CountDownTimer(timerMillis, tickInterval) {

                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    // Each tick redraws only while an instance is placed and the screen is
                    // interactive; otherwise it just records the minute.
                    int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MeterWidget.class));
                    if ((widgetIds.length > 0) && isScreenInteractive()) {
                        updateWidget(context, false);
                    }

                    receiveMinute = tickMinute;
                }

                // Does a final redraw under the same condition, then nulls the field so the next
                // broadcast creates a new timer.
                public void onFinish() {
                    if (debugLog) {
                        Log.e("meter", "onrecive - timer - onFinish");
                    }

                    int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MeterWidget.class));
                    if ((widgetIds.length > 0) && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }.start();
        }

        if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
        }

        // Dispatches to the lifecycle callbacks after the static state above is set.
        super.onReceive(context, intent);
    }

    /**
     * Called after a backup is restored: oldWidgetIds and newWidgetIds are parallel arrays, so
     * index k in one belongs to index k in the other.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLog) {
            Log.e("meter", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        AppWidgetHost mAppWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences sharedPref = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        boolean isWidgetOK = false;
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MeterWidget.class));
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (sharedPref.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                sharedPref.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Any placed id without a configured flag, even after the copy above, is deleted through
        // the host; flags under the old ids remain stored.
        for (int i = 0; i < ids.length; i++) {
            int idx = ids[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + idx);
            if (sharedPref.getBoolean(String.format("appwidget%d_configured", idx), false)) {
                isWidgetOK = true;
            } else {
                mAppWidgetHost.deleteAppWidgetId(idx);
            }
        }

        Log.println(Log.ASSERT, "onrestored", isWidgetOK ? "WidgetId OK" : "WidgetId NOT OK DELETED");
        // Redraws so the surviving instances get a fresh bitmap right away.
        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Skipped entirely unless widgetActive is set, so with the screen off no tap action, redraw or
     * service start happens here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debugLog) {
            Log.e("meter", "onupdate - start - widgetids: " + appWidgetIds.length);
        }

        if (widgetActive) {
            ComponentName componentName = new ComponentName(context, MeterWidget.class);
            RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.meter_widget);

            // Tapping opens SplashActivity, which receives MeterWidgetConfigureActivity as its
            // target through IntentHelper.
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra("widget", true);
            intent.putExtra("show_relaunch", false);
            IntentHelper.putTargetActivity(intent, MeterWidgetConfigureActivity.class);
            // Request code 0 with FLAG_IMMUTABLE makes every instance share one PendingIntent with
            // the same extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0 /* no requestCode */,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(R.id.imageView6, pendingIntent);
            // A full update on the component replaces the views of every instance; the following
            // partial update then adds the bitmap without dropping this click action.
            appWidgetManager.updateAppWidget(componentName, mRemoteViews);

            if (debugLog) {
                Log.e("meter", "On update - widgetprovider");
            }
            updateWidget(context, false);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (!ForegroundPolicy.canStartForegroundService(context)) {
                } else {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
            // AppWidgetProvider's own onUpdate is empty, so this adds nothing beyond the work
            // above.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
