/*
 * Keeps the app's home-screen widgets refreshed by running as a foreground service that posts an
 * ongoing notification and drives a repeating 15-second CountDownTimer. onStartCommand does the
 * one-time setup, sends an immediate update and starts the timer. onTick sends one extra update
 * after each screen-on it sees through the static ScreenReceiver.screenOn flag, and onFinish sends
 * one if the screen is interactive, then restarts the countdown. Every refresh goes through
 * sendUpdateToWidgets, which broadcasts ACTION_APPWIDGET_UPDATE to a single provider class, while
 * hasActiveWidgets decides whether any provider still has placed instances. Static flags and the
 * static timer carry state across these calls and across instances, and when no provider has
 * instances the timer is cancelled, the notification removed and the service stopped.
 */
package com.nornevan.androidclockwidgets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import clockwidgets.DarkMinimalWidget;
import clockwidgets.ScreenReceiver;

/**
 * Android creates the instance and calls onCreate before the first onStartCommand, so the screen
 * receiver is registered and the static timer reset before any timer is built; onDestroy undoes
 * both.
 */
public class ForegroundService extends Service {

    /**
     * Gates most of the diagnostic Log.e calls; a few messages, such as the no-widgets message and
     * the per-provider send messages, are logged whatever its value.
     */
    public static boolean verbose = true;

    /**
     * Static, so it outlives a single service instance; onDestroy cancels it and onCreate resets it
     * to null so each new instance builds its own timer.
     */
    static CountDownTimer timer;
    private final int notificationId = 123;
    /**
     * Wall-clock start time in whole seconds since the epoch, set on each full setup in
     * onStartCommand and only logged in this class.
     */
    public long startTimeSeconds;

    IntentFilter screenFilter;
    /**
     * Created in the constructor, registered for screen on and off in onCreate, and unregistered
     * and set to null in onDestroy.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Static latch so the timer's onTick sends one update per screen-on period: set after the tick
     * that sends, cleared by the first tick that sees the screen off.
     */
    public static boolean screenOnUpdateSent=false;
    /**
     * Cleared at the start of each sendUpdateToWidgets call and set after one branch has sent its
     * broadcast, so every updateSent==false test evaluated in that call's chain passes.
     */
    public static boolean updateSent=false;
    private Time time;

    /**
     * Initialized with this same object, so every broadcast and AppWidgetManager call made through
     * it acts on this service.
     */
    Context context = this;

    /**
     * Set when onStartCommand runs its setup and cleared by onDestroy, onTaskRemoved and both
     * paths that stop the service for lack of widgets; while it and timerCreated are both true,
     * further start commands only log.
     */
    public static boolean workStarted = false;
    /**
     * Set to true when onStartCommand builds a timer; no code in this class sets it back to false,
     * so after the first timer the start guard depends on workStarted alone.
     */
    public static boolean timerCreated = false;

    /**
     * Result of the most recent hasActiveWidgets call, whichever caller made it; onStartCommand
     * reads it right after sendUpdateToWidgets to decide whether to start the countdown.
     */
    public static boolean anyWidgetsActive = false;



    /**
     * Building the receiver here means it already exists when onCreate registers it.
     */
    public ForegroundService() {
        startTimeSeconds = 0L;
        screenReceiver = new ScreenReceiver();
    }

    /**
     * Returning null means clients cannot bind; the service works only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Notification channels exist from API 26, so the block is skipped on older versions, where
     * NotificationCompat ignores the channel id given to the builder. Creating a channel whose id
     * already exists does not reset the settings the user changed, so repeated calls on each full
     * start leave those choices in place.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ForegroundServiceChannel",
                    "Turn off this to hide update notification",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Clearing sound and vibration keeps the default-importance channel from alerting each
            // time the service posts its notification.
            serviceChannel.setSound(null,null);
            serviceChannel.setShowBadge(false);
            serviceChannel.setVibrationPattern(null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Asks AppWidgetManager for the placed instance ids of each provider class and returns true
     * when any list is non-empty, storing the same value in the static anyWidgetsActive; it sends
     * nothing itself.
     */
    public boolean hasActiveWidgets()
   {
       anyWidgetsActive=false;
       int[] appWidgetIds;
       int[] appWidgetIds1;
       int[] appWidgetIds2;
       int[] appWidgetIds3;
       int[] appWidgetIds4;
       int[] appWidgetIds5;
       int[] appWidgetIds6;
       int[] appWidgetIds7;
       int[] appWidgetIds8;
       int[] appWidgetIds9;
       int[] appWidgetIds10;
       int[] appWidgetIds11;
       int[] appWidgetIds12;
       int[] appWidgetIds13;
       int[] appWidgetIds14;
       int[] appWidgetIds15;
       int[] appWidgetIds16;
       int[] appWidgetIds17;
       int[] appWidgetIds18;
       int[] appWidgetIds19;
       int[] appWidgetIds20;


       // Each call asks the system for the current ids of one provider component; the order here
       // has no effect, unlike in sendUpdateToWidgets, where the same order decides which provider
       // gets the broadcast.
       appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Orbit24Widget.class));
       appWidgetIds1 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GreyAnalogWidget.class));
       appWidgetIds2 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WordClockWidget.class));
       appWidgetIds3 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SciFiDarkWidget.class));
       appWidgetIds4 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MeterWidget.class));
       appWidgetIds5 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AnalogMeterWidget.class));
       appWidgetIds6 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, FlipClockWidget.class));
       appWidgetIds7 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TextLineWidget.class));
       appWidgetIds8 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SimpleBarWidget.class));
       appWidgetIds9 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BlueCircleWidget.class));
       appWidgetIds10 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, StandardTextWidget.class));
       appWidgetIds11 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, StandardTextWidget.class));
       appWidgetIds12 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, OrangeCircleWidget.class));
       appWidgetIds13 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, FlatWeatherWidget.class));
       appWidgetIds14 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, DarkMinimalWidget.class));
       appWidgetIds15 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AmbientSciFiWidget.class));
       appWidgetIds16 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, NornevanChronographWidget.class));
       appWidgetIds17 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, NornevanChronographWidgetPro.class));
       appWidgetIds18 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TextClockWidget.class));
       appWidgetIds19 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BlueCircleProWidget.class));
       appWidgetIds20= AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GoldClockWidget.class));

       // One placed instance anywhere is enough: with a single GoldClockWidget on the home screen,
       // appWidgetIds20.length is 1 and every other length 0, so the result is true.
       if(appWidgetIds.length>0 ||
          appWidgetIds1.length>0 ||
               appWidgetIds2.length>0 ||
               appWidgetIds3.length>0 ||
               appWidgetIds4.length>0 ||
               appWidgetIds5.length>0 ||
               appWidgetIds6.length>0 ||
               appWidgetIds7.length>0 ||
               appWidgetIds8.length>0 ||
               appWidgetIds9.length>0 ||
               appWidgetIds10.length>0 ||
               appWidgetIds11.length>0 ||
               appWidgetIds12.length>0 ||
               appWidgetIds13.length>0 ||
               appWidgetIds14.length>0 ||
               appWidgetIds15.length>0 ||
               appWidgetIds16.length>0 ||
               appWidgetIds17.length>0 ||
               appWidgetIds18.length>0 ||
               appWidgetIds19.length>0 ||
               appWidgetIds20.length>0
       )
       {
           anyWidgetsActive=true;
       }
       else
       {
           anyWidgetsActive=false;
           // Logged on every negative check regardless of verbose, including the onFinish check
           // that comes before the service stops.
           Log.e("FOREGROUND", "anyWidgetsActive - false");
       }
       return anyWidgetsActive;
   }

    /**
     * PowerManager.isInteractive() reports whether the device is in an interactive state, which
     * normally tracks the screen being on; onFinish uses it to skip updates while the screen is
     * off.
     */
    public boolean isScreenOn()
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Sends one ACTION_APPWIDGET_UPDATE broadcast, to the first provider in list order that has
     * placed instances. If nothing is placed at all, it cancels the timer, clears workStarted,
     * leaves the foreground state and stops the service instead.
     */
    public void sendUpdateToWidgets()
    {

        if (verbose)
            Log.e("FOREGROUND", "sendUpdateToWidgets");

        // Cleared first so the chain below starts fresh, even though the field is static and the
        // previous call left it true.
        updateSent=false;

        // These lengths choose the branch below; hasActiveWidgets runs its own separate set of
        // queries, and each branch reads its provider's ids once more for the broadcast extra.
        int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Orbit24Widget.class));
        int[] appWidgetIds1 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GreyAnalogWidget.class));
        int[] appWidgetIds2 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WordClockWidget.class));
        int[] appWidgetIds3 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SciFiDarkWidget.class));
        int[] appWidgetIds4 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MeterWidget.class));
        int[] appWidgetIds5 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AnalogMeterWidget.class));
        int[] appWidgetIds6 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, FlipClockWidget.class));
        int[] appWidgetIds7 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TextLineWidget.class));
        int[] appWidgetIds8 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SimpleBarWidget.class));
        int[] appWidgetIds9 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BlueCircleWidget.class));
        int[] appWidgetIds10 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, StandardTextWidget.class));
        int[] appWidgetIds11 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, StandardTextWidget.class));
        int[] appWidgetIds12 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, OrangeCircleWidget.class));
        int[] appWidgetIds13 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, FlatWeatherWidget.class));
        int[] appWidgetIds14 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, DarkMinimalWidget.class));
        int[] appWidgetIds15 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AmbientSciFiWidget.class));
        int[] appWidgetIds16 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, NornevanChronographWidget.class));
        int[] appWidgetIds17 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, NornevanChronographWidgetPro.class));
        int[] appWidgetIds18 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TextClockWidget.class));
        int[] appWidgetIds19 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BlueCircleProWidget.class));
        int[] appWidgetIds20 = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GoldClockWidget.class));


        // Besides choosing between sending and shutting down, this call refreshes the static
        // anyWidgetsActive that onStartCommand checks after calling this method.
        if (hasActiveWidgets()) {

            Log.e("FOREGROUND", "sendUpdateToWidgets - are active widgets");

            if (verbose)
            {
                // Prints one count per array in the order read above, e.g. "0 2 0 ..." when only
                // GreyAnalogWidget has two instances, which shows which branch will fire.
                Log.e("FOREGROUND", "sendUpdateToWidgets - ids: " + appWidgetIds.length + " " + appWidgetIds1.length + " " + appWidgetIds2.length + " " + appWidgetIds3.length + " " + appWidgetIds4.length + " " + appWidgetIds5.length + " " + appWidgetIds6.length + " " + appWidgetIds7.length + " " + appWidgetIds8.length + " " + appWidgetIds9.length + " " + appWidgetIds10.length + " "             + appWidgetIds11.length + " " + appWidgetIds12.length + " " + appWidgetIds13.length + " " + appWidgetIds14.length+ " " + appWidgetIds15.length+ " " + appWidgetIds16.length + " " + appWidgetIds17.length + " " + appWidgetIds18.length + " " + appWidgetIds19.length + " " + appWidgetIds20.length);
            }
            // This method never checks the screen itself: onTick checks ScreenReceiver.screenOn
            // and onFinish checks isScreenOn before calling, while onStartCommand and
            // onTaskRemoved call it with no screen check.
            if (verbose)
                Log.e("FOREGROUND", "sendUpdateToWidgets screen is on sending on update");

                // Only the first widget type found receives the update broadcast
                if (appWidgetIds.length > 0 && updateSent==false) {


                    // Worked case: with Orbit24Widget and GoldClockWidget both placed, this first
                    // branch matches, Orbit24Widget gets the broadcast and GoldClockWidget gets
                    // nothing from this call.
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets sending on update to: Orbit24Widget " + appWidgetIds.toString());
                    // The intent names the provider, so only it gets these ids; a manifest
                    // receiver gets no implicit broadcast from Android 8 on.
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, Orbit24Widget.class));
                    Intent update = new Intent(context, Orbit24Widget.class);
                    // EXTRA_APPWIDGET_IDS carries every placed instance of this one provider, so a
                    // single broadcast names all of its instances.
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    // If the receiving class extends AppWidgetProvider, this action makes it pass
                    // the ids from the extra to its onUpdate.
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


                } else if (appWidgetIds1.length > 0 && updateSent==false) {


                    // Reached only when no Orbit24Widget is placed; each later branch likewise
                    // runs only when every provider before it in the chain has no instances.
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: GreyAnalogWidget " + appWidgetIds1.toString());
                    int[] appWidgetIds21 = mgr.getAppWidgetIds(new ComponentName(context, GreyAnalogWidget.class));
                    Intent update = new Intent(context, GreyAnalogWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


                } else if (appWidgetIds2.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: WordClockWidget " + appWidgetIds2.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, WordClockWidget.class));
                    Intent update = new Intent(context, WordClockWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


                } else if (appWidgetIds3.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: SciFiDarkWidget " + appWidgetIds3.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, SciFiDarkWidget.class));
                    Intent update = new Intent(context, SciFiDarkWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds4.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: MeterWidget " + appWidgetIds4.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, MeterWidget.class));
                Intent update = new Intent(context, MeterWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            }   else if (appWidgetIds5.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: AnalogMeterWidget " + appWidgetIds5.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, AnalogMeterWidget.class));
                Intent update = new Intent(context, AnalogMeterWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds6.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets sending on update to: FlipClockWidget " + appWidgetIds6.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, FlipClockWidget.class));
                    Intent update = new Intent(context, FlipClockWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds7.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: TextLineWidget " + appWidgetIds7.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, TextLineWidget.class));
                Intent update = new Intent(context, TextLineWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds8.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: SimpleBarWidget " + appWidgetIds8.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, SimpleBarWidget.class));
                Intent update = new Intent(context, SimpleBarWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds9.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: BlueCircle " + appWidgetIds9.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, BlueCircleWidget.class));
                Intent update = new Intent(context, BlueCircleWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            }

            else if (appWidgetIds10.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: StandardText " + appWidgetIds10.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, StandardTextWidget.class));
                Intent update = new Intent(context, StandardTextWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);

            }

               else if (appWidgetIds11.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance( context );
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: StandardText " + appWidgetIds11.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, StandardTextWidget.class));
                    Intent update = new Intent(context, StandardTextWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds12.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: OrangeCircle " + appWidgetIds12.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, OrangeCircleWidget.class));
                    Intent update = new Intent(context, OrangeCircleWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds13.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: FlatWeather " + appWidgetIds13.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, FlatWeatherWidget.class));
                    Intent update = new Intent(context, FlatWeatherWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds14.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: DarkMinimal " + appWidgetIds14.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, DarkMinimalWidget.class));
                    Intent update = new Intent(context, DarkMinimalWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds15.length > 0 && updateSent==false) {


                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: AmbientSci " + appWidgetIds15.toString());
                    int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, AmbientSciFiWidget.class));
                    Intent update = new Intent(context, AmbientSciFiWidget.class);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    sendBroadcast(update);


            } else if (appWidgetIds16.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: NornevanChronographWidget " + appWidgetIds16.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, NornevanChronographWidget.class));
                Intent update = new Intent(context, NornevanChronographWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds17.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: NornevanChronographWidgetPro " + appWidgetIds17.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, NornevanChronographWidgetPro.class));
                Intent update = new Intent(context, NornevanChronographWidgetPro.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds18.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: TextClockWidget " + appWidgetIds18.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, TextClockWidget.class));
                Intent update = new Intent(context, TextClockWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds19.length > 0 && updateSent==false) {


                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: BlueCirclePro " + appWidgetIds19.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, BlueCircleProWidget.class));
                Intent update = new Intent(context, BlueCircleProWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);


            } else if (appWidgetIds20.length > 0 && updateSent==false) {


                // GoldClockWidget is last, so this method refreshes it only when no other provider
                // in the chain has a placed instance.
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                Log.e("FOREGROUND", "sendUpdateToWidgets  sending on update to: GoldClock " + appWidgetIds20.toString());
                int appWidgetIds21[] = mgr.getAppWidgetIds(new ComponentName(context, GoldClockWidget.class));
                Intent update = new Intent(context, GoldClockWidget.class);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds21);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);
            } else {
                // Reached when every array read at the top is empty even though hasActiveWidgets,
                // reading separately, found an instance; the method returns without sending and
                // leaves updateSent false.
                return;
            }

            // Reached only after exactly one broadcast above; the next call clears it again before
            // choosing a branch.
            updateSent = true;

        } else {
            // Stopping the countdown here also stops the repeat scheduled in onFinish, and the
            // service stops until it is started again.
            timer.cancel();
            // Cleared before stopping so a later start command runs the full setup again instead
            // of taking the already-started path.
            ForegroundService.workStarted = false;
            // Passing true also removes the ongoing notification; stopSelf then lets the system
            // destroy the instance, and onDestroy unregisters the screen receiver.
            stopForeground(true);
            stopSelf();
        }
    }




    /**
     * Runs once per instance, before the first onStartCommand, so the receiver is registered
     * before the timer starts reading the screen state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (verbose)
            Log.e("FOREGROUND", "onCreate");

        // Screen on and off broadcasts reach only receivers registered at runtime like this, not
        // ones declared in the manifest, which is why the service registers it itself.
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Held for this instance's lifetime and paired with the unregisterReceiver call in
        // onDestroy; without that pairing the receiver would stay attached to a destroyed service.
        registerReceiver(screenReceiver, screenFilter);

        timer = null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so a start command that creates a new instance runs the full setup, since
        // the guard reads static fields that outlive this instance.
        ForegroundService.workStarted = false;
        super.onDestroy();

            if (verbose)
                Log.e("FOREGROUND", "ondestroy!");

            if (verbose)
                Log.e("FOREGROUND", "Timer onDestroy ");

            if (verbose)
                Log.e("FOREGROUND", "Timer onDestroy screen is on sending on update");


        // The static timer would go on firing for this dead instance.
        if (timer != null)
            timer.cancel();

        // The null check and reset keep a second onDestroy from unregistering the same receiver
        // again, which would throw IllegalArgumentException.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Called on the main thread for every start request; the intent is never read, so the null
     * intent the system passes when it restarts a sticky service is handled like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Worked case: a second start request while the first setup is live finds both flags true
        // and only logs, so no second notification or timer is made; once onTaskRemoved or
        // onDestroy clears workStarted, the next request takes the else branch.
        if(ForegroundService.workStarted==true && ForegroundService.timerCreated==true )
        {
            if (verbose)
                Log.e("FOREGROUND", "Work already started");
        }
        else {
            ForegroundService.workStarted = true;

            if (verbose)
                Log.e("FOREGROUND", "Service was not started - Work started");

            // The channel has to exist before the notification built below is posted on API 26 and
            // later.
            createNotificationChannel();
            final Intent notificationIntent = new Intent();
            // Date.getTime() returns milliseconds, so a reading of 5,250 ms becomes 5 s by integer
            // division.
            startTimeSeconds = new Date().getTime() / 1000;

            if (verbose)
                Log.e("FOREGROUND", "onStartCommand - start time: " + startTimeSeconds);

            // Tapping the notification opens this app's notification settings
            int sdkInt = Build.VERSION.SDK_INT;
            final String action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
            notificationIntent.setAction(action);
            // Three settings-intent shapes by API level: above 26 the package extra plus
            // FLAG_ACTIVITY_NEW_TASK, exactly 26 the package extra alone, and below 26 the string
            // extras app_package and app_uid; e.g. API 28 takes the first branch, API 25 the last.
            if (sdkInt > Build.VERSION_CODES.O) {
                notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (sdkInt == Build.VERSION_CODES.O) {
                notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
            } else {
                notificationIntent.putExtra("app_package", this.getPackageName());
                notificationIntent.putExtra("app_uid", this.getApplicationInfo().uid);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
            // replaces its extras; apps targeting API 31 or later must declare mutability on every
            // PendingIntent, which FLAG_IMMUTABLE does.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            time = new Time();
            // The channel id must match the one created in createNotificationChannel; sound and
            // vibration are also cleared on the notification itself, which is what counts on
            // versions without channels.
            Notification notification = new NotificationCompat.Builder(this, "ForegroundServiceChannel")
                    .setContentText("Updating Widgets.. (Click here to hide this notification permanently)")
                    .setSmallIcon(R.drawable.ic_action_name)
                    .setColor(Color.WHITE)
                    .setSound(null)
                    .setVibrate(null)
                    .setContentIntent(contentIntent)
                    .build();

            // Moves the service to the foreground with id 1; the id must be nonzero, and posting
            // again with the same id replaces the notification rather than adding another.
            startForeground(1, notification);
            // A timer survives here when this same instance had workStarted cleared without being
            // destroyed, as onTaskRemoved does; it is then reused rather than rebuilt.
            if (timer == null) {
                timerCreated = true;
                // 15,000 ms total with a 1,000 ms interval: onTick fires roughly once a second and
                // onFinish at the end restarts the cycle, so the periodic update comes about every
                // 15 seconds.
                timer = new CountDownTimer(15000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        if (verbose)
                            Log.e("FOREGROUND", "Timer - onTick ");

                        // Worked case: the screen turns on 3.2 s into a cycle, the tick near 4 s
                        // sees screenOn true with the latch clear, sends one update and sets the
                        // latch, and later ticks skip until one sees the screen off.
                        if (ScreenReceiver.screenOn == true && screenOnUpdateSent == false) {
                            if (verbose)
                                Log.e("FOREGROUND", "Timer - onTick Screenon event sending update");

                            sendUpdateToWidgets();
                            screenOnUpdateSent = true;
                        }

                        // Clearing the latch only while the screen is off arms one update for the
                        // next time it comes on.
                        if (ScreenReceiver.screenOn == false) {
                            if (verbose)
                                Log.e("FOREGROUND", "onTick - screen is off");
                            screenOnUpdateSent = false;
                        }

                    }

                    // End of each 15-second cycle: re-checks for placed widgets to choose between
                    // repeating and shutting down.
                    public void onFinish() {
                        if (hasActiveWidgets() == true)
                        {
                            if (verbose)
                                Log.e("FOREGROUND", "Timer onFinish ");


                                // While the screen is off the update is skipped but the countdown
                                // still restarts below, so the service keeps cycling until no
                                // widgets remain.
                                if (isScreenOn())
                                {
                                    if (verbose)
                                        Log.e("FOREGROUND", "Timer onFinish screen is on sending on update");
                                    sendUpdateToWidgets();
                                }




                            // Inside the anonymous class, timer is the static field holding this
                            // same object; cancel then start begins a fresh 15-second countdown,
                            // which is what makes the timer repeat.
                            timer.cancel();
                            timer.start();
                        }
                        else
                        {
                            if (verbose)
                                Log.e("FOREGROUND", "Timer - onFinish - COUNTDOWN done - restarting timer! - no IDs active");

                            // No widgets are left, so the repeat chain ends here, the
                            // foreground notification is removed and the service stops.
                            timer.cancel();
                            // workStarted is cleared so the next start command rebuilds
                            // notification and timer, and stopSelf then leads to onDestroy, which
                            // cancels the timer again and unregisters the receiver.
                            ForegroundService.workStarted = false;
                            stopForeground(true);
                            stopSelf();
                        }


                    }
                };
            }
            else
            {
                if (verbose)
                    Log.e("FOREGROUND", "Timer not null");
            }

            if (verbose)
                Log.e("FOREGROUND", "Timer onTick ");
            // An immediate update on start, so widgets do not wait for the first timer callback.
            // The countdown starts only if that call found a widget and so did not stop it.
            sendUpdateToWidgets();
            if (anyWidgetsActive)
                timer.start();

        }


        // START_STICKY asks the system to recreate the service after its process is killed and
        // call onStartCommand again, with a null intent if no start is pending; the static flags
        // start false in the new process, so setup runs again.
        return START_STICKY;
    }

    /**
     * Runs when the user removes the app's task, for example from the recent-apps list; this
     * method does not stop the service or the timer itself.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Clearing workStarted lets the next start command redo setup, reusing this instance's
        // static timer.
        ForegroundService.workStarted = false;
        super.onTaskRemoved(rootIntent);
        Log.i("FOREGROUND", "onTaskRemoved!");

        if (verbose)
            Log.e("FOREGROUND", "ontaskremoved");

        if (verbose)
            Log.e("FOREGROUND", "Timer onDestroy screen is on sending on update");
        // Sends one update with no screen check; if no widgets are placed, this call cancels the
        // timer and stops the service as it does for every other caller.
        sendUpdateToWidgets();
    }

}
