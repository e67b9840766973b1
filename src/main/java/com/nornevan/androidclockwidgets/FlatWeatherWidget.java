/*
 * Draws a clock, date and weather face into one large bitmap and pushes it to every placed
 * instance of this home-screen widget. onReceive records the context and whether widgets exist
 * while the screen is on, then makes sure one static CountDownTimer is ticking every second; each
 * tick calls updateWidget, which reads settings and cached weather from the "ACW"
 * SharedPreferences, paints the bitmap and sends it through RemoteViews. The platform callbacks
 * (onUpdate, onEnabled, onDisabled, onRestored) arrive through super.onReceive only after those
 * fields are set, so they can rely on appContext and widgetActive. onUpdate also attaches the
 * tap-to-configure intent, keeps the foreground service running and asks for fresh weather when
 * the cached copy is stale.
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

public class FlatWeatherWidget extends AppWidgetProvider {
    /**
     * Both defaults are replaced in onReceive before the timer is built: Long.MAX_VALUE in total
     * and 1000 ms per tick.
     */
    public static long timerMillis = 5000;
    public static Integer tickIntervalMillis = 5000;
    public Typeface boldTypeface;
    public Typeface bambangTypeface;
    public Typeface lightTypeface;
    public Typeface extraLightTypeface;
    public SharedPreferences prefs;
    public boolean initialized;
    public Drawable weatherIcon;
    public Drawable backgroundDrawable;
    public Canvas canvas;
    public Bitmap bitmap;
    public Resources resources;
    public TextPaint textPaint;
    public SimpleDateFormat dateFormat;
    public Date currentDate;
    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;
    public Drawable darkBackground;
    private Time time;
    private float fractionalMinute;
    private float fractionalHour;
    private float seconds;
    private int transparency;
    private int scaleToUse;
    /**
     * startAlarm and cancelAlarm share this request code, together with the same action and target
     * class, so cancelAlarm matches the PendingIntent that startAlarm scheduled.
     */
    private final int alarmRequestCode = 123;
    private final int timerPeriod = 10 * 1000; // 10s in ms
    public static Integer updateCounter = 0;

    public boolean alarmRunning = false;

    public static boolean keepAwake = false;

    /**
     * onReceive sets this to the current minute; each timer tick first stores its own minute in
     * tickMinute and copies it here after rendering.
     */
    public static int lastMinute;
    public static int tickMinute;
    private static Time tickTime;
    public static int lockAnimationStep = 0;
    private static Time currentTime;

    /**
     * Static, so only one timer exists however many provider objects the system creates; null
     * means none is running, and onReceive starts one only in that case.
     */
    static CountDownTimer countDownTimer = null;
    public static boolean debugLogging = true;

    /**
     * Recomputed at the top of every onReceive, before super.onReceive dispatches onUpdate, which
     * does nothing while this is false.
     */
    public static boolean widgetActive = false;
    public static boolean showVideo;
    public static boolean videoEnabled;

    /**
     * Refreshed from preferences on every render; the weather values themselves are written by
     * other code under the keys read in updateWidget.
     */
    public static String weatherText = "NA";
    public static String weatherIconName = "";
    public static String weatherUpdated = "";
    public static String temperatureText = "";
    public static String temperatureFahrenheitText = "";
    public static Double temperatureFahrenheit = 0.0;
    public static Context appContext;

    long lastNanoTime = System.nanoTime();
    double frameDelta = 0;
    double targetFps = 60;
    double nanosPerFrame = 100000000.0 / targetFps;

    /**
     * Loads resources once per provider object; updateWidget calls it lazily, and every later use
     * of prefs, paints or fonts depends on it having run.
     */
    private void initialize(Context context) {
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        time = new Time();
        resources = context.getResources();
        backgroundDrawable = resources.getDrawable(R.drawable.flatweather_bkg_1440);
        darkBackground = resources.getDrawable(R.drawable.flatweather_bkg_light_1440);
        textPaint = new TextPaint();
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        boldTypeface = ResourcesCompat.getFont(context, R.font.font_sourcesanspro_bold);
        bambangTypeface = ResourcesCompat.getFont(context, R.font.font_bambang_2);
        lightTypeface = ResourcesCompat.getFont(context, R.font.font_sourcesanspro_light);
        extraLightTypeface = ResourcesCompat.getFont(context, R.font.font_sourcesanspro_extralight);
        initialized = true;

    }


    /**
     * Converts pixels to dp with the system density and truncates, e.g. 1440 px at density 2.625
     * is 548.57, giving 548.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }


    /**
     * Renders one complete frame and sends it; called every second by the timer and from the
     * platform callbacks, and it re-reads all settings each time, so a preference change shows on
     * the next tick.
     */
    public void updateWidget(Context context, Boolean startAlarmHere) {
        if (!initialized) {
            initialize(context);
        }
        long currentNanoTime = System.nanoTime();
        frameDelta = (currentNanoTime - lastNanoTime) / nanosPerFrame;
        lastNanoTime = currentNanoTime;
        long executionStartTime = System.nanoTime();

        keepAwake = true;
        showVideo = false;
        videoEnabled = prefs.getBoolean("flatweather_video", false);
        if (!keepAwake && videoEnabled) {
            long getTime = prefs.getLong("flatweather_video_time", 0);
            // The stored video time is in seconds, so the video stays on for 86400 seconds and
            // both keys are then reset.
            if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - getTime < 24 * 3600) {
                showVideo = true;
            } else {
                showVideo = false;
                prefs.edit().putBoolean("flatweather_video", false).apply();
                prefs.edit().putLong("flatweather_video_time", 0).apply();
            }
        }

        // Getting Preferences
        scaleToUse = prefs.getInt("scaleToUseflatweather", 100);
        boolean widgetSeconds = prefs.getBoolean("flatweather_secswitch", true);
        boolean widgetWeekday = prefs.getBoolean("flatweather_dateswitch", true);
        boolean widgetFormat24h = prefs.getBoolean("flatweather_24h", true);
        String widgetPersonalText = prefs.getString("flatweather_perstext1", "");
        boolean widgetWeather = prefs.getBoolean("flatweather_showWeather", true);
        boolean widgetFahrenheit = prefs.getBoolean("flatweather_fahrenheit", false);

        weatherText = prefs.getString("weatherText0", "NA");
        weatherIconName = prefs.getString("weatherIcon0", "");
        weatherUpdated = prefs.getString("weatherUpdated", "");

        transparency = prefs.getInt("flatweather_transparency", 200);
        boolean widgetDarkLight = prefs.getBoolean("flatweather_darkLight", false);
        int textColor = prefs.getInt("flatweather_color1", Color.WHITE);

        String weatherTextCapped = "";
        temperatureText = weatherText;
        // The icon name also supplies the condition text, e.g. "partly_cloudy" becomes
        // "Partly_cloudy", splitting on "_" gives "Partly", and the result is cut to at most 15
        // characters.
        if (!weatherIconName.equals("")) {
            weatherTextCapped = capitalizeWords(weatherIconName).split("_")[0];
            int weatherTextLimitedLength = Math.min(weatherTextCapped.length(), 15);
            weatherTextCapped = weatherTextCapped.substring(0, weatherTextLimitedLength);
        }

        boolean weatherError = false;

        // "NA" is the only value treated as missing weather; any other cached text goes to
        // Double.parseDouble, which throws NumberFormatException if the text is not a number.
        if (temperatureText.equals("NA")) weatherError = true;


        if (widgetFahrenheit) {
            if (!weatherError) {
                // For example 21.5 °C gives 21.5 * 1.8 + 32 = 70.7, shown as "71"; DecimalFormat
                // rounds half-even, so a Celsius "22.5" is shown as "22".
                temperatureFahrenheit = Double.parseDouble(temperatureText) * 1.8 + 32;
                temperatureFahrenheitText = new DecimalFormat("0").format(temperatureFahrenheit);
            } else {
                temperatureFahrenheitText = "NA";
            }
        } else {
            if (!weatherError) {
                double temperatureDouble = Double.parseDouble(temperatureText);
                temperatureText = new DecimalFormat("0").format(temperatureDouble);
            }
        }


        if (debugLogging) Log.e("weather", "weathericon:  " + weatherTextCapped);

        if (weatherIconName != null && !"".equals(weatherIconName)) {
            // The cached name must match a drawable in this package, since getIdentifier returns 0
            // for an unknown name and getDrawable(0) throws.
            weatherIcon = resources.getDrawable(context.getResources().getIdentifier(weatherIconName, "drawable", context.getPackageName()));
        }
        RemoteViews remoteViews = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.flatweather_widget);

        time.setToNow();
        currentDate = new Date();

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;

        // At 10:30:45 the minute is 30.75 and the hour is 10.5125.
        fractionalMinute = (float) minute + (float) second / 60;
        fractionalHour = (float) hour + fractionalMinute / 60;

        seconds = (float) second;

        // The design is 1440 x 1272 px. Converting to dp and back is done at the device density:
        // at 2.625, 1440 becomes 548 dp and then 548 * 2.625 + 1.5 = 1440 px, and 1272 becomes 484
        // dp and then 1272 px.
        float X = pxToDp(1440);
        float Y = pxToDp(1272);
        int width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) X, resources.getDisplayMetrics()) + 1.5f);
        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) Y, resources.getDisplayMetrics()) + 1.5f);
        int centerX = width / 2;
        int centerY = height / 2;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // Records whether the scale transform below pushed an extra save, so that only then is the
        // matching restore done near the end.
        int scaled = 0; // make push stack simplier
        // if is not the default size let's resize
        if (width < 1440 || height < 1272) {
            float scale = Math.min(((float) width) / 1440, ((float) height) / 1272);
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            scaled = 1;
        }
        canvas.save();
        canvas.restore();
        canvas.save();

        if (widgetDarkLight) {
            backgroundDrawable = darkBackground;
        } else {
            backgroundDrawable = resources.getDrawable(R.drawable.flatweather_bkg_1440);
        }

        int drawableWidth = backgroundDrawable.getIntrinsicWidth();
        int drawableHeight = backgroundDrawable.getIntrinsicHeight();
        // Centers the background at its intrinsic size, e.g. 1440 wide at centerX 720 spans 0 to
        // 1440.
        backgroundDrawable.setBounds(centerX - (drawableWidth / 2), centerY - (drawableHeight / 2), centerX + (drawableWidth / 2), centerY + (drawableHeight / 2));
        // The alpha is 0 to 255 and defaults to 200, so the background is partly see-through.
        backgroundDrawable.setAlpha(transparency);
        backgroundDrawable.draw(canvas);

        // Restores the state saved before the background, then saves again before the foreground
        // layers.
        canvas.restore();
        canvas.save();

        int weatherPicSize = 180;

        if (widgetWeather) {
            if (weatherIconName != null && !"".equals(weatherIconName)) {
                // The icon sits in a 180 x 180 box shifted 510 px right and 145 px down from the
                // center; with center (720, 636) the box spans from (1140, 691) to (1320, 871).
                weatherIcon.setBounds(centerX - (weatherPicSize / 2) + 510, centerY - (weatherPicSize / 2) + 145, centerX + (weatherPicSize / 2) + 510, centerY + (weatherPicSize / 2) + 145);
                weatherIcon.draw(canvas);
            }
        }

        if (widgetFormat24h) {
            // "H" gives hours 0 to 23 and "h" gives 1 to 12; the check below pads single digits,
            // so 7 becomes "07".
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }
        String hourString = dateFormat.format(currentDate);
        if (Integer.valueOf(hourString) < 10) {
            hourString = String.format("0%s", hourString);
        }
        String minuteString;
        if (minute >= 10) {
            minuteString = Integer.toString(minute);
        } else {
            minuteString = String.format("0%s", Integer.toString(minute));
        }

        String secondString;
        if (second >= 10) {
            secondString = Integer.toString(second);
        } else {
            secondString = String.format("0%s", Integer.toString(second));
        }
        String timeStr = hourString + ":" + minuteString;


        if (widgetSeconds) {
            timeStr = hourString + ":" + minuteString + ":" + secondString;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(200.f);
        textPaint.setColor(textColor);
        textPaint.setTypeface(boldTypeface);

        int xPos = (canvas.getWidth() / 2);
        // Subtracting half of ascent plus descent puts the text's vertical middle on the canvas
        // center; the line then moves it 400 px up.
        int yPos = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
        yPos = yPos - 400;
        canvas.drawText(timeStr, xPos, yPos, textPaint);


        String sendWeatherString;
        if (widgetFahrenheit) {
            sendWeatherString = temperatureFahrenheitText;
        } else {
            sendWeatherString = temperatureText;
        }
        // The width is measured while the paint is still at size 200, before the switch to 250.
        // Because the temperature is centered on x, half that width plus x + 50 places the small
        // mark past its right edge, e.g. a width of 220 puts the mark at 1235.
        int textWidth = (int) textPaint.measureText(sendWeatherString);
        int halfTextWidth = textWidth / 2;
        textPaint.setTextSize(250.f);
        float x = 1075;
        float y = 1130;
        canvas.drawText(sendWeatherString, x, y, textPaint);

        textPaint.setTextSize(80.f);
        canvas.drawText("º", halfTextWidth + (int) (x + 50), 1020, textPaint);

        textWidth = (int) textPaint.measureText(widgetPersonalText);

        textPaint.setTextSize(40.f);
        textPaint.setColor(Color.parseColor("#838383"));
        textPaint.setTypeface(boldTypeface);
        // With right alignment the personal text ends at x = 1330 whatever its length, so longer
        // text grows to the left.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(widgetPersonalText, 1330, 113, textPaint);


        dateFormat = new SimpleDateFormat("EEEE");
        String weekDayString = dateFormat.format(currentDate);

        weekDayString = capitalizeWords(weekDayString);
        xPos = (canvas.getWidth() / 2);
        textPaint.setColor(textColor);
        textPaint.setTextSize(100.f);
        textPaint.setTypeface(bambangTypeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(weekDayString, xPos, 480, textPaint);

        dateFormat = new SimpleDateFormat("MMM");
        String monthString = dateFormat.format(currentDate);

        // Upper-cases the short month name and drops dots, so a locale abbreviation such as
        // "janv." becomes "JANV".
        monthString = monthString.toUpperCase();
        monthString = monthString.replace(".", "");
        textPaint.setTextSize(130.f);
        textPaint.setTypeface(lightTypeface);

        // The month (y 890) and the day number (y 1130) are centered on x = 370; the condition (y
        // 920) and the temperature (y 1130) form a second column centered on x = 1075.
        canvas.drawText(monthString, 370, 890, textPaint);

        textPaint.setTextSize(70.f);
        canvas.drawText(weatherTextCapped, 1075, 920, textPaint);

        dateFormat = new SimpleDateFormat("d");
        String dayString = dateFormat.format(currentDate);

        textPaint.setTextSize(250.f);
        textPaint.setTypeface(boldTypeface);
        canvas.drawText(dayString, 370, 1130, textPaint);


        if (!keepAwake && !showVideo) {
            // The static step alternates between 0 and 1, so the lock overlay is drawn on every
            // other render.
            if (lockAnimationStep < 1) {
                Drawable lockBackgroundDrawable = resources.getDrawable(R.drawable.locked);
                int widthLock = lockBackgroundDrawable.getIntrinsicWidth();
                int heightLock = lockBackgroundDrawable.getIntrinsicHeight();
                lockBackgroundDrawable.setBounds(centerX - (widthLock / 2), centerY - (heightLock / 2), centerX + (widthLock / 2), centerY + (heightLock / 2));
                lockBackgroundDrawable.draw(canvas);
                lockAnimationStep = lockAnimationStep + 1;
            } else {
                lockAnimationStep = 0;
            }
        }

        if (scaled == 1) {
            canvas.restore();
        }

        if (debugLogging) Log.e("flatweather", "scaleToUse: " + scaleToUse);

        Bitmap outputBitmap;
        // Shrinking keeps the aspect ratio. At 90 on a 1440x1272 bitmap: 1272*90/100 = 1144
        // high, 1144*1440/1272 = 1295 wide. Multiplying before dividing keeps integer precision.
        if (scaleToUse < 100) {
            int scaledHeight = ((bitmap.getHeight() * scaleToUse) / 100);
            int scaledWidth = (scaledHeight) * bitmap.getWidth() / bitmap.getHeight();
            // With filter set to false the shrink uses nearest-neighbour sampling.
            outputBitmap = Bitmap.createScaledBitmap(bitmap,
                    scaledWidth, scaledHeight, false);
        } else {
            outputBitmap = bitmap;
        }

        remoteViews.setImageViewBitmap(R.id.imageView17, outputBitmap);


        // The component covers every placed instance of this provider, so the single partial
        // update below reaches all of them.
        ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        long executionEndTime = System.nanoTime();
        long diffNanoseconds = executionEndTime - executionStartTime;
        long executionTimeMillis = diffNanoseconds / 1000000;

        try {
            // A partial update changes only the bitmap and keeps the click intent that onUpdate
            // set.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);

        } catch (Exception ex) {
            ex.printStackTrace();
            // When sending fails, the scale drops by 1, or by 10 on screens narrower than 769 px
            // (e.g. 100 becomes 90), and is saved so the next render makes a smaller bitmap;
            // repeated failures keep lowering it.
            scaleToUse--;
            if (screenWidth < 769) {
                scaleToUse -= 9;
            }

            if (debugLogging) Log.e("flatweather", "scaleToUse: " + scaleToUse);

            // we set the scale in case of troubles
            prefs.edit().putInt("scaleToUseflatweather", scaleToUse).apply();
        }
        // startAlarm schedules only when forceStart is true, so this call builds the PendingIntent
        // without setting an alarm.
        if (startAlarmHere) {
            startAlarm(context, false);
        }
    }

    /**
     * Upper-cases the first letter of each space-separated word, e.g. "monday" becomes "Monday".
     * An empty piece, from an empty string or two spaces in a row, makes charAt(0) throw.
     */
    public static String capitalizeWords(String words) {
        String[] split = words.split(" ");
        StringBuffer str_buffer = new StringBuffer();
        for (String w : split) {
            str_buffer.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
        }
        return str_buffer.toString().trim();
    }

    /**
     * Uses the static appContext, so it works only after onReceive has stored a context.
     */
    public boolean isScreenInteractive() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }


    public void startAlarm(Context context, Boolean forceStart) {
        if (debugLogging) Log.e("flatweather", "startalarm - start - shouldstart: " + forceStart);
        Intent intent = new Intent(context, FlatWeatherWidget.class);

        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (forceStart) {
            // The trigger time is 200 ms after the epoch, which is already past, so the alarm
            // fires at once and delivers AUTO_UPDATE to this provider's onReceive.
            manager.setExact(AlarmManager.RTC, 200, pendingIntent);
        }
    }

    public void cancelAlarm(Context context) {
        if (debugLogging) Log.e("flatweather", "stopalarm - start ");
        Intent intent = new Intent(context, FlatWeatherWidget.class);
        intent.setAction("AUTO_UPDATE");
        // FLAG_CANCEL_CURRENT with the same request code, action and class replaces the matching
        // PendingIntent, and manager.cancel then removes its pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLogging) Log.e("flatweather", "ondeleted - start - widgetids: " + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        if (debugLogging) Log.e("flatweather", "ondisabled - start ");
        // Renders once more, then stops the alarm and the per-second timer.
        updateWidget(context, true);
        cancelAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    public void onEnabled(Context context) {
        if (debugLogging) Log.e("flatweather", "onenabled - start");
        updateCounter = 0;
        // when the first widget is placed
        updateWidget(context, false);
        // From Android 12 on, the service starts only when ForegroundPolicy allows it; Android 8
        // to 11 use startForegroundService, and earlier versions use startService.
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
    public void onReceive(Context context, Intent intent) {
        // Stored statically for isScreenInteractive and onRestored, which run later in this same
        // broadcast or from the timer.
        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        lastMinute = currentTime.minute;
        String action = intent.getAction();

        ComponentName componentName = new ComponentName(context, FlatWeatherWidget.class);
        int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        // The timer and onUpdate render only when at least one widget is placed and the screen is
        // interactive.
        if (widgetids.length > 0 && isScreenInteractive()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (debugLogging)
            Log.e("flatweather", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugLogging)
                Log.e("flatweather", "onreceive - IF - APPWIDGET_UPDATE");
        }

        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLogging)
                Log.e("flatweather", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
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

        if (countDownTimer == null) {
            if (debugLogging)
                Log.e("flatweather", "onreceive - countdowntimer - not null - starting");
            SharedPreferences prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            boolean widgetSeconds = prefs.getBoolean("flatweather_secswitch", true);
            // With Long.MAX_VALUE as its total time the timer practically never reaches onFinish,
            // so in effect it ticks once a second until onDisabled cancels it.
            timerMillis = Long.MAX_VALUE;
            tickIntervalMillis = 1000;
            // The callbacks call updateWidget on the provider object that built the timer, so that
            // object's loaded resources stay in use for every tick.
            countDownTimer = new CountDownTimer(timerMillis, tickIntervalMillis) {
                @Override
                public void onFinish() {
                    if (debugLogging)
                        Log.e("flatweather", "onrecive - timer - onFinish");

                    ComponentName componentName = new ComponentName(context, FlatWeatherWidget.class);
                    int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
                    if (widgetids.length > 0 && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    // Clearing the static reference lets the next onReceive start a new timer.
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;
                    ComponentName componentName = new ComponentName(context, FlatWeatherWidget.class);
                    int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);


                    // Widget ids and screen state are checked again on every tick, so nothing is
                    // drawn while the screen is off or no widget is placed, even though the timer
                    // keeps ticking.
                    if (widgetids.length > 0 && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    lastMinute = tickMinute;

                }
            };
            countDownTimer.start();

        }


        if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {

        }


        // Dispatches to onUpdate, onEnabled, onDisabled, onDeleted or onRestored only after
        // appContext, widgetActive and the timer above are in place.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging) Log.e("flatweather", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The host, with id 1, is used only to delete restored widget ids that have no configured
        // flag.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences userPrefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        ComponentName componentName = new ComponentName(context, FlatWeatherWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        // delete widget ids that were never configured
        boolean foundconfigid = false;
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (userPrefs.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                userPrefs.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // For example, old ids [5, 6] map to new ids [12, 13]; if only 5 was configured, 12 gets
        // the flag and 13 is deleted here. foundconfigid becomes true once any current id has a
        // flag.
        for (int counter = 0; counter < appWidgetIds.length; ++counter) {
            int appWidgetId = appWidgetIds[counter];

            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);
            if (userPrefs.getBoolean(String.format("appwidget%d_configured", appWidgetId), false)) {
                foundconfigid = true;
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        Log.println(Log.ASSERT, "onrestored", foundconfigid ? "WidgetId OK" : "WidgetId NOT OK DELETED");

        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debugLogging) Log.e("flatweather", "onupdate - start - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);

        // When no widget is placed or the screen is off, this update is skipped entirely and the
        // next tick redraws.
        if (widgetActive) {
            ComponentName componentName = new ComponentName(context, FlatWeatherWidget.class);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.flatweather_widget);
            Intent configIntent = new Intent(context, SplashActivity.class);
            configIntent.putExtra("widget", true);
            configIntent.putExtra("show_relaunch", false);
            IntentHelper.putTargetActivity(configIntent, FlatWeatherWidgetConfigureActivity.class);
            // A tap opens SplashActivity, which is given the configure activity as its target.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.imageView17, configPendingIntent);
            // The full update sets the click intent first; the partial update in updateWidget then
            // adds the bitmap without dropping it.
            appWidgetManager.updateAppWidget(componentName, updateViews);

            if (debugLogging) Log.e("flatweather", "On update - widgetisactive: " + widgetActive);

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


            // prefs is loaded by the updateWidget call above, which runs initialize if it has not
            // run yet.
            if (prefs.getBoolean("flatweather_showWeather", true)) {
                long time = prefs.getLong("weatherTimeGot", 0);
                // weatherTimeGot is stored in seconds, so the elapsed time is in seconds too; for
                // example, a fetch 1000 s ago exceeds the 900 s limit and triggers a request, and
                // a stored 0 means no fetch has happened yet.
                long timeelapsed = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - time;

                long weaterUpdate = 15 * 60;
                // While weatherOverload is set, the refresh interval is stretched from 15 minutes
                // to 2 hours.
                if (prefs.getBoolean("weatherOverload", false)) {
                    weaterUpdate = 2 * 60 * 60;
                }

                if (debugLogging) Log.e("Weather", "timeperiod: " + timeelapsed + " timegot: " + time + " Update Sec: " + weaterUpdate);
                if (timeelapsed > weaterUpdate || time == 0) {
                    LocationHelper.requestWeatherUpdate(context);
                }

            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
