package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;
import java.util.function.IntPredicate;

/**
 * Meter, GreyAnalog, AnalogMeter, OrangeCircle and AmbientSciFi placed at 10:15:10 UTC: the hands
 * (placeholder art: one solid colour per part) where that time puts them, the tap through the
 * splash to the configure screen, and what that screen saves used by the next draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalogWidgetsTest {

    private TimeZone zone;

    @Before
    public void setClock() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 2024-03-05 10:15:10 UTC
        SystemClock.setCurrentTimeMillis(1709633710000L);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void meterSlidesTheMinuteMarkAndUsesTheSavedSecondsAndText() {
        int id = HomeScreen.place(MeterWidget.class);
        Bitmap face = HomeScreen.bitmap(id, R.id.imageView6);
        assertEquals(1440, face.getWidth());
        // The minute mark slides 18.2 px a minute from 540 px left of centre: 15.17 min puts it at x 457.
        assertEquals(0xFF29B6F6, face.getPixel(457, 98));
        assertEquals(0xFF0D0D0D, face.getPixel(180, 98));
        assertEquals(0xFF0D0D0D, face.getPixel(363, 95));
        assertEquals(0, count(face, 560, 40, 880, 85, c -> c != 0xFF0D0D0D));

        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView6).getClass());
        configure(screen, id, R.id.switch2);
        face = redraw(MeterWidget.class, id, R.id.imageView6);
        // Seconds on: the seconds mark at 10 s, 18.25 px a second from 540 px left of centre.
        assertEquals(0xFFEF5350, face.getPixel(363, 95));
        assertTrue(count(face, 560, 40, 880, 85, c -> c != 0xFF0D0D0D) > 50);
    }

    @Test
    public void greyAnalogTurnsItsHandsAndUsesTheSavedSecondsAndText() {
        int id = HomeScreen.place(GreyAnalogWidget.class);
        Bitmap face = HomeScreen.bitmap(id, R.id.imageView1);
        assertEquals(0xFF4FC3F7, face.getPixel(1170, 728)); // minute hand at 91 degrees
        assertEquals(0xFFFFA726, face.getPixel(482, 537));  // hour hand at 307.6 degrees
        assertEquals(0xFF37474F, face.getPixel(720, 300));  // nothing at 12
        assertEquals(0xFF37474F, face.getPixel(1110, 495)); // no seconds hand
        assertEquals(0, count(face, 560, 470, 880, 600, AnalogWidgetsTest::white));

        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView1).getClass());
        configure(screen, id, R.id.switch1);
        face = redraw(GreyAnalogWidget.class, id, R.id.imageView1);
        assertEquals(0xFFE53935, face.getPixel(1110, 495)); // seconds hand at 60 degrees
        assertTrue(count(face, 560, 470, 880, 600, AnalogWidgetsTest::white) > 50);
    }

    @Test
    public void analogMeterTurnsItsHandsAndUsesTheSavedSecondsAndText() {
        int id = HomeScreen.place(AnalogMeterWidget.class);
        Bitmap face = HomeScreen.bitmap(id, R.id.imageView7);
        // 24-hour dial with noon at the top: 10.25 h is 26.2 degrees left of it.
        assertEquals(0xFF263238, face.getPixel(535, 343));
        // Minute dial 242 px below the centre: 15.17 min is 91 degrees.
        assertEquals(0xFFC62828, face.getPixel(870, 965));
        assertEquals(0xFFEDE7DB, face.getPixel(720, 812));
        assertEquals(0xFFEDE7DB, face.getPixel(850, 887));
        assertEquals(0, count(face, 250, 650, 530, 715, c -> c != 0xFFEDE7DB));

        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView7).getClass());
        configure(screen, id, R.id.switch2);
        face = redraw(AnalogMeterWidget.class, id, R.id.imageView7);
        assertEquals(0xFFC62828, face.getPixel(850, 887)); // seconds hand at 60 degrees on the minute dial
        assertTrue(count(face, 250, 650, 530, 715, c -> c != 0xFFEDE7DB) > 50);
    }

    @Test
    public void orangeCircleTurnsItsHandsAndUsesTheSavedDateSwitchAndText() {
        int id = HomeScreen.place(OrangeCircleWidget.class);
        Bitmap face = HomeScreen.bitmap(id, R.id.imageView16);
        assertEquals(0xFFEEEEEE, face.getPixel(1170, 728)); // minute hand at 91 degrees
        assertEquals(0xFF4FC3F7, face.getPixel(482, 537));  // hour hand at 307.6 degrees
        assertEquals(0xFF1E1E1E, face.getPixel(720, 300));
        // The date shows unless switched off, and the screen shows it on.
        assertTrue(count(face, 420, 840, 1020, 900, AnalogWidgetsTest::orange) > 50);
        assertEquals(0, count(face, 520, 500, 920, 570, AnalogWidgetsTest::orange));
        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView16).getClass());
        assertTrue(((Switch) screen.findViewById(R.id.switch1)).isChecked());

        configure(screen, id, R.id.switch1);
        face = redraw(OrangeCircleWidget.class, id, R.id.imageView16);
        assertEquals(0, count(face, 420, 840, 1020, 900, AnalogWidgetsTest::orange));
        assertTrue(count(face, 520, 500, 920, 570, AnalogWidgetsTest::orange) > 50);
    }

    @Test
    public void ambientSciFiDrawsNoSecondHandWithSecondsSwitchedOff() {
        int id = HomeScreen.place(AmbientSciFiWidget.class);
        ((Switch) HomeScreen.configure(id).findViewById(R.id.switch1)).setChecked(false);
        // Straight up from the centre, where no hand is at 10:15:10, the face shows.
        assertEquals(0xFF10202A, redraw(AmbientSciFiWidget.class, id, R.id.imageView19).getPixel(720, 300));
    }

    /** Types a personal text, flips one switch, taps Add, confirms: RESULT_OK with the id. */
    private static void configure(Activity screen, int id, int switchId) {
        ((EditText) screen.findViewById(R.id.ptext1)).setText("Hi");
        screen.findViewById(switchId).performClick();
        screen.findViewById(R.id.btAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** The next draw: the update that ForegroundService sends. */
    private static Bitmap redraw(Class<? extends AppWidgetProvider> provider, int id, int imageViewId) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        return HomeScreen.bitmap(id, imageViewId);
    }

    private static int count(Bitmap bitmap, int left, int top, int right, int bottom, IntPredicate test) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (test.test(bitmap.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean white(int c) {
        return (c & 0xFF) > 200 && (c >> 8 & 0xFF) > 200 && (c >> 16 & 0xFF) > 200;
    }

    private static boolean orange(int c) {
        return (c >> 16 & 0xFF) > 120 && (c & 0xFF) < 60;
    }
}
