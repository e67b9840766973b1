/*
 * Drives three premium clock widgets under Robolectric with native graphics. Each test places a
 * widget, reads pixels from the bitmap it drew into an image view, and compares them with pixels
 * taken from the app's own drawables. setUp clears the widgets' static timers and fills the "ACW"
 * preferences with a week of forecast, so weather shows without any lookup. The weather tests flip
 * switches on the configure screen, confirm Add and advance the main looper one second so the
 * timer redraws. The lock test then changes the purchase flag and the reward preferences, and
 * resets each widget's lock counter before every draw.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Switch;

import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** BlueCirclePro, GoldClock and NornevanChronographWidgetPro: weather, configure screens and the lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumWeatherWidgetsTest {

    /**
     * The app's "ACW" preferences, read by the widgets and written by their configure screens;
     * setUp refills them before each test.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The widgets keep a process-wide timer; one left from an earlier test would never tick.
        BlueCircleProWidget.tickTimer = null;
        GoldClockWidget.tickTimer = null;
        NornevanChronographWidgetPro.countdownTimer = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ACW", Context.MODE_PRIVATE);
        // The weather as LocationHelper stores it: whole degrees Celsius, icon drawable names, fresh.
        SharedPreferences.Editor editor = prefs.edit();
        // Indices 0 to 6 hold 20 to 26; the current-weather checks expect 20, the value at index
        // 0.
        for (int i = 0; i < 7; i++) {
            editor.putString("weatherText" + i, Integer.toString(20 + i)).putString("weatherIcon" + i, "rain");
        }
        // Seconds since the epoch, the same unit the lock test uses for its reward times.
        editor.putLong("weatherTimeGot", System.currentTimeMillis() / 1000).putString("weatherAddress", "Here").apply();
    }

    @After
    public void tearDown() {
        // The lock test changes the purchase flag; clearing it here keeps a failed check from
        // leaving later tests paid.
        PremiumHelper.setPurchasedForTest(false);
    }

    @Test
    public void blueCircleProShowsWeatherAndFahrenheitOnceItsConfigureScreenTurnsThemOn() {
        int id = HomeScreen.place(BlueCircleProWidget.class);
        // Right after placing, the face drawable shows at the top edge.
        assertFace(id, R.id.imageView23, R.drawable.bluecirclepro_minlines_1440);

        Activity configure = HomeScreen.configure(id);
        // A tap on the widget image must open the same screen class that HomeScreen.configure
        // returns.
        assertEquals(configure.getClass(), HomeScreen.tap(id, R.id.imageView23).getClass());
        assertTrue(configure instanceof BlueCircleProWidgetConfigureActivity);
        Switch weather = configure.findViewById(R.id.switch4);
        assertFalse(weather.isChecked());
        // The click turns weather on; one timer tick later the icon and the first forecast
        // temperature must be drawn.
        weather.performClick();
        nextDraw();
        assertIcon(id, R.id.imageView23, 720, 520);
        // 20 is the seeded index-0 value, shown unconverted while Fahrenheit is off.
        assertEquals("20", BlueCircleProWidget.temperatureText);

        ((Switch) configure.findViewById(R.id.switch5)).performClick();
        // The Fahrenheit switch is followed by Add and one draw; 20 °C × 9/5 + 32 = 68, the value
        // expected.
        add(configure, id);
        nextDraw();
        assertEquals("68", BlueCircleProWidget.fahrenheitText);
    }

    @Test
    public void goldClockShowsWeatherInCelsiusThenFahrenheitFromItsConfigureScreen() {
        int id = HomeScreen.place(GoldClockWidget.class);
        // GoldClock shows weather from the start, since its weather switch comes up checked.
        assertFace(id, R.id.imageView23, R.drawable.goldclock_background_nologo_1440);
        assertIcon(id, R.id.imageView23, 720, 940);
        // The text carries the unit and a trailing space.
        assertEquals("20ºC ", GoldClockWidget.currentTemp);

        Activity configure = HomeScreen.configure(id);
        assertEquals(configure.getClass(), HomeScreen.tap(id, R.id.imageView23).getClass());
        assertTrue(configure instanceof GoldClockWidgetConfigureActivity);
        assertTrue(((Switch) configure.findViewById(R.id.switch4)).isChecked());
        ((Switch) configure.findViewById(R.id.switch5)).performClick();
        add(configure, id);
        nextDraw();
        assertEquals("68ºF ", GoldClockWidget.currentTemp);
    }

    @Test
    public void chronographProShowsWeatherInCelsiusThenFahrenheitFromItsConfigureScreen() {
        int id = HomeScreen.place(NornevanChronographWidgetPro.class);
        // The chronograph draws its weather face and icon from the start, like GoldClock.
        assertFace(id, R.id.imageView21, R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        assertIcon(id, R.id.imageView21, 720, 940);
        assertEquals("20ºC ", NornevanChronographWidgetPro.currentWeatherText);

        Activity configure = HomeScreen.configure(id);
        assertEquals(configure.getClass(), HomeScreen.tap(id, R.id.imageView21).getClass());
        assertTrue(configure instanceof NornevanChronographWidgetProConfigureActivity);
        assertTrue(((Switch) configure.findViewById(R.id.switch4)).isChecked());
        ((Switch) configure.findViewById(R.id.switch5)).performClick();
        add(configure, id);
        nextDraw();
        assertEquals("68ºF ", NornevanChronographWidgetPro.currentWeatherText);
    }

    /** Unpaid and without a rewarded unlock of the last 24 h, every other draw shows the lock. */
    @Test
    public void premiumWidgetsDrawTheLockUnlessPurchasedOrUnlockedByARewardInTheLastDay() {
        // The reference lock colour is pixel (150, 130) of the lock drawable; check compares it
        // with the widget's centre pixel.
        int lock = colour(R.drawable.locked, 150, 130);
        // Each lambda zeroes that widget's own lock counter so the next draw is one that shows the
        // lock.
        check(BlueCircleProWidget.class, R.id.imageView23, "bluecirclepro", lock, () -> BlueCircleProWidget.lockIconCounter = 0);
        check(GoldClockWidget.class, R.id.imageView23, "goldclock", lock, () -> GoldClockWidget.lockedIconCount = 0);
        check(NornevanChronographWidgetPro.class, R.id.imageView21, "byteninechronographpro", lock,
                () -> NornevanChronographWidgetPro.lockedFrameCount = 0);
    }

    /**
     * Four phases per widget: unpaid draws the lock, purchased does not, a reward one hour old
     * does not, and a reward 25 hours old is cleared and brings the lock back. The prefix builds
     * the keys prefix_video and prefix_video_time.
     */
    private void check(Class<? extends AppWidgetProvider> widget, int image, String prefix, int lock, Runnable lockDrawsNext) {
        int id = HomeScreen.place(widget);
        lockDrawsNext.run();
        nextDraw();
        assertEquals(widget.getSimpleName(), lock, centre(id, image));

        PremiumHelper.setPurchasedForTest(true);
        // The counter is reset before every draw, because only some draws show the lock.
        lockDrawsNext.run();
        nextDraw();
        assertNotEquals(widget.getSimpleName(), lock, centre(id, image));
        PremiumHelper.setPurchasedForTest(false);

        // Seconds since the epoch; now − 3600 is one hour ago, inside the 24-hour window.
        long now = System.currentTimeMillis() / 1000;
        prefs.edit().putBoolean(prefix + "_video", true).putLong(prefix + "_video_time", now - 3600).apply();
        lockDrawsNext.run();
        nextDraw();
        assertNotEquals(widget.getSimpleName(), lock, centre(id, image));

        // An unlock older than a day is cleared and the lock is back.
        prefs.edit().putLong(prefix + "_video_time", now - 25 * 3600).apply();
        lockDrawsNext.run();
        nextDraw();
        assertEquals(widget.getSimpleName(), lock, centre(id, image));
        // With a default of true, this passes only if the key was written back as false, not
        // merely left out.
        assertFalse(prefs.getBoolean(prefix + "_video", true));
    }

    /** The widget's one-second timer draws again. */
    private static void nextDraw() {
        // Advances the fake clock one second and runs every main-looper task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Add, confirmed: the screen closes with RESULT_OK and the widget's id. */
    private static void add(Activity configure, int id) {
        configure.findViewById(R.id.btAdd).performClick();
        // Idling lets the click's posted work show the confirm dialog before its positive button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The default of -1 makes a result without the id fail.
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Near the top edge, beyond the hands and the forecast ring, the face shows. */
    private static void assertFace(int id, int image, int face) {
        // Compares the same point in both, so the widget must draw the face at the drawable's own
        // scale there.
        assertEquals(colour(face, 720, 30), HomeScreen.bitmap(id, image).getPixel(720, 30));
    }

    /** The current weather icon is drawn around (x, y); a hand may cover some of the points tried. */
    private static void assertIcon(int id, int image, int x, int y) {
        Bitmap bitmap = HomeScreen.bitmap(id, image);
        // Pixel (100, 100) of the rain drawable, the icon name setUp stored, is the reference
        // colour.
        int icon = colour(R.drawable.rain, 100, 100);
        boolean seen = false;
        // Four diagonal points 35 px from (x, y); one match is enough, so a hand over up to three
        // of them does not fail the check.
        for (int[] d : new int[][] {{-35, -35}, {35, -35}, {-35, 35}, {35, 35}}) {
            seen |= bitmap.getPixel(x + d[0], y + d[1]) == icon;
        }
        assertTrue("weather icon drawn", seen);
    }

    private static int centre(int id, int image) {
        // The lock checks read only this one point of the widget bitmap.
        return HomeScreen.bitmap(id, image).getPixel(720, 720);
    }

    /** The drawable's own colour at (x, y), drawn at its intrinsic size. */
    private static int colour(int drawable, int x, int y) {
        Drawable d = RuntimeEnvironment.getApplication().getDrawable(drawable);
        // x and y must lie inside the drawable's intrinsic size, or getPixel throws.
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
