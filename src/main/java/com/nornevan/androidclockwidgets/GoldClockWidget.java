/*
 * Renders a gold analog clock face into a bitmap and pushes it to every instance of this app
 * widget. The face can also carry a digital time, a custom text line and a ring of weather
 * forecasts. onReceive stores the context, records whether any instance exists while the screen is
 * interactive, and starts one static per-second CountDownTimer when none is running; each tick
 * calls updateWidget. updateWidget loads drawables once through initResources, reads settings and
 * cached weather from the "ACW" shared preferences, and paints layers back to front. A failed push
 * lowers a stored scale percent, so later renders come out smaller.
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

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;
import util.LocationHelper;

/**
 * Widget provider for the gold clock. The framework normally builds a fresh receiver instance for
 * each broadcast, so instance fields such as initialized and the loaded drawables live only as
 * long as their instance. The tick timer keeps alive the instance it captured. Static fields are
 * shared by every broadcast in the process.
 */
public class GoldClockWidget extends AppWidgetProvider {

    /**
     * Context from the latest onReceive. isScreenOn and onRestored read it, so onReceive must have
     * run in this process before either is called.
     */
    public static Context appContext;

    /**
     * scheduleAlarm and cancelAlarm both use this request code with the same intent action, so
     * cancel matches the PendingIntent that schedule created.
     */
    private final int alarmRequestCode = 123;
    private final int updateIntervalMs = 10000;
    /**
     * Replaced by Long.MAX_VALUE when the tick timer is built, so the countdown effectively never
     * reaches onFinish.
     */
    public static long timerDuration = 5000;
    public boolean updatePending = false;
    long startNanos = System.nanoTime();
    double lastTickValue = 0;

    /**
     * Set to 1000 just before the timer is built, giving one tick per second.
     */
    public static Integer tickInterval = 5000;
    /**
     * purchased and unlocked are both refreshed from DialogHelper.isPurchased at the start of
     * every updateWidget call. Together with videoActive they decide whether the locked overlay is
     * painted.
     */
    public static boolean purchased=false;
    public static boolean unlocked=false;
    public static boolean videoEnabled=false;
    /**
     * Reset to false on each update, then set true only while no purchase exists and the saved
     * video timestamp is under 24 hours old.
     */
    public static boolean videoActive;
    /**
     * Flips between 0 and 1 on each render that reaches the overlay check, so the locked icon
     * shows on every other such render.
     */
    public static int lockedIconCount=0;

    /**
     * One timer per process; null tells onReceive to build and start a new one.
     */
    static CountDownTimer tickTimer = null;
    private static Time receiveTime = null;
    private static Time tickTime = null;
    /**
     * Minute of the last broadcast and of the last tick; each tick copies tickMinute into
     * receiveMinute.
     */
    public static int receiveMinute = 0;
    public static int tickMinute = 0;
    /**
     * Gates all the Log.e diagnostics in this class and is on by default.
     */
    public static boolean debugLogging = true;
    /**
     * Written by every onReceive before super.onReceive dispatches, so onUpdate sees whether at
     * least one instance exists while the screen is interactive. onUpdate does nothing when it is
     * false.
     */
    public static boolean widgetActive = false;


    /**
     * Cached weather strings, read from weatherText0 to weatherText6 on each update, with "NA"
     * when a value is missing. They are treated as Celsius. currentTemp is later overwritten with
     * the formatted label that is drawn.
     */
    public static String currentTemp = "NA";
    public static String forecastTemp1 = "NA";
    public static String forecastTemp2 = "NA";
    public static String forecastTemp3 = "NA";
    public static String forecastTemp4 = "NA";
    public static String forecastTemp5 = "NA";
    public static String forecastTemp6 = "NA";

    /**
     * Drawable resource names, resolved at draw time through getIdentifier. An empty string means
     * no icon.
     */
    public static String currentWeatherIcon = "";
    public static String forecastIcon1 = "";
    public static String forecastIcon2 = "";
    public static String forecastIcon3 = "";
    public static String forecastIcon4 = "";
    public static String forecastIcon5 = "";
    public static String forecastIcon6 = "";

    /**
     * Scratch values for the temperature conversion, reused in turn for the current reading and
     * for each forecast slot.
     */
    public static String weatherUpdatedTime ="";
    public static String currentTempCelsius ="";
    public static String currentTempFahrenheit ="";
    public static Double fahrenheitValue = 0.0;


    /**
     * Guards initResources so drawables, fonts and metrics load once per provider instance.
     */
    public boolean initialized;
    public Resources resources;
    public DisplayMetrics displayMetrics;
    public SharedPreferences prefs;
    private Time currentTime;
    public int screenWidth;
    public int screenHeight;

    public Drawable baseBackground;
    private Drawable backgroundDrawable;
    private Drawable sixHourBackground;
    public  Drawable weatherIconDrawable;
    private Drawable circleLarge;
    private Drawable circleGold;
    private Drawable circleGoldLarge;


    public Typeface highSpeedFont;
    public TextPaint textPaint;


    public Drawable minuteArrow;
    public Drawable secondArrow;
    public Drawable hourArrow;
    public Drawable circleDrawable;
    
    public Drawable minuteArrowShadow;
    public Drawable secondArrowShadow;
    public Drawable hourArrowShadow;
    public Drawable centerDot;

    /**
     * Hand positions set in updateWidget. The fractional values fold in the seconds, so the hour
     * and minute hands sit between whole marks.
     */
    private float fractionalMinute;
    private float fractionalHour;
    private float currentSecond;

    /**
     * Percentage of the rendered bitmap size sent to the widget, read from scaleToUsegoldclock
     * with a default of 100. It is lowered and stored again after a failed push.
     */
    public int scalePercent;
    
    public String forecastText;
    double minutesPerHour = 60;
    double hourFactor = (1e6 * 100.0) / 60;


    /**
     * Loads every drawable the render uses, the text paint, the screen size and the highspeed font
     * into instance fields, then sets initialized. updateWidget calls it before touching any of
     * these. prefs is also set here, which is why onUpdate can read prefs only after an
     * updateWidget call.
     */
    private void initResources(Context context) {
        prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        currentTime = new Time();

        resources = context.getResources();

        baseBackground=resources.getDrawable(R.drawable.goldclock_background_nologo_1440);
        backgroundDrawable = resources.getDrawable(R.drawable.goldclock_background_nologo_1440);
        sixHourBackground = resources.getDrawable(R.drawable.goldclock_background_nologo_1440);
        circleDrawable = resources.getDrawable(R.drawable.goldclock_circle_1440);
        //dark circle
        circleLarge = resources.getDrawable(R.drawable.goldclock_circle_large_1440);
        //gold circle
        circleGold = resources.getDrawable(R.drawable.goldclock_circle_gold_1440);
        //gold circle large
        circleGoldLarge = resources.getDrawable(R.drawable.goldclock_circle_gold_large_1440);

        secondArrow = resources.getDrawable(R.drawable.goldclock_second_arrow_black_1440);
        secondArrowShadow = resources.getDrawable(R.drawable.goldclock_second_arrow_shadow_1440);
        minuteArrow = resources.getDrawable(R.drawable.goldclock_minute_arrow_1440);
        minuteArrowShadow = resources.getDrawable(R.drawable.goldclock_minute_arrow_shadow_1440);
        hourArrow = resources.getDrawable(R.drawable.goldclock_hour_arrow_1440);
        hourArrowShadow = resources.getDrawable(R.drawable.goldclock_hour_arrow_shadow_1440);
        centerDot = resources.getDrawable(R.drawable.goldclock_center_dot_1440);
        textPaint = new TextPaint();
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        highSpeedFont = (ResourcesCompat.getFont(context, R.font.highspeed));

        initialized = true;
    } 
    
    // Converts pixels to density independent pixels
    public static int pxToDp(int px) { return (int)(px/ Resources.getSystem().getDisplayMetrics().density); }


    //=========================================================
    // UPDATE WIDGET
    //=========================================================
    public void updateWidget(Context context, Boolean startAlarm)
    {
        //SETUP RESOURCES IF NOT INITED
        if (!initialized)
            initResources(context);



        //GET PURCHASE STATE
        purchased = DialogHelper.isPurchased();
        // Both flags take the same call's result, so unlocked equals purchased from here on.
        unlocked = DialogHelper.isPurchased();

        //GET VIDEO STATE
        videoActive=false;
        // Video mode lets an unpurchased user see the full face for a limited time after enabling
        // it.
        videoEnabled = prefs.getBoolean("goldclock_video",false);


        // goldclock_video_time is stored in seconds. For example, saved 1000 and now 87000 gives
        // diff 86000, which is below 86400, so video stays active.
        if(!purchased && videoEnabled==true)
        {
            long savedTime = prefs.getLong("goldclock_video_time",0);
            long now = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            long diff = now-savedTime;

            if (diff< (3600*24))
            {
                // Its been less than 24 hours so show the videos
                videoActive=true;

            }
            else
            {
                // After 24 hours both keys are cleared, so later updates skip this check until
                // video mode is enabled again.
                videoActive=false;
                prefs.edit().putBoolean("goldclock_video",false).apply();
                prefs.edit().putLong("goldclock_video_time",0).apply();
            }
        }

        // Scale percent defaults to 100, which means full size. The catch block near the end
        // stores smaller values.
        scalePercent = prefs.getInt("scaleToUsegoldclock", 100);
        boolean ShowSeconds = prefs.getBoolean("goldclock_secswitch", true);
        String theTexta = prefs.getString("goldclock_perstext1", "");
        boolean showWeather = prefs.getBoolean("goldclock_showWeather",true);
        boolean showFahrenheit = prefs.getBoolean("goldclock_fahrenheit",false);
        boolean show6hour = prefs.getBoolean("goldclock_6hour",true);
        boolean showBlack = prefs.getBoolean("goldclock_showLocation",false);
        boolean force24hour = prefs.getBoolean("goldclock_24h",false);
        boolean showDigital = prefs.getBoolean("goldclock_digitalClock",false);
        prefs.getString("weatherAddress","");
        // Weather values stay as strings. "NA" is checked before any parse, so a missing reading
        // never reaches parseDouble.
        currentTemp = prefs.getString("weatherText0","NA");
        forecastTemp1 = prefs.getString("weatherText1","NA");
        forecastTemp2 = prefs.getString("weatherText2","NA");
        forecastTemp3 = prefs.getString("weatherText3","NA");
        forecastTemp4 = prefs.getString("weatherText4","NA");
        forecastTemp5 = prefs.getString("weatherText5","NA");
        forecastTemp6 = prefs.getString("weatherText6","NA");

        currentWeatherIcon = prefs.getString("weatherIcon0","");
        forecastIcon1 = prefs.getString("weatherIcon1","");
        forecastIcon2 = prefs.getString("weatherIcon2","");
        forecastIcon3 = prefs.getString("weatherIcon3","");
        forecastIcon4 = prefs.getString("weatherIcon4","");
        forecastIcon5 = prefs.getString("weatherIcon5","");
        forecastIcon6 = prefs.getString("weatherIcon6","");

        weatherUpdatedTime = prefs.getString("weatherUpdated","");


        RemoteViews remoteViews = null;
        remoteViews = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.goldclock_widget);

        currentTime = new Time();
        currentTime.setToNow();
        int hours = currentTime.hour;
        int minutes = currentTime.minute;
        int seconds = currentTime.second;
        String hoursString;
        String minutesString;

        if (hours >= 10) {
            hoursString = Integer.toString(hours);
        } else {
            hoursString = String.format("0%s", hours);
        }
        // Minutes are zero-padded, so minute 5 becomes "05" for the digital time string.
        if (minutes >= 10) {
            minutesString = Integer.toString(minutes);
        } else {
            minutesString = String.format("0%s", minutes);
        }

        // For example, 3:30:45 gives fractionalMinute 30.75 and fractionalHour 3.5125. hours runs
        // 0 to 23, so an afternoon hour yields more than 360 degrees below, which the rotation
        // treats as the same position.
        fractionalMinute = (float) minutes + seconds / 60f;
        fractionalHour = (float) hours + (fractionalMinute) / 60f;
        currentSecond = seconds;


        Resources r = context.getResources();
        Drawable drawable=r.getDrawable(R.drawable.goldclock_background_nologo_1440);
        // The background's intrinsic pixel size sets the layout. All later offsets are fixed pixel
        // values relative to it.
        int backgroundWidth = drawable.getIntrinsicWidth();
        int backgroundHeight = drawable.getIntrinsicHeight();
        int clockWidth = circleDrawable.getIntrinsicWidth();
        int clockHeight = circleDrawable.getIntrinsicHeight();

        displayMetrics = context.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        // The size goes to dp and back. pxToDp truncates and applyDimension rounds, so the bitmap
        // can come out slightly smaller than the drawable. For example, 1440 px at density 2.75
        // gives 523 dp, then 1438.25 plus 0.5, truncated to 1438 px.
        int dpWidth=pxToDp(backgroundWidth);
        int dpHeight=pxToDp(backgroundHeight);


        int bitmapWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float) dpWidth,r.getDisplayMetrics()) + 0.5f);
        int bitmapHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float) dpHeight,r.getDisplayMetrics()) + 0.5f);

        // Canvas center. Every layer below is positioned relative to (x, y).
        int x=(bitmapWidth/2);
        int y=(bitmapHeight/2);
        Bitmap clockBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas clockCanvas = new Canvas(clockBitmap);

        int canvaswidth = clockCanvas.getWidth() / 2;
        int canvasheight = clockCanvas.getHeight() / 2;
        float descent = textPaint.descent();
        float ascent = textPaint.ascent();

        boolean scaled=false;
        // When the round trip shrank the bitmap, the canvas is scaled about its center by the
        // smaller ratio, so the full-size layout still fits. For example, 1438 over 1440 gives
        // about 0.9986.
        if (bitmapWidth<backgroundWidth || bitmapHeight<backgroundHeight) {
            // Calculate scale factors for width and height
            float scaleWidth = (float) bitmapWidth / backgroundWidth;
            float scaleHeight = (float) bitmapHeight / backgroundHeight;

            // Use the minimum scale factor to ensure the entire canvas is used
            float scale = Math.min(scaleWidth, scaleHeight);

            // Center the canvas content
            clockCanvas.save();
            clockCanvas.scale(scale, scale, x, y);
            scaled=true;
        }

        // All three background fields hold the same resource. When weather is off, the drawable
        // freshly loaded above is used instead. Each is centered on (x, y) at its intrinsic size.
        if (showWeather) {
            if (show6hour){
                drawable = sixHourBackground;
                sixHourBackground.setBounds(x - (backgroundWidth / 2), y - (backgroundHeight / 2), x + (backgroundWidth / 2), y + (backgroundHeight / 2));
            } else{
                drawable = backgroundDrawable;
                backgroundDrawable.setBounds(x - (backgroundWidth / 2), y - (backgroundHeight / 2), x + (backgroundWidth / 2), y + (backgroundHeight / 2));
            }
        }
        else {
            drawable.setBounds(x - (backgroundWidth / 2), y - (backgroundHeight / 2), x + (backgroundWidth / 2), y + (backgroundHeight / 2));
        }

        drawable.draw(clockCanvas);




        clockCanvas.save();


        Typeface riporno_font = (ResourcesCompat.getFont(context, R.font.riporno));
        Typeface saira_medium_font = ResourcesCompat.getFont(context, R.font.saira_medium);
        TextPaint textpaint2 = new TextPaint();

        textpaint2.setTextAlign(Paint.Align.CENTER);
        textpaint2.setAntiAlias(true);

        // Both badge variants take circleLarge's intrinsic size, so dark and gold occupy the same
        // box. The digital badge sits 280 px above center and the weather badge 280 px below.
        int Xlargecircle = circleLarge.getIntrinsicWidth();
        int Ylargecircle = circleLarge.getIntrinsicHeight();
        if (showDigital) {
            //draw outer circle
            if (showBlack) {
                circleLarge.setBounds(x - (Xlargecircle / 2), y - (Ylargecircle / 2) - 280, x + (Xlargecircle / 2), y + (Ylargecircle / 2) - 280);
                circleLarge.draw(clockCanvas);
            }
            else{
                circleGold.setBounds(x - (Xlargecircle / 2), y - (Ylargecircle / 2) - 280, x + (Xlargecircle / 2), y + (Ylargecircle / 2) - 280);
                circleGold.draw(clockCanvas);
            }
        }
        if (showWeather){

            //fahrenheit
            currentTempCelsius=currentTemp;
                if (showFahrenheit) {
                    if (!currentTemp.equals("NA")) {
                        fahrenheitValue = Double.parseDouble(currentTempCelsius) * 1.8 + 32;
                        currentTempFahrenheit = new DecimalFormat("0").format(fahrenheitValue);
                    } else
                        currentTempFahrenheit = "NA";
                 }


                // The badge colour picks the text colour: white on the dark circle, black on gold.
                if (showBlack){
                    circleLarge.setBounds(x - (Xlargecircle / 2), y - (Ylargecircle / 2) + 280, x + (Xlargecircle / 2), y + (Ylargecircle / 2) + 280);
                    circleLarge.draw(clockCanvas);
                    textpaint2.setColor(Color.WHITE);
                }
                else{
                    circleGold.setBounds(x - (Xlargecircle / 2), y - (Ylargecircle / 2) + 280, x + (Xlargecircle / 2), y + (Ylargecircle / 2) + 280);
                    circleGold.draw(clockCanvas);
                    textpaint2.setColor(Color.BLACK);
                }

                int Xweatherlogoo = 200;
                int Yweatherlogo = 200;

                // The icon name is turned into a resource id at runtime. The draw below uses the
                // same guard, so weatherIconDrawable is drawn only when it was just loaded for
                // this reading.
                if (currentWeatherIcon!=null && !"".equals(currentWeatherIcon))
                    weatherIconDrawable = r.getDrawable(context.getResources().getIdentifier(currentWeatherIcon, "drawable", context.getPackageName()));

                if (currentWeatherIcon!=null && !"".equals(currentWeatherIcon)) {
                    weatherIconDrawable.setBounds(x - (Xweatherlogoo / 2), y - (Yweatherlogo / 2) + 220, x + (Xweatherlogoo / 2), y + (Yweatherlogo / 2) + 220);
                    weatherIconDrawable.draw(clockCanvas);
                }

                //current temp
                if (showFahrenheit)
                    currentTemp=currentTempFahrenheit+"ºF ";
                else
                    currentTemp=currentTempCelsius+"ºC ";
                // The current temperature is centered horizontally at a fixed baseline of 1185 px.
                textpaint2.setTextSize(70);
                textpaint2.setTypeface(saira_medium_font);
                clockCanvas.drawText(currentTemp, canvaswidth, 1185, textpaint2);


                // Size 40 is replaced by 50 before any text uses it. The white colour lasts only
                // until each forecast pass sets its own colour.
                textpaint2.setTextSize(40);
                textpaint2.setColor(Color.WHITE);

                int t=50;
            textpaint2.setTextSize(t);
                if (show6hour)
                {
                    // Parallel arrays: slot i pairs icons[i] with weatherValues[i].
                    String[] icons = {forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};
                    String[] weatherValues = {forecastTemp1, forecastTemp2, forecastTemp3, forecastTemp4, forecastTemp5, forecastTemp6};
                    Xweatherlogoo=100;
                    Yweatherlogo=100;

                    for (int i=0;i<6;i++)
                    {
                        // Angles are measured clockwise from the positive x axis, because canvas y
                        // grows downward. Slot i sits at (hours + i - 2) times 30 degrees, plus
                        // 0.261799 rad (pi/12, that is 15 degrees). At hour 3, slot 0 lands at 45
                        // degrees and slot 5 at 195 degrees. The six slots span half the dial.
                        double angle = ((hours + i - 2) / 12d) * 360;//  diff from hours so that we start at offset and climb around
                        double rad = Math.toRadians(angle) + (0.261799);
                        int radius = 580;

                        // Each slot center lies 580 px from the clock center.
                        double offScreenWx = Math.cos(rad)*radius;
                        double offScreenWy = Math.sin(rad)*radius;
                        //use icons loop
                        if (forecastIcon6!=null && !"".equals(forecastIcon6)) {
                            weatherIconDrawable = r.getDrawable(context.getResources().getIdentifier(icons[i], "drawable", context.getPackageName()));

                            if (showBlack){
                                // Both variants are sized to circleDrawable's box, so the gold
                                // disc stretches to the same small footprint as the dark one.
                                circleDrawable.setBounds((int) offScreenWx - (clockWidth / 2)+x, (int) offScreenWy - (clockHeight / 2)+y, (int) offScreenWx + (clockWidth / 2)+x, (int) offScreenWy + (clockHeight / 2)+y);
                                circleDrawable.draw(clockCanvas);

                                textpaint2.setColor(Color.WHITE);
                            }
                            else{
                                circleGold.setBounds((int) offScreenWx - (clockWidth / 2)+x, (int) offScreenWy - (clockHeight / 2)+y, (int) offScreenWx + (clockWidth / 2)+x, (int) offScreenWy + (clockHeight / 2)+y);
                                circleGold.draw(clockCanvas);

                                textpaint2.setColor(Color.BLACK);
                            }

                            // The 100 px icon is raised 40 px above the slot center, and the label
                            // baseline sits 55 px below it.
                            weatherIconDrawable.setBounds((int) offScreenWx - (Xweatherlogoo / 2)+x, (int) offScreenWy - (Yweatherlogo / 2)+y-40, (int) offScreenWx + (Xweatherlogoo / 2)+x, (int) offScreenWy + (Yweatherlogo / 2)+y-40);
                            weatherIconDrawable.draw(clockCanvas);//draw weather forecast icon

                            //fahrenheit
                            currentTempCelsius=weatherValues[i];
                            if (showFahrenheit) {
                                if (!currentTempCelsius.equals("NA")) {
                                    fahrenheitValue = Double.parseDouble(currentTempCelsius) * 1.8 + 32;
                                    currentTempFahrenheit = new DecimalFormat("0").format(fahrenheitValue);
                                } else
                                    currentTempFahrenheit = "NA";
                            }

                            //forecast temperature text
                            if (showFahrenheit)
                                forecastText=currentTempFahrenheit+"ºF ";
                            else
                                forecastText=currentTempCelsius+"ºC ";


                            clockCanvas.drawText(forecastText, (((int) offScreenWx)) +x, (((int) offScreenWy)) +y+55,textpaint2);

                        }
                    }
                }
                //weather section
            }


        int textX = canvaswidth;
        descent = textpaint2.descent();
        ascent = textpaint2.ascent();
        // Vertical centering uses ascent and descent measured with the paint as it stands here,
        // before the riporno font and size 50 below take effect.
        int textY = (int) ((clockCanvas.getHeight() / 2) - ((descent + ascent) / 2.0f));
        textpaint2.setTypeface(riporno_font);
        textpaint2.setColor(Color.BLACK);
        textpaint2.setTextSize(50);



        // With the digital badge, the custom text sits 250 px left of center, and 10 px lower when
        // weather is off. Without the badge, it takes the badge's place 280 px above center.
        if (showDigital) {
            if (showWeather) {
                textX = canvaswidth - 250;
                clockCanvas.drawText(theTexta, textX, textY, textpaint2);
            } else {
                textX = canvaswidth - 250;
                textY += 10;
                clockCanvas.drawText(theTexta, textX, textY, textpaint2);
            }
        }
        else{
            textX = canvaswidth;
            textY -=280;
            clockCanvas.drawText(theTexta, textX, textY, textpaint2);
        }


        Date datenow = new Date();
        SimpleDateFormat sdf;

        // "H" gives 0 to 23 and "h" gives 1 to 12. Single digits are padded, so 9 becomes "09".
        if (force24hour) {
            sdf = new SimpleDateFormat("H");
        }

        else
        {
            sdf = new SimpleDateFormat("h");
        }

        String theHours = sdf.format(datenow) ;

        if (Integer.parseInt(theHours)<10)
        {
            theHours=String.format("0%s", theHours);

        }

        // For example, "09:05".
        String theTime = theHours + ":" + minutesString;

        textpaint2.setTypeface(riporno_font);
        textpaint2.setAntiAlias(true);
        textpaint2.setTextSize(70);
        textpaint2.setColor(Color.BLACK);
        if (showBlack)
            textpaint2.setColor(Color.WHITE);
        canvaswidth = clockCanvas.getWidth() / 2;
        canvasheight = clockCanvas.getHeight() / 2;
        descent = textpaint2.descent();
        ascent = textpaint2.ascent();
        // Centers the 70 px text on the canvas, then lifts it 278 px to the upper badge. It is
        // drawn only in digital mode, offset 3 px right and down.
        int timeY = (int) ((float) canvasheight - ((descent + ascent) / 2.0f));
        timeY = timeY - 278;
        
        if (showDigital)
            clockCanvas.drawText(theTime, canvaswidth + 3, timeY + 3, textpaint2);
        textpaint2.setColor(Color.BLACK);


        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(50);
        textpaint2.setColor(Color.BLACK);
        paint.setTypeface(saira_medium_font);
        paint.setTextAlign(Paint.Align.CENTER);


        // Pops the state saved after the optional scale, so the hand rotations start from the base
        // transform, scale included.
        clockCanvas.restore();

        clockCanvas.save();


        // Each hand is drawn twice. First its shadow is rotated about a pivot 15 px right and down
        // at alpha 140 of 255, then the hand is rotated about the true center. Each draw has its
        // own save and restore, so rotations don't add up. For example, fractionalHour 3.5125
        // gives 105.375 degrees.
        double hdegrees = fractionalHour / 12f * 360f;
        clockCanvas.rotate((float) hdegrees, x + 15, y + 15);
        hourArrow.getIntrinsicWidth();
        hourArrow.getIntrinsicHeight();
        int Xharrowshadow = hourArrowShadow.getIntrinsicWidth();
        int Yharrowshadow = hourArrowShadow.getIntrinsicHeight();
        hourArrowShadow.setBounds((x + 15) - (Xharrowshadow / 2), (y + 15) - (Yharrowshadow / 2), (x + 15) + (Xharrowshadow / 2), (y + 15) + (Yharrowshadow / 2));
        hourArrowShadow.setAlpha(140);
        hourArrowShadow.draw(clockCanvas);
        clockCanvas.restore();

        clockCanvas.save();

        hdegrees = fractionalHour / 12f * 360f;
        clockCanvas.rotate((float) hdegrees, x, y);

        int Xharrow = hourArrow.getIntrinsicWidth();
        int Yharrow = hourArrow.getIntrinsicHeight();
        hourArrow.setBounds(x - (Xharrow / 2), y - (Yharrow / 2), x + (Xharrow / 2), y + (Yharrow / 2));
        hourArrow.draw(clockCanvas);
        clockCanvas.restore();

        clockCanvas.save();

        // Minute hand at 6 degrees per fractional minute. For example, 30.75 gives 184.5 degrees.
        hdegrees = fractionalMinute / 60f * 360f;
        clockCanvas.rotate((float) hdegrees, x + 15, y + 15);
        int Xmarrowshadow = minuteArrowShadow.getIntrinsicWidth();
        int Ymarrowshadow = minuteArrowShadow.getIntrinsicHeight();
        minuteArrowShadow.setBounds((x + 15) - (Xmarrowshadow / 2), (y + 15) - (Ymarrowshadow / 2), (x + 15) + (Xmarrowshadow / 2), (y + 15) + (Ymarrowshadow / 2));
        minuteArrowShadow.setAlpha(140);
        minuteArrowShadow.draw(clockCanvas);
        clockCanvas.restore();


        clockCanvas.save();

        hdegrees = fractionalMinute / 60f * 360f;
        clockCanvas.rotate((float) hdegrees, x, y);
        int Xmarrow = minuteArrow.getIntrinsicWidth();
        int Ymarrow = minuteArrow.getIntrinsicHeight();
        minuteArrow.setBounds(x - (Xmarrow / 2), y - (Ymarrow / 2), x + (Xmarrow / 2), y + (Ymarrow / 2));
        minuteArrow.draw(clockCanvas);
        clockCanvas.restore();

        clockCanvas.save();
        if (ShowSeconds) {

            // 6 degrees per whole second, so 45 s gives 270 degrees. The hand jumps once per
            // one-second tick.
            float degrees = currentSecond * 6;
            clockCanvas.rotate(degrees, x + 15, y + 15);
            int Xsarrowshadow = secondArrowShadow.getIntrinsicWidth();
            int Ysarrowshadow = secondArrowShadow.getIntrinsicHeight();
            secondArrowShadow.setBounds((x + 15) - (Xsarrowshadow / 2), (y + 15) - (Ysarrowshadow / 2), (x + 15) + (Xsarrowshadow / 2), (y + 15) + (Ysarrowshadow / 2));
            secondArrowShadow.setAlpha(140);
            secondArrowShadow.draw(clockCanvas);
            clockCanvas.restore();

            clockCanvas.save();
            int Xsarrow = 0;
            int Ysarrow = 0;
            degrees = currentSecond * 6;
            clockCanvas.rotate(degrees, x, y);
            Xsarrow = secondArrow.getIntrinsicWidth();
            Ysarrow = secondArrow.getIntrinsicHeight();
            secondArrow.setBounds(x - (Xsarrow / 2), y - (Ysarrow / 2), x + (Xsarrow / 2), y + (Ysarrow / 2));
            secondArrow.draw(clockCanvas);
            clockCanvas.restore();
            
            // The center dot is drawn over all hands, and only when seconds are shown.
            clockCanvas.save();

            Xsarrow = centerDot.getIntrinsicWidth();

            Ysarrow = centerDot.getIntrinsicHeight();

            centerDot.setBounds(x - (Xsarrow / 2), y - (Ysarrow / 2), x + (Xsarrow / 2), y + (Ysarrow / 2));
            centerDot.draw(clockCanvas);
        }
        // The locked overlay needs no purchase and no active video unlock. lockedIconCount then
        // lets it paint on alternate renders only.
        if (!purchased){
            if (!videoActive) {
                if (!unlocked) {
                    if (lockedIconCount < 1) {
                        drawable = r.getDrawable(R.drawable.locked);
                        int Xlocked = drawable.getIntrinsicWidth();
                        int Ylocked = drawable.getIntrinsicHeight();
                        drawable.setBounds(x - (Xlocked / 2), y - (Ylocked / 2), x + (Xlocked / 2), y + (Ylocked / 2));
                        drawable.draw(clockCanvas);
                        lockedIconCount++;
                    } else {
                        lockedIconCount = 0;
                    }
                }
            }
        }

        if (scaled==true)
            clockCanvas.restore();



        if (debugLogging==true) {
            Log.e("goldclock", "scaleToUse: " + scalePercent);
        }


        //change background widget image
        if (scalePercent <100)
        {
            // Scaling keeps the aspect ratio. For example, 1438 square at 90 gives 1294.2,
            // truncated to 1294 for both sides.
            int newHeight=clockBitmap.getHeight()*scalePercent/100;
            int newWidth=clockBitmap.getWidth()*newHeight/clockBitmap.getHeight();

            Bitmap clockBitmap2 = Bitmap.createScaledBitmap(clockBitmap, newWidth, newHeight, false);
            remoteViews.setImageViewBitmap(R.id.imageView23, clockBitmap2);
        }
        else {
            remoteViews.setImageViewBitmap(R.id.imageView23, clockBitmap);
        }
        // Targets all instances of this provider class, not a single widget id.
        ComponentName componentName = new ComponentName(context.getPackageName(), this.getClass().getName());
        Context appcontext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appcontext);

        // A partial update merges into the views set by onUpdate, so the click intent attached
        // there survives bitmap refreshes.
        try {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
            // When the push throws, the stored scale drops by 1, or by 10 on screens under 769 px
            // wide. Later renders shrink step by step, for example from 100 to 99 or to 90.
            scalePercent = scalePercent - 1;
            if (widthPixels < 769)
                scalePercent = scalePercent - 9;

            if (debugLogging==true) {
                Log.e("goldclock", "scaleToUse: " + scalePercent);
            }

            prefs.edit().putInt("scaleToUsegoldclock", scalePercent).apply();

        }



        // scheduleAlarm is passed false, so it builds the PendingIntent but sets no alarm.
        if (startAlarm)
            scheduleAlarm(context, false);

    }

    /**
     * Reads appContext, so it needs an earlier onReceive. Interactive means the device is awake
     * for user input, not only that the display is lit.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Sets an exact RTC alarm only when startAlarm is true. Its absolute time of 200 ms after the
     * epoch is already past, so AlarmManager delivers the AUTO_UPDATE broadcast at once. RTC
     * alarms don't wake a sleeping device.
     */
    public void scheduleAlarm(Context context, Boolean startAlarm) {

        if (debugLogging == true)
            Log.e( "goldclock", "startalarm - start - shouldstart: "+startAlarm);

        Intent alarmIntent = new Intent(context, GoldClockWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent pending = PendingIntent.getBroadcast( context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE  | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(startAlarm)
        {
            alarmManager.setExact(AlarmManager.RTC, 200, pending);
        }

    }

    /**
     * Builds an equal intent with the same component, action and request code, so the
     * PendingIntent lookup matches and any pending AUTO_UPDATE alarm is cancelled.
     */
    public void cancelAlarm(Context context) {

        if (debugLogging == true)
            Log.e( "goldclock", "stopalarm - start ");

        Intent alarmIntent = new Intent(context, GoldClockWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent pending = PendingIntent.getBroadcast( context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE  | PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        if (debugLogging == true)
        Log.e( "goldclock", "ondeleted - start - widgetids: "+appWidgetIds.length);

        super.onDeleted( context, appWidgetIds );
    }

    /**
     * Called when the last instance is removed. The render passes true, but updateWidget calls
     * scheduleAlarm with false, so no alarm is set here.
     */
    @Override
    public void onDisabled(Context context) {

        if (debugLogging == true)
            Log.e( "goldclock", "ondisabled - start ");

        updateWidget(context, true);
        cancelAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (tickTimer != null) tickTimer.cancel();
        tickTimer = null;

    }

    /**
     * On SDK levels above R, the foreground service starts only when ForegroundPolicy allows it.
     * From O through R it starts as a foreground service without that check, and below O as a
     * plain service.
     */
    @Override
    public void onEnabled(Context context) {
        if (debugLogging == true)
            Log.e( "goldclock", "onenabled - start");

        updateWidget(context, false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ForegroundPolicy.canStartForegroundService(context))
                context.startForegroundService(new Intent(context, ForegroundService.class));
        }

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService( new Intent( context, ForegroundService.class ) );
        else
            context.startService( new Intent( context, ForegroundService.class ) );

    }

    /**
     * Runs for every broadcast to this provider. It refreshes shared state, may restart the
     * service, and ensures the tick timer exists before the base class dispatches to onUpdate and
     * the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        appContext = context;

        receiveTime = new Time();
        receiveTime.setToNow();
        receiveMinute = receiveTime.minute;
        String action = intent.getAction();

        // Recomputed on each broadcast, so onUpdate acts only while an instance exists and the
        // device is interactive.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GoldClockWidget.class)).length > 0 && isScreenOn() ) {
            widgetActive=true;
        } else {
            widgetActive=false;
        }

        if (debugLogging == true)
            Log.e( "goldclock", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive + "");

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
            if (debugLogging==true)
                Log.e( "goldclock", "onreceive - IF - APPWIDGET_UPDATE");
        }

        // This action restarts the foreground service with the same version rules as onEnabled.
        if (intent.getAction().equals( "AUTO_UPDATE_FOREGROUND_KILLED" ))
        {
            if (debugLogging == true)
                Log.e( "goldclock", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context))
                    context.startForegroundService(new Intent(context, ForegroundService.class));
            }

            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService( new Intent( context, ForegroundService.class ) );
            else
                context.startService( new Intent( context, ForegroundService.class ) );

        }

        // There is one static timer per process. It is created on the first receive and captures
        // that call's context and this provider instance. Later receives reuse it until onFinish
        // or onDisabled clears it.
        if(tickTimer == null)
        {
            if (debugLogging==true)
            Log.e( "goldclock", "onreceive - countdowntimer - not null - starting" );

            SharedPreferences timerPrefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            timerPrefs.getBoolean("goldclock_secswitch", false);

            // About 292 million years in milliseconds, so the timer runs until cancelled.
            timerDuration = Long.MAX_VALUE;

            tickInterval = 1000;
            tickTimer = new CountDownTimer(timerDuration,tickInterval){

                @Override
                public void onTick(long millisUntilFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;
                    // Ticks render only while an instance exists and the device is interactive.
                    // Otherwise a tick costs just this check.
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GoldClockWidget.class)).length > 0 && isScreenOn() ) {
                        // update the widget.
                        updateWidget(context, false);
                    }
                    receiveMinute = tickMinute;
                }

                @Override
                public void onFinish() {
                    if (debugLogging==true)
                        Log.e( "goldclock", "onrecive - timer - onFinish");
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GoldClockWidget.class)).length > 0 && isScreenOn() ) {
                        // update the widget.
                        updateWidget(context, false);
                    }
                    // Clearing the field lets the next onReceive build a fresh timer.
                    tickTimer.cancel();
                    tickTimer=null;
                }
            };
            tickTimer.start();
        }

        intent.getAction().equals( "AUTO_UPDATE_SAFETY" );
        // The base class dispatches the broadcast to onUpdate, onEnabled, onDisabled, onDeleted or
        // onRestored as its action requires.
        super.onReceive(context, intent);
    }

    /**
     * Called after widgets are restored from a backup with new ids. Configured flags are remapped,
     * then every current instance without a configured flag is removed.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging==true)
            Log.e("goldclock", "onrestored - start - newwidgetids: "+newWidgetIds.length );

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // This host object is used only to delete widget ids.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        // Reads prefs through appContext, which onReceive set before dispatching here.
        SharedPreferences prefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        int[] localWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, GoldClockWidget.class));
        boolean anyWidgetConfigured = false;
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (prefs.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                prefs.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // anyWidgetConfigured only chooses which log line follows. Unconfigured ids are deleted
        // inside this loop either way.
        for( int i = 0; i < localWidgetIds.length; i++ ) {
            int id = localWidgetIds[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + id );

            boolean isAppWidgetConfigured = prefs.getBoolean( String.format( "appwidget%d_configured", id ), false );
            if (isAppWidgetConfigured) {
                anyWidgetConfigured = true;
            }
            else {
                appWidgetHost.deleteAppWidgetId(id);
            }
        }

        if (anyWidgetConfigured) {
            Log.println(Log.ASSERT, "onrestored", "WidgetId OK");
        }
        else {
            Log.println(Log.ASSERT, "onrestored", "WidgetId NOT OK DELETED");
        }

        // One render after the cleanup refreshes the instances that remain.
        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);

    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debugLogging==true)
            Log.e("goldclock", "onupdate - start - widgetids: "+appWidgetIds.length );

        // Skipped entirely unless the preceding onReceive found an instance and an interactive
        // device.
        if (widgetActive==true) {
            ComponentName componentName = new ComponentName(context, GoldClockWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.goldclock_widget);

            // Register an onClickListener
            Intent clickIntent = new Intent(context, SplashActivity.class);
            clickIntent.putExtra("widget", true);
            clickIntent.putExtra("show_relaunch", false);
            IntentHelper.putTargetActivity(clickIntent, com.nornevan.androidclockwidgets.GoldClockWidgetConfigureActivity.class);

            PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.imageView23, clickPendingIntent);
            // The full update must come before updateWidget. It sets the click handler, and the
            // partial update then only replaces the bitmap.
            appWidgetManager.updateAppWidget(componentName, remoteViews);

            updateWidget(context, false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context))
                    context.startForegroundService(new Intent(context, ForegroundService.class));
            }

            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService( new Intent( context, ForegroundService.class ) );
            else
                context.startService( new Intent( context, ForegroundService.class ) );


            // prefs is the instance field set by initResources, which the updateWidget call above
            // guarantees.
            boolean forceUpdateWeather = false;
            boolean showWeather = prefs.getBoolean("goldclock_showWeather",true);
            if (showWeather) {
                long timeGot = prefs.getLong("weatherTimeGot", 0);
                // Weather refreshes when the last fetch is older than 900 s, or 7200 s when
                // weatherOverload is set, or when there has never been a fetch. For example,
                // timeGot 1000 and now 2000 gives 1000, which is over 900, so LocationHelper is
                // asked for new data.
                long timePeriod = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timeGot;
                long updateGap = 60 * 15;
                boolean overloadRefresh = prefs.getBoolean("weatherOverload", false);
                if (overloadRefresh)
                    updateGap = 60 * 120;
                if (debugLogging == true)
                    Log.e("Weather", "timeperiod: " + timePeriod+" timegot: "+timeGot+" Update Sec: " + updateGap);
                if (timePeriod > updateGap || timeGot == 0)
                    forceUpdateWeather = true;

                if (forceUpdateWeather)
                    LocationHelper.requestWeatherUpdate(context);
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

}
