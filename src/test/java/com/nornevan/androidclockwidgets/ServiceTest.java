/*
 * Tests the foreground service that keeps the widgets updated, counting the update broadcasts it
 * sends through Robolectric's record of the application's broadcasts. reset clears the static
 * flags of the service and the screen receiver, so each test starts as if in a fresh process.
 * Tests place a widget, start the service, advance the main looper by fixed periods and compare
 * broadcast counts with a count taken earlier. The last test changes the exact-alarm permission
 * and expects an AUTO_UPDATE broadcast and a service start only once it is allowed.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

import clockwidgets.ScreenReceiver;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Robolectric's application; its shadow records the broadcasts sent and the services started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        ForegroundService.workStarted = false;
        ForegroundService.screenOnUpdateSent = false;
        ScreenReceiver.screenOn = false;
    }

    private long broadcasts(String action) {
        // Counts every broadcast with this action recorded so far, so tests compare with a count
        // taken earlier.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private ShadowService startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a system start
        // would.
        return shadowOf(Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get());
    }

    @Test
    public void placedWidgetStartsTheServiceWhoseCyclesUpdateIt() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        int id = HomeScreen.place(StandardTextWidget.class);
        // Placing the widget alone must start ForegroundService.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        long before = broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ShadowService service = startService();
        assertNotNull(service.getLastForegroundNotification());
        // Fifteen seconds covers one full cycle.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        // One update on start, one when the 15 s cycle ends, both carrying the placed widget's id.
        assertEquals(before + 2, broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // The latest recorded broadcast is taken as the cycle's update.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(id, last.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        // Sent to the provider itself: a manifest receiver gets no implicit broadcast.
        assertEquals(new ComponentName(app, StandardTextWidget.class), last.getComponent());
    }

    @Test
    public void withNoWidgetPlacedTheServiceDropsItsNotification() {
        ShadowService service = startService();
        // One full cycle; with nothing placed the service must leave the foreground and remove its
        // notification.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
        // Zero also rules out an update on start.
        assertEquals(0, broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }

    @Test
    public void screenOnSendsOneUpdateOnTheNextTick() {
        HomeScreen.place(StandardTextWidget.class);
        startService();
        long before = broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Within a second the receiver sets its flag and one update goes out; three more seconds
        // bring none, so it is not repeated on every tick.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ScreenReceiver.screenOn);
        assertEquals(before + 1, broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before + 1, broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }

    @Test
    public void exactAlarmPermissionAsksForAnUpdateAndStartsTheServiceOnlyWhenAllowed() {
        // setPackage keeps the broadcast inside the app, where the app's receiver gets it.
        Intent changed = new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.getPackageName());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        app.sendBroadcast(changed);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Permission denied: no update request and no service start.
        assertEquals(0, broadcasts("AUTO_UPDATE"));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.sendBroadcast(changed);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("AUTO_UPDATE"));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
