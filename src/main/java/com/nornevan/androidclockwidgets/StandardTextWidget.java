/*
 * Draws a text clock (time, date and a user-chosen line) into a bitmap and pushes it to all widget
 * ids of this provider. Each broadcast enters through onReceive. It records the context, notes
 * whether any widget exists while the screen is on, and starts one process-wide CountDownTimer
 * whose one-second ticks call updateWidget. The base class then dispatches to onUpdate, onEnabled,
 * onDisabled or onRestored. updateWidget reads all styling from the "ACW" preferences and, when
 * the bitmap push throws, stores a lowered scale so that later renders are smaller. The static
 * fields are shared by every provider instance created in the process, which is how the timer and
 * flags carry over between broadcasts.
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

public class StandardTextWidget extends AppWidgetProvider {

	/**
	 * Both values are overwritten in onReceive (Long.MAX_VALUE and 1000) just before the timer is
	 * built, so these starting numbers are never used for a timer.
	 */
	public static long countdownMillis = 5000;
	public static Integer tickMillis = 5000;
	public static Integer retryCount = 0;
	/**
	 * Set to true by every updateWidget call.
	 */
	public static boolean rendered = false;
	
	private Time time;
	private float fractionalMinute;
	private float fractionalHour;
	private float seconds;
	private int scaleToUse;
	/**
	 * startAlarm and stopAlarm must build their PendingIntents with this same request code and the
	 * same "AUTO_UPDATE" action, or the cancel in stopAlarm would not match the scheduled
	 * broadcast.
	 */
	private final int requestCode = 123;
    private final int updateInterval = 10*1000;
	private static Time nowTime;
	private static Time tickTime;
	public static int lastMinute;
	public static int currentMinute;
    /**
     * Set at the top of every onReceive; isScreenInteractive and onRestored read it, so they rely
     * on a broadcast having arrived in this process first.
     */
    public static Context appContext;
	public static int counter = 0;
	/**
	 * One timer per process: onReceive creates it only while this is null, and onDisabled or
	 * onFinish clear it so the next broadcast can build a new one.
	 */
	static CountDownTimer timer = null;
	public static boolean debugLog = true;
	public boolean alarmScheduled = false;
	/**
	 * Recomputed on every broadcast before the base class dispatches it; onUpdate returns early
	 * when it is false.
	 */
	public static boolean hasActiveWidgets = false;

    /**
     * Splits on single spaces and turns each word into an upper-case first character followed by
     * lower case, e.g. "MON, JANUARY 05" becomes "Mon, January 05". If the first word is empty, as
     * for blank input, it returns "".
     */
    private String capitalizeWords(String s) {
        String[] words = s.trim().split(" ");
        StringBuilder sb = new StringBuilder();
        if (words[0].length() > 0) {
            sb.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++) {
                sb.append(" ");
                sb.append(Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return sb.toString();
    }

	/**
	 * Truncates rather than rounds: at density 2.75, 1440 px gives 523 dp, not 524.
	 */
	public static int pixelsToDp(int pixels) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (pixels / density);
	}

    /**
     * Renders the whole clock and sends it as a partial update to every widget id of this
     * provider; alarmYesNo only decides whether startAlarm is called at the end.
     */
    public void updateWidget(Context context, Boolean alarmYesNo) {
        SharedPreferences preferences = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);

        // Percentage size of the pushed bitmap. It starts at 100 and is only lowered by the catch
        // block below after a failed update.
        scaleToUse = preferences.getInt("scaleToUsestandardtext", 100);
        rendered = true;
        boolean showSeconds = preferences.getBoolean("centertext_secswitch", true);
        boolean perspective = preferences.getBoolean("centertext_perspective", false);
        boolean smallSeconds = preferences.getBoolean("centertext_smallsec", true);
        boolean smallDate = preferences.getBoolean("centertext_smalldate", false);
        boolean use24h = preferences.getBoolean("centertext_24h", true);
        int color1 = preferences.getInt("centertext_color1", 0xFFFFFFFF);
        int color2 = preferences.getInt("centertext_color2", 0xFFFFFFFF);
        int color3 = preferences.getInt("centertext_color3", 0xFFFFFFFF);
        String customText = preferences.getString("centertext_perstext1", "");
        int fontSelect = preferences.getInt("centertext_font",1);

        // Get the widget layout resource
        RemoteViews views = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.centertext_widget);

        // Capture current time
        time = new Time();
        time.setToNow();
        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        String stringHour, stringMinute, stringSecond;

        // These zero-padded strings feed the minute and second parts; the hour shown is taken from
        // displayHour further down instead.
        if (hour >= 10) {
            stringHour = Integer.toString(hour);
        } else {
            stringHour = String.format("0%s", Integer.toString(hour));
        }
        if (minute >= 10) {
            stringMinute = Integer.toString(minute);
        } else {
            stringMinute = String.format("0%s", Integer.toString(minute));
        }
        if (second >= 10) {
            stringSecond = Integer.toString(second);
        } else {
            stringSecond = String.format("0%s", Integer.toString(second));
        }
        fractionalMinute = minute + (second / 60f);
        fractionalHour = hour + (fractionalMinute / 60f);
        seconds = second;

		Resources r = context.getResources();
		// The 1440 x 430 design size goes to dp with truncation and back to px with rounding, so
		// it can lose a pixel. At density 2.75, 1440 → 523 dp → 1438 px and 430 → 156 dp → 429 px.
		// That sends the drawing into the smallCanvas scaling branch below.
		int baseWidthDp = pixelsToDp(1440);
		int baseHeightDp = pixelsToDp(430);
		int imageWidth = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, baseWidthDp, r.getDisplayMetrics()
		) + 0.5f);
		int imageHeight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, baseHeightDp, r.getDisplayMetrics()
		) + 0.5f);
		// Half sizes serve as the pivot point when the canvas is scaled down.
		int imageWidthAdj = imageWidth / 2;
		int imageHeightAdj = imageHeight / 2;

		// Read now so that the failure branch at the end can tighten the scale reduction on
		// screens narrower than 769 px.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		if (perspective) {
			// Perspective mode draws on a canvas twice as tall, leaving room for the mapped
			// quadrilateral, which spans a height of 1122.
			imageHeight *= 2;
		}
		Bitmap canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(canvasBitmap);

		if (perspective) {
			Matrix matrix = new Matrix();

			float src[] = {
					0, 0,
					0, 561,
					1440, 0,
					1440, 561
			};
			float dst[] = {
					0,0,
					0, 1122,
					1440, 200,
					1440, 922
			};
			// Maps the 1440 x 561 rectangle onto a trapezoid whose left edge runs from 0 to 1122
			// and whose right edge runs from 200 to 922, so the text is taller on the left and
			// shrinks toward the right. src.length >> 1 = 4 point pairs.
			matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
			c.setMatrix(matrix);
		}

		boolean smallCanvas = false;
		// Only the flat layout is scaled. With the 1438 x 429 example, the scaler is
		// min(1438/1440, 429/430) ≈ 0.9977, applied around the canvas centre so the 1440 x 430
		// layout fits.
		if (!perspective && (imageWidth < 1440 || imageHeight < 430)) {
			float scaler = Math.min(
					(float)imageWidth / 1440,
					(float)imageHeight / 430
			);
			c.save();
			c.scale(scaler, scaler, imageWidthAdj, imageHeightAdj);
			smallCanvas = true;
		}


		c.save();

        // DRAW ON THE CANVAS
        c.save();
        c.restore();

		Typeface timeDatFont = ResourcesCompat.getFont(context, R.font.saira_extralight);
        // Saira ExtraLight stays as the font for any value without a case, so an unknown
        // preference value falls back to it.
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
            case 1:
                timeDatFont = ResourcesCompat.getFont(context, R.font.saira_extralight);
                break;
            default:
                break;
        }

        final Date dt = new Date();
        SimpleDateFormat hourFormat;
        String displayHour;
        // "H" gives 0–23 and "h" gives 1–12; either is then padded to two digits, e.g. "9" becomes
        // "09".
        if (use24h) {
            hourFormat = new SimpleDateFormat("H");
        } else {
            hourFormat = new SimpleDateFormat("h");
        }

        // format
        displayHour= hourFormat.format(dt);

        if (Integer.parseInt(displayHour) < 10) {
            displayHour = String.format("0%s", displayHour);
        }

        String displayTime = displayHour + ':' + stringMinute;
        // When smallSeconds is on, the main string never holds seconds: they are drawn separately
        // at a smaller size further down, and only if showSeconds is also on.
        if(showSeconds){
            displayTime = displayHour + ':' + stringMinute + ':' + stringSecond;
        }
        if(smallSeconds){
            displayTime = displayHour + ':' + stringMinute;
        }

        Paint paint = new TextPaint();;
        paint.setAntiAlias(true);;
        paint.setTextSize(150);
        paint.setColor(color1);
        paint.setTypeface(timeDatFont);

        SimpleDateFormat sfd = new SimpleDateFormat("E, MMMM dd");
        SimpleDateFormat sfds = new SimpleDateFormat("E, MMM dd");
        String dateString = sfd.format(dt);
        // Periods are removed and each word is capitalised, so the abbreviated and full forms look
        // the same, e.g. "Mon, Jan 05".
        if (smallDate) {
            dateString = sfds.format(dt);
        }
        dateString = dateString.replace(".", "");
        dateString = capitalizeWords(dateString);

        // All three lines share the left margin of 60. Their baselines are 130, 300 and 400 in the
        // 1440 x 430 layout space.
        int stopLeft = 60;
        int defaultTop = 130;

        c.drawText(displayTime, stopLeft, defaultTop, paint);

        // The width is measured at size 90, after the text size has been lowered. The seconds then
        // start at 60 + 2 × width − textAdj. For example, if "12:34" measures 200 px, they start
        // at 60 + 400 − 60 = 400. textAdj differs by font index (4 → 55, 2 → 50, 8 → 70, 1 or 5 →
        // 65, others 60) to shift the seconds to suit each font.
        if (smallSeconds && showSeconds) {
            paint.setTextSize(90);
            int timeWidth = (int) paint.measureText(displayTime);
            int textAdj = 60;
            if (fontSelect == 4) {
                textAdj = 55;
            }
            if (fontSelect == 2) {
                textAdj = 50;
            }
            if (fontSelect == 8) {
                textAdj = 70;
            }
            if (fontSelect == 1 || fontSelect == 5) {
                textAdj = 65;
            }
            c.drawText(':' + stringSecond, stopLeft + (timeWidth * 2 - textAdj), defaultTop, paint);
        }

        paint.setTextSize(150);
        paint.setColor(color2);
        c.drawText(dateString, stopLeft, defaultTop+170, paint);

        paint.setTextSize(60);
        paint.setColor(color3);
        c.drawText(customText, stopLeft, defaultTop+270, paint);

		c.save();

        c.restore();
		rendered = true;

		if (smallCanvas) {
			c.restore();
		}

		if (debugLog) {
            Log.e("standardtext", "scaleToUse: " + scaleToUse);
        }
		// Shrinks height by the percentage and keeps the aspect ratio. For example, 90 % of a 429
		// px height gives 386, and the width becomes 386 × 1438 / 429 = 1293. Filtering is off.
		if (scaleToUse < 100) {
			int newCollapsedHeight = (canvasBitmap.getHeight() * scaleToUse) / 100;
			int newCollapsedWidth = (newCollapsedHeight * canvasBitmap.getWidth()) / canvasBitmap.getHeight();
			Bitmap newCollapsedBitmap = Bitmap.createScaledBitmap(canvasBitmap, newCollapsedWidth, newCollapsedHeight, false);

			views.setImageViewBitmap(R.id.imageView15, newCollapsedBitmap);
		} else {
			views.setImageViewBitmap(R.id.imageView15, canvasBitmap);
		}

		// Instruct the widget manager to update the widget
		ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
		AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context.getApplicationContext());
		// Any exception from the update lowers the stored scale by 1, or by 10 in total when the
		// screen is under 769 px wide, e.g. 100 → 99 or 100 → 90. The next render then sends a
		// smaller bitmap, and repeated failures keep shrinking it.
		try{
			appwidgetmanager.partiallyUpdateAppWidget(appwidgetmanager.getAppWidgetIds(cn), views);
        } catch(Exception e) {
			e.printStackTrace();
            scaleToUse--;
            // tighter scaling on narrow screens
            if (screenWidth < 769) {
                scaleToUse = scaleToUse - 9;
            }

            if (debugLog) {
                Log.e("standardtext", "scaleToUse: " + scaleToUse);
            }

            SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("scaleToUsestandardtext", scaleToUse);
			editor.apply();
		}

        if (alarmYesNo) {
            startAlarm(context, false);
        }
    }

    /**
     * Uses the static appContext, which onReceive sets; when called from the timer's callbacks,
     * that is the context of the most recent broadcast.
     */
    public boolean isScreenInteractive() {
        PowerManager pm = (PowerManager)this.appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

	/**
	 * The trigger time of 200 ms after the epoch is already past, so AlarmManager delivers the
	 * "AUTO_UPDATE" broadcast as soon as it can. Nothing is scheduled when shouldStart is false.
	 */
	public void startAlarm(Context context, Boolean shouldStart) {
		if (debugLog) {
            Log.e("standardtext", "startalarm - start - shouldstart: " + shouldStart);
        }
		Intent alarmIntent = new Intent(context, StandardTextWidget.class);
		alarmIntent.setAction("AUTO_UPDATE");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (shouldStart) {
            alarmManager.setExact(
                    AlarmManager.RTC,
                    200,
                    pendingIntent
            );
        }
    }

	/**
	 * It matches the PendingIntent from startAlarm by component, action and request code.
	 * FLAG_CANCEL_CURRENT drops any existing one before the cancel.
	 */
	public void stopAlarm(Context context) {
		if (debugLog) {
            Log.e("standardtext", "stopalarm - start ");
        }
		Intent alarmIntent = new Intent(context, StandardTextWidget.class);
		alarmIntent.setAction("AUTO_UPDATE");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (debugLog) {
            Log.e("standardtext", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// Runs when the last widget of this provider is removed: it renders once, cancels the
		// alarm and tears down the shared timer.
		if (debugLog) {
            Log.e("standardtext", "ondisabled - start ");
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
            Log.e("standardtext", "onenabled - start");
        }
        // The foreground service start is chosen by API level. Above R, it depends on
        // ForegroundPolicy allowing it. From O through R, startForegroundService is used; below O,
        // a plain startService. The same three-way choice is repeated in onReceive and onUpdate.
        retryCount = 0;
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
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
        // Everything up to the super call runs before the base class dispatches the intent, so
        // hasActiveWidgets and appContext are already current when onUpdate and the other
        // callbacks run.
        appContext = context;

		nowTime = new Time();
		nowTime.setToNow();
		lastMinute = nowTime.minute;

        final String action = intent.getAction();

        // Track whether widgets exist and the screen is on
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StandardTextWidget.class));
        // Widgets count as active only if at least one id exists and the screen is interactive;
        // with no ids or the screen off, onUpdate does nothing.
        if(appWidgetIds.length > 0 && isScreenInteractive()) {
            hasActiveWidgets = true;
        }
        else{
            hasActiveWidgets = false;
        }

		if (debugLog) {
            Log.e("standardtext", "onreceive - start - Intent: " + intent.getAction() + " " + hasActiveWidgets);
        }

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			if (debugLog) {
                Log.e("standardtext", "onreceive - IF - APPWIDGET_UPDATE");
            }
		}

		// This broadcast restarts the foreground service with the same API-level rules as
		// onEnabled.
		if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
			if (debugLog) {
                Log.e("standardtext", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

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

        // A countdown of Long.MAX_VALUE milliseconds with a 1000 ms interval acts as an endless
        // one-second ticker. Creating it only while the static is null keeps one ticker per
        // process across many broadcasts.
        if (timer == null) {
            if (debugLog) {
                Log.e("standardtext", "onreceive - countdowntimer - not null - starting");
            }
            SharedPreferences preferences = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
            boolean showSeconds = preferences.getBoolean("centertext_secswitch", true);
            countdownMillis = Long.MAX_VALUE;
            tickMillis = 1000;
            timer = new CountDownTimer(countdownMillis, tickMillis) {
                @Override
                public void onFinish() {
                    if (debugLog) {
                        Log.e("standardtext", "onrecive - timer - onFinish");
                    }
                    // The widget check is repeated here because the ids and screen state may have
                    // changed since the timer was created.
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, StandardTextWidget.class)).length > 0
                            && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    // Clearing the static lets a later onReceive start a fresh timer.
                    timer.cancel();
                    timer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    currentMinute = tickTime.minute;
                    // Each tick redraws only while a widget exists and the screen is on, so the
                    // every-second rendering stops when the screen goes off but the timer keeps
                    // running.
                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, StandardTextWidget.class)).length > 0
                            && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                        lastMinute = currentMinute;
                }
            };
            timer.start();
        }


        if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {

        }

		// The base class turns standard widget actions into onUpdate, onEnabled, onDisabled,
		// onDeleted or onRestored calls.
		super.onReceive(context, intent);
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		if (debugLog) {
            Log.e("standardtext", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Host id 1 is used only to release widget ids that were restored without a "configured"
        // flag.
        AppWidgetHost m_appWidgetHost = new AppWidgetHost(context, 1);
        // Reads through the static appContext rather than the context parameter; it is set because
        // this callback is reached via onReceive.
        SharedPreferences sharedPref = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StandardTextWidget.class));
		boolean valid = false;
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (sharedPref.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                sharedPref.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Any current widget id without its "appwidget<id>_configured" flag is deleted. valid
        // becomes true if at least one id is configured, and it only affects the log line.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + widgetId);
            boolean configured = sharedPref.getBoolean(String.format("appwidget%d_configured", widgetId), false);

            if (configured) {
                valid = true;
            } else {
                m_appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }

		Log.println(Log.ASSERT, "onrestored", valid ? "WidgetId OK" : "WidgetId NOT OK DELETED" );

		updateWidget(context, false);
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (debugLog) {
            Log.e("standardtext", "onupdate - start - widgetids: " + appWidgetIds.length);
        }
		// hasActiveWidgets was just set in onReceive, so no layout or service work happens while
		// no widget exists or the screen is off.
		if(!hasActiveWidgets) {
			return;
		}
		else{
			ComponentName thisWidget = new ComponentName(context, StandardTextWidget.class);
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.centertext_widget);
			// Tapping the clock image opens SplashActivity with widget=true and
			// show_relaunch=false, and names CenterTextWidgetConfigureActivity as the target
			// through IntentHelper.
			Intent intent = new Intent(context, SplashActivity.class);
			intent.putExtra("widget", true);
            intent.putExtra("show_relaunch", false);
			IntentHelper.putTargetActivity(intent, CenterTextWidgetConfigureActivity.class);

			updateViews.setOnClickPendingIntent(
			        R.id.imageView15, PendingIntent.getActivity(context, 0,
                            intent, PendingIntent.FLAG_IMMUTABLE));

			// The full update installs the click intent but carries no bitmap. updateWidget must
			// follow, so its partial update puts the clock image back onto the same views.
			appWidgetManager.updateAppWidget(thisWidget, updateViews);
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
