package com.nornevan.androidclockwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import clockwidgets.ScreenReceiver;

/**
 * The README's start command: runs the app with Robolectric as its host. It does the launcher's
 * part (opens SplashActivity) and the home screen's part (places each declared widget and taps
 * it), writes what shows to PNG files in target/start and prints which screen opened.
 * Not one of the tests: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // Robolectric's clock starts at 1970: the run shows the time of day it is here.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        Context context = RuntimeEnvironment.getApplication();
        // Weather stand-in: started here on loopback for the run.
        try {
            weatherservice.WeatherServer.start(8089);
        } catch (java.net.BindException alreadyRunning) {
            System.out.println("weather stand-in already on port 8089");
        }
        // The user's device: location permission granted, a last known location, weather got before the widgets are placed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(52.52); here.setLongitude(13.40); here.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(android.location.LocationManager.class)).simulateLocation(here);
        util.LocationHelper.requestWeatherUpdate(context);
        for (int i = 0; i < 100 && context.getSharedPreferences("ACW", 0).getLong("weatherTimeGot", 0) == 0; i++) Thread.sleep(50);

        // The launcher opens the app.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        shot(main.getWindow().getDecorView(), "main", Color.WHITE);

        // The system runs ForegroundService; with no widget placed it drops its notification.
        ForegroundService idle = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        System.out.println("service with no widget placed: notification removed " + shadowOf(idle).getNotificationShouldRemoved());

        // The home screen places each widget that the app declares, and the user taps it.
        List<ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), 0);
        for (ResolveInfo provider : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> widget = (Class<? extends AppWidgetProvider>) Class.forName(provider.activityInfo.name);
            int id = HomeScreen.place(widget);
            // A widget that binds its tap only on a later update (FlipClock placed in seconds 0..10 of a
            // minute) gets it as on a device: 15 s on, the service's next cycle sends the provider an update.
            if (tapTarget(HomeScreen.view(id)) == View.NO_ID) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, widget)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
                shadowOf(Looper.getMainLooper()).idle();
            }
            View view = HomeScreen.view(id);
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 540);
            shot(view, "widget-" + widget.getSimpleName(), Color.rgb(30, 40, 60));
            Activity configure = HomeScreen.tap(id, tapTarget(view));
            System.out.println("tapped " + widget.getSimpleName() + ": opened " + configure.getClass().getSimpleName());
            shot(configure.getWindow().getDecorView(), "configure-" + widget.getSimpleName(), Color.WHITE);
        }

        // The system runs the service that the widgets and their screens started, and the screen
        // turns on; each cycle sends the placed widgets an update.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        System.out.println("service started by " + (started == null ? "nobody" : "the widgets") + ", notification: "
                + shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        int updates = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        System.out.println("screen on: " + ScreenReceiver.screenOn + "; widget updates in 15 s: " + shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().subList(updates, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size()).stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).count());

        // Exact alarms become allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        context.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("exact alarms allowed: service started again " + (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null));

        // Firebase hands the messaging service a new token.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "start-token"));
        System.out.println("messaging: " + ShadowLog.getLogsForTag("MyFirebaseMsgService").get(0).msg);

        // The permissions screen, reached as the user reaches it: the splash with "Destination" naming it.
        Intent toPermissions = new Intent();
        util.IntentHelper.putTargetActivity(toPermissions, com.nornevan.androidclockwidgets.permissions.PermissionsActivity.class);
        Activity permissionsSplash = Robolectric.buildActivity(SplashActivity.class, toPermissions).setup().get();
        Activity permissions = open(shadowOf(permissionsSplash).getNextStartedActivity());
        shot(permissions.getWindow().getDecorView(), "permissions", Color.WHITE);
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("opened " + screen.getSimpleName());
        return activity;
    }

    /** The first view of the widget that answers a tap. */
    private static int tapTarget(View view) {
        if (view.hasOnClickListeners()) {
            return view.getId();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                int id = tapTarget(group.getChildAt(i));
                if (id != View.NO_ID) {
                    return id;
                }
            }
        }
        return View.NO_ID;
    }

    private void shot(View view, String name, int background) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        view.draw(canvas);
        File file = new File(out, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + file.getPath());
    }
}
