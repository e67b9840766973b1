/*
 * Draws an analog meter clock face into a bitmap and pushes it to every instance of this
 * home-screen widget. updateWidget reads its options from the "ACW" shared preferences. It paints
 * the background, the custom texts, the date, the battery level and the month name, then the
 * rotated hour, minute, optional second and weekday hands, and sends the result with
 * partiallyUpdateAppWidget. onReceive sets the static appContext and hasWidgets before anything
 * else, because isScreenOn and onUpdate read them. It then keeps one static CountDownTimer that
 * redraws every second while widgets exist and the screen is interactive. onUpdate, onEnabled and
 * the "AUTO_UPDATE_FOREGROUND_KILLED" action also start ForegroundService.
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
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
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
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import util.IntentHelper;
import util.ForegroundPolicy;

/**
 * Implementation of App Widget functionality.
 */
public class AnalogMeterWidget extends AppWidgetProvider {

    /**
     * Percentage the finished bitmap is shrunk to, read from key "scaleToUseanalogmeter" with
     * default 100; it is lowered and saved back whenever pushing the bitmap throws.
     */
    private int scaleToUse;
    public boolean enabled = false;

    private Time time;
    private float minuteFraction;
    private float hourFraction;
    private float seconds;
    /**
     * Same request code in scheduleAlarm and cancelAlarm, so both address one PendingIntent.
     */
    private final int alarmRequestCode = 123;
    private final int refreshInterval = 10000;
    /**
     * Replaced by Long.MAX_VALUE in onReceive just before the timer is built.
     */
    public static long countdownMillis = 5000;
    public static boolean videoEnabled;
    public static boolean videoActive;
	private static Time currentTime;
	private static Time tickTime;
	public static int currentMinute;
	public static int tickMinute;
	/**
	 * Set at the start of every onReceive; isScreenOn and onRestored read it, so they depend on a
	 * broadcast having arrived first.
	 */
	public static Context appContext;
    public static Integer tickInterval = 5000;
	
	public static Integer startCount = 0;
    Calendar calendar = Calendar.getInstance();
    public static boolean updating = false;
    public static int lockedCount = 0;
    /**
     * Static so one timer outlives the receiver instance that made it; null means none is running,
     * and onReceive builds one only then.
     */
    static CountDownTimer countDownTimer = null;

    public static boolean debugLog = true;
    /**
     * Weekday hand angle in degrees, from -90 for the first day of the week to +90 for the last,
     * 30 per day.
     */
    public static int dayRotation = 0;

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only returns the
     * last such intent; nothing stays registered.
     */
    public static int getBatteryLevel(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, intentFilter);

        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The float cast keeps the division from truncating: level 45, scale 100 gives 0.45 * 100
        // = 45, where integer division would give 0.
        return (int) (((float) level / scale) * 100.0f);
    }
	
	/**
	 * Uses the static appContext, so onReceive must have run before this is called.
	 */
	public boolean isScreenOn() {
    final PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    return powerManager.isInteractive();
    }
    public static boolean hasWidgets = false;

    long lastFrameNanos = System.nanoTime();
    double frameDelta = 0, divisor = 60;
    /**
     * 1e8 / 60 is about 1666666.7 ns, so a one-second gap between updateWidget calls gives
     * frameDelta = 1e9 / 1666666.7 = 600.
     */
    double timeScale = (double) 100000000 / divisor;

    /**
     * Renders the whole face at the current time. When rw is true it then calls
     * scheduleAlarm(context, false).
     */
    public void updateWidget(Context context, Boolean rw) {
	
    long nowNanos = System.nanoTime();
    frameDelta = (double) (nowNanos - lastFrameNanos) / timeScale;
    lastFrameNanos = nowNanos;
	
		long startTime = System.nanoTime();
		
        SharedPreferences prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
		
		updating = true;
        videoActive = false;
        videoEnabled = prefs.getBoolean("analogmeter_video",false);
		if (!updating && videoEnabled) {
        long videostartsec = prefs.getLong("analogmeter_video_time", (long) 0);
        long nowsec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()); 
        if (nowsec - videostartsec < (int) 86400) {
			videoActive = true;
        }
		else // more than 86400s then disable video
		{
			videoActive = false;
			
			prefs.edit().putBoolean("analogmeter_video", false).apply(); // Disable video
            prefs.edit().putLong("analogmeter_video_time", 0).apply();
			
		}
		}
		
        // The concatenation gives the single key "scaleToUseanalogmeter", the same key the catch
        // block below writes.
        scaleToUse = prefs.getInt("scaleToUse" + "analogmeter"  , 100 );
        boolean secswitch = prefs.getBoolean("analogmeter_secswitch" , false);
        boolean perspective = prefs.getBoolean("analogmeter_perspective" , false);
        boolean tformat24 = prefs.getBoolean("analogmeter_24h" , false);
        String textper1 = prefs.getString("analogmeter_perstext1" ,"");
        String textper2 = prefs.getString("analogmeter_perstext2" ,"");
        Date currentdate = new Date();
		calendar.setTime(currentdate);
        // Locale dependent; it picks both the background variant and which weekday sits at -90
        // degrees in the mapping further down.
        int firstdayofw = calendar.getFirstDayOfWeek();

        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.analogmeter_widget);
 
        time = new Time();
        time.setToNow();

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        int day = time.monthDay;

        String hourdigital = hour >= 10 ? Integer.toString(hour) : String.format("0%s", Integer.toString(hour));
        String minutedigital = minute >= 10 ? Integer.toString(minute) : String.format("0%s", Integer.toString(minute));

        // At 14:30:45 minuteFraction is 30 + 45/60 = 30.75 and hourFraction is 14 + 30.75/60 =
        // 14.5125, so both hands move smoothly between whole units.
        minuteFraction = minute + (float) second / 60f;
        hourFraction = hour + minuteFraction / 60f;
        seconds = second;
       
	    Resources r = context.getResources();
        Drawable draw;
        // The Sunday-first background is paired with the Sunday-first angle table below, so the
        // printed weekdays line up with the hand.
        if (firstdayofw==Calendar.SUNDAY) { draw = r.getDrawable(R.drawable.analogmeter_bkg2_1440); }
        else { draw = r.getDrawable(R.drawable.analogmeter_bkg_1440); }

        int imgW = draw.getIntrinsicWidth();
        int imgH = draw.getIntrinsicHeight();

        // The pixel size goes to dp with the system density and back to pixels with the resources
        // density, rounding by +0.5. With both densities at 3.0, 1440 px becomes 480 dp and then
        // 1440 px again.
        int adjustImgW = pxToDp(imgW);
        int adjustImgH = pxToDp(imgH);

        int newWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adjustImgW, r.getDisplayMetrics()) + 0.5f);
        int newHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adjustImgH, r.getDisplayMetrics()) + 0.5f);
		
		// Centre of the unperspective face; every hand pivots on it or on a point 242 px above or
		// below it.
		int cx = newWidth / 2;
        int cy = newHeight / 2;
		
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		// With perspective on, screens below 769 px wide get a bitmap half as wide (cx). Wider
		// screens get one twice as tall, to hold the skewed face.
		if (perspective==true) {
			if (screenWidth < 769) {
			   newWidth = cx;
				  } else { newHeight = newHeight * 2;
		}

		}

        Bitmap tempBitmap = Bitmap.createBitmap(newWidth , newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBitmap);

		
		  if ( perspective==true) {
		Matrix ma = new Matrix();
		if (screenWidth < 769) {
		     // Maps the 1440x506 rectangle onto a trapezoid 720 wide whose right edge shrinks from
		     // 0-506 to 100-406, so the face recedes to the right.
		     ma.setPolyToPoly(new float[]{0, 0, 0, 506, 1440, 0, 1440, 506}, 0, new float[]{0,0, 0,506, 720,100, 720,406}, 0, 4);	  
		} else {
             // Stretches the 1440 square to 2880 high, with the left edge squeezed to 400-2440 and
             // the right edge spanning 0-2880, which fills the doubled height.
             ma.setPolyToPoly(new float[]{0,0, 0,1440, 1440,0, 1440,1440}, 0, new float[]{0,400, 0,2440, 1440,0, 1440,2880}, 0, 4);
          };
		canvas.setMatrix(ma);
		
		  }
	    
		Boolean clipped = false;

        if (perspective==false) {
             // Without perspective, a target smaller than the drawable is scaled about the centre
             // by the tighter ratio: 1080 wide for a 1440 image gives 0.75. clipped records this
             // extra save so the end of the method can undo it.
             if ((newWidth < imgW) || (newHeight < imgH)) {
                float ratio = Math.min((float) newWidth / imgW, (float) newHeight / imgH);
                canvas.save();
                canvas.scale(ratio, ratio, cx, cy);
		        clipped = true;
             }
		  }

        // Bounds use the intrinsic size centred on (cx, cy), so the scale or matrix set above, not
        // the bounds, fits the image to the bitmap.
        int left = cx - (imgW/2);
        int right = cx + (imgW/2);
        int top = cy - (imgH/2);
        int bottom = cy + (imgH/2);

        draw.setBounds(left, top, right, bottom);
        draw.draw(canvas);
		// This saved state is what the restore after the hour hand returns to, undoing that
		// rotation.
		canvas.save();
		
		Typeface dbfont;
		
		 dbfont = ResourcesCompat.getFont(context,R.font.opensans_regular);
		
		 SimpleDateFormat hourFormat;
		 if (tformat24 == true) { hourFormat = new SimpleDateFormat("H");}
		 else { hourFormat = new SimpleDateFormat("h"); };
         hourFormat.format(currentdate);
		 
        TextPaint paint2 = new TextPaint();
        paint2.setAntiAlias(true);
        paint2.setLetterSpacing((float) 0.1);
        paint2.setTextSize((float) 50);
		paint2.setColor(0xFF69696A);
        paint2.setTypeface(dbfont);
		paint2.setTextAlign(Paint.Align.CENTER);

        // The two texts sit at cx/2+30 and 3cx/2-30, symmetric about cx; with cx = 720 that is x =
        // 390 and x = 1050.
        canvas.drawText(textper1 ,((cx/2)+30),cy-20, paint2);
		canvas.drawText(textper2 ,((cx/2)+cx-30),cy-20, paint2);

        TextPaint paint3 = new TextPaint();
        paint3.setAntiAlias(true);
        paint3.setLetterSpacing((float) 0);
		paint3.setColor(0xFF69696A);
        paint3.setTypeface(dbfont);
		paint3.setTextAlign(Paint.Align.CENTER);
		SimpleDateFormat dateFormat;
		dateFormat = new SimpleDateFormat("d");
        String showDate = dateFormat.format(currentdate);
		paint3.setTextSize((float) 100);
        // The fixed y values here and below (496, 988, 570) assume the face's 1440-unit layout.
        canvas.drawText(showDate, cx, 496, paint3);

		 int mLevel = getBatteryLevel(context);
                String batteryLevel = "";
                batteryLevel = mLevel + "%";

		paint3.setTextSize((float) 80);
		// Integer division, so the battery text baseline is at y = 988.
		canvas.drawText(batteryLevel, cx, 1976/2, paint3);
		
		paint3.setTextSize((float) 35);
		// "MMMM" yields the full month name in the default locale; it is uppercased and any
		// periods are removed before drawing.
		String fname = "MMMM";
		SimpleDateFormat format = new SimpleDateFormat(fname);
		String newDate = format.format(currentdate);
		newDate = newDate.toUpperCase();
		newDate = newDate.replace(".","");
		float sWidth = paint2.measureText(newDate);
		canvas.drawText(newDate, cx, (float) (570), paint3); // month name

		// hours
		currentdate = new Date();
		// The dial covers 24 hours, so each hour is 15 degrees and noon points straight up. At
		// 6:30 hourFraction is 6.5, giving 6.5/24*360-180 = -82.5 degrees; midnight gives -180.
		canvas.rotate((hourFraction / 24) * 360 -180, cx, cy);
		draw =  r.getDrawable(R.drawable.analogmeter_hour_1440);
		
		imgW = draw.getIntrinsicWidth();
        imgH = draw.getIntrinsicHeight();
		
		// The hand image is centred on (cx, cy), so the rotation above turns it about its own
		// middle.
		left = cx - (imgW/2);
        right = cx + (imgW/2);
        top = cy - (imgH/2);
        bottom = cy + (imgH/2);
		
		draw.setBounds(left, top, right, bottom);
        draw.draw(canvas);
        // Returns to the state saved after the background, so later hands start unrotated.
        canvas.restore();

		// seconds
		canvas.save();
		if (secswitch == true) {
		// 6 degrees per second about (cx, cy+242), the lower sub-dial: 45 s gives 270 degrees.
		canvas.rotate(seconds * 6 , (float) cx, (cy+242));
		draw =  r.getDrawable(R.drawable.analogmeter_min_1440);
		
		imgW = draw.getIntrinsicWidth();
        imgH = draw.getIntrinsicHeight();

		left = cx - (imgW/2);
        right = cx + (imgW/2);
        top = cy - (imgH/2);
        bottom = cy + (imgH/2);
		
		// Reuses the minute image, 30 px narrower on each side and shifted down 242 so its centre
		// sits on the pivot.
		draw.setBounds(left+30, top+242, right-30, bottom+242);
        draw.draw(canvas);
        canvas.restore();
		canvas.save();
		}
		canvas.save();
		canvas.restore();

		// The minute hand shares the lower sub-dial pivot: a minuteFraction of 30.75 gives 30.75 /
		// 60 * 360 = 184.5 degrees.
		canvas.rotate(minuteFraction  / 60f * 360f , (float) cx, cy+242);
		draw =  r.getDrawable(R.drawable.analogmeter_min_1440);
		
		imgW = draw.getIntrinsicWidth();
        imgH = draw.getIntrinsicHeight();

		left = cx - (imgW/2) ;
        right = cx + (imgW/2) ;
        top = cy - (imgH/2) ;
        bottom = cy + (imgH/2) ;

		draw.setBounds(left, top+242, right, bottom+242);
        draw.draw(canvas);
        canvas.restore();
		
		// day rotate
		canvas.save();

        // calendar was set to currentdate at the top, so this is today's weekday.
        int day1 = calendar.get(Calendar.DAY_OF_WEEK);

        // Seven days spread over a 180 degree arc in 30 degree steps. When the week starts on
        // Sunday, Sunday is -90 and Saturday is +90; otherwise Monday is -90 and Sunday is +90.
        if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.SUNDAY  ) {  dayRotation = -90; }
        else if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.MONDAY) { dayRotation = -60;}
        else if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.TUESDAY) { dayRotation = -30; }
        else if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.WEDNESDAY) { dayRotation = 0; }
        else if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.THURSDAY) { dayRotation = 30; }
        else if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.FRIDAY) { dayRotation = 60; }
        else if (firstdayofw==Calendar.SUNDAY && day1 == Calendar.SATURDAY) { dayRotation = 90; }

        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.MONDAY) { dayRotation = -90; }
        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.TUESDAY) { dayRotation = -60; }
        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.WEDNESDAY) { dayRotation = -30; }
        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.THURSDAY) { dayRotation = 0; }
        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.FRIDAY) { dayRotation = 30; }
        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.SATURDAY) { dayRotation = 60; }
        else if (firstdayofw!=Calendar.SUNDAY && day1 == Calendar.SUNDAY) { dayRotation = 90; }
		
		// Upper sub-dial: the pivot is 242 above centre and the bounds below are shifted up by the
		// same amount.
		canvas.rotate(dayRotation, (float) cx, (cy-242));
		draw =  r.getDrawable(R.drawable.analogmeter_day_1440);
		
		imgW = draw.getIntrinsicWidth();
        imgH = draw.getIntrinsicHeight();

		left = cx - (imgW/2) ;
        right = cx + (imgW/2) ;
        top = cy - (imgH/2) ;
        bottom = cy + (imgH/2) ;

		draw.setBounds(left, top-242, right, bottom-242);
        draw.draw(canvas);
        canvas.restore();
		
		canvas.save();

        // lock overlay, drawn on alternating updates
        if ((!updating) && videoActive == false) {
		if (lockedCount < 1) {
        draw =  r.getDrawable(R.drawable.locked);
        imgW = draw.getIntrinsicWidth();
        imgH = draw.getIntrinsicHeight();
        left = cx - (imgW/2);
        right = cx + (imgW/2);
        top = cy - (imgH/2);
        bottom = cy + (imgH/2);

        draw.setBounds(left, top, right, bottom);
        draw.draw(canvas);
        lockedCount = lockedCount + 1;
		} else { lockedCount = 0; }
        }
        
        // Undoes the scale save made when the face was shrunk to fit.
        if (clipped == true) {
            canvas.restore();
		}
		

        if (debugLog) Log.e("analogmeter","scaleToUse: " + scaleToUse);

        // Height scales by the percentage and width follows the aspect ratio: a 1440x1440 bitmap
        // at 90 becomes 1296x1296, without filtering.
        if (scaleToUse < 100) {
            int height = tempBitmap.getHeight() * scaleToUse / 100;
            int width = tempBitmap.getWidth() * height / tempBitmap.getHeight();
            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, false);
            views.setImageViewBitmap(R.id.imageView7, tempBitmap);
        } else {
            views.setImageViewBitmap(R.id.imageView7, tempBitmap);
			}
        // Built from the runtime class name, so every instance of this provider receives the same
        // views.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
		AppWidgetManager  appWidgetManager = AppWidgetManager.getInstance((context.getApplicationContext()));
		
        long millis = (System.nanoTime() - startTime) / 1000000L;
		
	 try {
            // partiallyUpdateAppWidget merges the views into each instance's existing ones. Any
            // exception, for example from a bitmap too large for the update, lowers scaleToUse by
            // 1, or by 10 on screens below 769 px. The value is saved so the next draw is smaller,
            // e.g. 100 becomes 90 on a narrow screen.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
        } catch (Exception e) {
            e.printStackTrace();
			scaleToUse = scaleToUse - 1;
            if (screenWidth < 769) {    scaleToUse = scaleToUse - 9;     }
            if (debugLog) Log.e("analogmeter","scaleToUse: " + scaleToUse);
            prefs.edit().putInt("scaleToUse" + "analogmeter", scaleToUse).apply();
        }
		
       if (rw == true) {
        scheduleAlarm(context,false);
       }
    }

    /**
     * Builds the "AUTO_UPDATE" broadcast for this class under alarmRequestCode. Only when
     * skipSecond is true does it set an exact RTC alarm; its trigger time of 200 ms after the
     * epoch is long past, so AlarmManager delivers it at once.
     */
    public void scheduleAlarm(Context context, Boolean skipSecond ) {

        Intent intent = new Intent(context, AnalogMeterWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,alarmRequestCode,intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); 

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (skipSecond) {
            alarmManager.setExact(AlarmManager.RTC,200, alarmPendingIntent);
        }
    }

    /**
     * Same class, action and request code as scheduleAlarm, so the PendingIntent matches the one
     * set there and the cancel reaches it.
     */
    public void cancelAlarm(Context context) {
        if (debugLog) {if (debugLog) Log.e("analogmeter", "stopalarm - start " );} 
        Intent intent = new Intent(context, AnalogMeterWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,alarmRequestCode,intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmPendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        if (debugLog) Log.e("analogmeter","ondeleted - start - widgetids: " + appWidgetIds.length);
        super.onDeleted(context,appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed. It draws one more frame with rw true, then
        // cancels the alarm.
        if (debugLog) Log.e("analogmeter","ondisabled - start ");
        updateWidget(context, true);
        cancelAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    public void onEnabled(Context context) {
        if (debugLog) Log.e("analogmeter","onenabled - start");
        startCount = 0;
        updateWidget(context, false);

        if (debugLog) Log.e("analogmeter","onenabled - foreground starting.." );
        // Above Android 11 the service starts only when ForegroundPolicy allows it. Versions from
        // O through R always use startForegroundService, and older ones use startService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if(ForegroundPolicy.canStartForegroundService(context)) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }
	}

    @Override
    public void onReceive(Context context, Intent intent) {
		
    // Stored first because isScreenOn, called just below, reads it.
    appContext = context;   
	
	currentTime = new Time();
	currentTime.setToNow();
    currentMinute = currentTime.minute;
	
	String action = intent.getAction();
    
    
    // hasWidgets is true only with at least one instance on screen and an interactive display. It
    // must be set here, before super.onReceive dispatches to onUpdate, which checks it.
    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AnalogMeterWidget.class)).length > 0 && AnalogMeterWidget.this.isScreenOn()) { hasWidgets = true; } else { hasWidgets = false; }
    

        if (debugLog) Log.e("analogmeter","onreceive - start - Intent: " + intent.getAction() + " " + hasWidgets);
			
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
			if (debugLog) Log.e("analogmeter","onreceive - IF - APPWIDGET_UPDATE");
        }

        // Restarts the foreground service under the same version rules as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
        if (debugLog) {if (debugLog) Log.e("analogmeter","onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED"); }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if(ForegroundPolicy.canStartForegroundService(context)) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }
        }
         
		 // Built once per process: Long.MAX_VALUE with 1000 ms ticks means a redraw every second
		 // for as long as the timer lives. The secswitch read here only feeds the log line.
		 if (countDownTimer == null) {
		    SharedPreferences prefs2 = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
		    boolean secswitch = prefs2.getBoolean("analogmeter_secswitch" , false);

            countdownMillis = Long.MAX_VALUE;
            tickInterval = (Integer) 1000;
            if (debugLog) Log.e("analogmeter","COUNTDOWN: start timer! chksec " + secswitch);
            countDownTimer  = new CountDownTimer(countdownMillis,tickInterval) {

                // Each tick redraws only when an instance exists and the screen is interactive, so
                // a screen-off device does no drawing.
                public void onTick(long millisUntilFinished){
			tickTime = new Time();
		tickTime.setToNow();
    tickMinute = tickTime.minute;
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AnalogMeterWidget.class)).length > 0 && AnalogMeterWidget.this.isScreenOn()) {
                         updateWidget(context, false);
                    }

					currentMinute = tickMinute;
                }

                // After a last redraw it clears the static field, so the next broadcast builds a
                // fresh timer.
                public void onFinish() {

		 if (debugLog) Log.e("analogmeter","onrecive - timer - onFinish");
                if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AnalogMeterWidget.class)).length > 0 && AnalogMeterWidget.this.isScreenOn()) {
                    updateWidget(context, false);
                }

                    countDownTimer.cancel();
                    countDownTimer = null;

                }
            };
            countDownTimer.start();
        }
         
        intent.getAction().equals("AUTO_UPDATE_SAFETY");

     // The base class dispatches update, delete, enable, disable and restore broadcasts to the
     // overrides here.
     super.onReceive(context, intent);
	}

    @Override
    public void onRestored (Context context, int[] oldWidgetIds, int[] newWidgetIds){
        if (debugLog) Log.e("analogmeter","onrestored - start - newwidgetids: " + newWidgetIds.length);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance((context));
        AppWidgetHost appWidgetHost = new AppWidgetHost((context),1);

        int y;
        // Relies on appContext, set by the onReceive that dispatched this callback.
        SharedPreferences prefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AnalogMeterWidget.class));

        boolean goodwidget = false;


        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (prefs.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                prefs.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        for (y=0 ; y < appWidgetIds.length ;y++) {

            int appWidgetId = appWidgetIds[y];
            Log.println(Log.ASSERT,"onrestored","Checking WidgetId " + appWidgetId);

            boolean wconfigured2 = prefs.getBoolean(String.format("appwidget%d_configured", appWidgetId), false);
            if (wconfigured2 == true) { goodwidget = true; }
            else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }

        }

        String text;
       if (goodwidget == true) { text = "WidgetId OK";}
       else {text = "WidgetId NOT OK DELETED";}

        Log.println(Log.ASSERT, "onrestored",text);
        // Redraws so restored instances show the face right away.
        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int appWidgetIds[])

    {
        if (debugLog) Log.e("analogmeter","onupdate - start - widgetids: " + appWidgetIds.length);

        // Acts only when onReceive found an instance on an interactive screen. Tapping the image
        // opens SplashActivity with the configure activity as its target. updateAppWidget replaces
        // the whole view set, and updateWidget then fills in the bitmap.
        if (hasWidgets == true) {

        ComponentName thisWidget = new ComponentName(context, AnalogMeterWidget.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.analogmeter_widget);
        Intent intenta = new Intent(context, SplashActivity.class);
        intenta.putExtra("widget", true);
        intenta.putExtra("show_relaunch",false);
        IntentHelper.putTargetActivity(intenta, AnalogMeterWidgetConfigureActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intenta, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.imageView7, pendingIntent);
        appWidgetManager.updateAppWidget(thisWidget, views);
        if (debugLog) Log.e("analogmeter","onupdate - widgetprovider");
 
        updateWidget(context, false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if(ForegroundPolicy.canStartForegroundService(context)) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
            }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
		
    }

    }
    
   /**
    * Uses the system display density, not the context's, and truncates: 1000 px at density 2.625
    * gives 380.
    */
   public static int pxToDp(int px){
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }


}
