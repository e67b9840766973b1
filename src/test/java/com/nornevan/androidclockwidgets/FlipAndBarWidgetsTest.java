package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;

import util.EarthDistance;
import util.MoonDistance;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// util is instrumented so that its clock is Robolectric's (SystemClock.setCurrentTimeMillis). A
// phone 1233 px wide: FlipClock lays out screens under 769 px otherwise.
@Config(instrumentedPackages = "util", qualifiers = "w411dp-h891dp-xxhdpi")
public class FlipAndBarWidgetsTest {

    /** Robolectric's clock starts at 1970 and only moves forward: each test sets its own dates. */
    private static void setClock(String instant) {
        SystemClock.setCurrentTimeMillis(Instant.parse(instant).toEpochMilli());
    }

    /** Confirms Add on the configure screen: it must finish with RESULT_OK and the widget id. */
    private static void add(Activity screen, int id) {
        screen.findViewById(R.id.btAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void flipClockDrawsAndItsPerspectiveSwitchShapesTheNextDraw() {
        // FlipClock binds its tap only on updates after second 10 of a minute.
        setClock("2024-03-15T10:08:30Z");
        int id = HomeScreen.place(FlipClockWidget.class);
        // Flat: the 1440 x 709 face (snapped to whole dp) with white digits.
        Bitmap face = HomeScreen.bitmap(id, R.id.imageView8);
        assertEquals(1440, face.getWidth());
        assertEquals(0xff202124, face.getPixel(5, 5));
        assertTrue(count(face, 0xffffffff) > 1000);

        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView8).getClass());
        Switch perspective = screen.findViewById(R.id.switch3);
        assertFalse(perspective.isChecked());
        perspective.performClick();
        add(screen, id);
        // Perspective draws the face into twice the height.
        assertEquals(2 * face.getHeight(), HomeScreen.bitmap(id, R.id.imageView8).getHeight());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void flipClockOnANarrowScreenDrawsTheWholeFaceAtHalfSizeWithItsDigitsOnTheirPlates() {
        setClock("2024-03-15T10:08:30Z");
        // 24-hour: no AM/PM, so only the digits are white.
        RuntimeEnvironment.getApplication().getSharedPreferences("ACW", 0).edit().putBoolean("flipclock_24h", true).apply();
        Bitmap face = HomeScreen.bitmap(HomeScreen.place(FlipClockWidget.class), R.id.imageView8);
        assertEquals(720, face.getWidth());
        assertEquals(0xff202124, face.getPixel(5, 5));
        assertEquals(0xff202124, face.getPixel(715, face.getHeight() - 5));
        // Hours on the left plate and minutes on the right: the digits lie around the face's middle.
        assertEquals(360, whiteMiddle(face), 30);
    }

    @Test
    public void simpleBarShowsMarsMoonAndMilesAsSavedOnItsScreen() {
        setClock("2024-03-15T10:08:30Z");
        SimpleBarWidget.mars_frames = 0;
        int id = HomeScreen.place(SimpleBarWidget.class);
        Bitmap face = HomeScreen.bitmap(id, R.id.imageView12);
        assertEquals(1440, face.getWidth());
        // A dial point that no hand reaches: the face's background until Mars or the Moon is on.
        int x = 360 + 145, y = 300 + 145;
        assertEquals(0xff77818c, face.getPixel(x, y));

        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView12).getClass());
        ((Switch) screen.findViewById(R.id.switch2)).performClick();
        add(screen, id);
        assertEquals(0xffc1440e, HomeScreen.bitmap(id, R.id.imageView12).getPixel(x, y));

        screen = HomeScreen.configure(id);
        assertTrue(((Switch) screen.findViewById(R.id.switch2)).isChecked());
        ((Switch) screen.findViewById(R.id.switch3)).performClick();
        add(screen, id);
        Bitmap moonKm = HomeScreen.bitmap(id, R.id.imageView12);
        assertEquals(0xffd0d3d8, moonKm.getPixel(x, y));

        // Same instant, so only the unit changes the distance line.
        screen = HomeScreen.configure(id);
        ((Switch) screen.findViewById(R.id.switch4)).performClick();
        add(screen, id);
        Bitmap moonMiles = HomeScreen.bitmap(id, R.id.imageView12);
        assertFalse(Bitmap.createBitmap(moonKm, 380, 520, 320, 60).sameAs(Bitmap.createBitmap(moonMiles, 380, 520, 320, 60)));
    }

    @Test
    public void marsAndMoonDistancesAreTheRealOnesForTwoDates() throws Exception {
        // Before any update() the class holds the current distance, which SimpleBar's first Mars
        // frame draws: a copy of the class, loaded fresh, shows it.
        byte[] code = EarthDistance.class.getResourceAsStream("EarthDistance.class").readAllBytes();
        Class<?> fresh = new ClassLoader(null) {
            final Class<?> loaded = defineClass("util.EarthDistance", code, 0, code.length);
        }.loaded;
        assertTrue(fresh.getField("distanceKm").getLong(null) >= 54.6e6);

        // Published: Mars at its 2003 closest approach 55.76 million km; the Moon on 1992 April 12,
        // 0h, 368,409.7 km (Meeus, Astronomical Algorithms, example 47.a).
        setClock("1992-04-12T00:00:00Z");
        EarthDistance.update();
        MoonDistance.update();
        long mars1992 = EarthDistance.distanceKm, moon1992 = MoonDistance.distanceKm;
        assertEquals(368410, moon1992, 50);
        assertEquals(moon1992 / 1.609344, MoonDistance.distanceMiles, 1);

        setClock("2003-08-27T09:51:00Z");
        EarthDistance.update();
        MoonDistance.update();
        assertEquals(55.76e6, EarthDistance.distanceKm, 0.1e6);
        assertEquals(EarthDistance.distanceKm / 1.609344, EarthDistance.distanceMiles, 1);

        for (long mars : new long[] {mars1992, EarthDistance.distanceKm}) {
            assertTrue(mars >= 54.6e6 && mars <= 401e6);
        }
        for (long moon : new long[] {moon1992, MoonDistance.distanceKm}) {
            assertTrue(moon >= 356000 && moon <= 407000);
        }
        assertNotEquals(mars1992, EarthDistance.distanceKm);
        assertNotEquals(moon1992, MoonDistance.distanceKm);
    }

    /** The mean x of the white pixels. */
    private static int whiteMiddle(Bitmap bitmap) {
        long sum = 0, n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == 0xffffffff) {
                    sum += x;
                    n++;
                }
            }
        }
        return (int) (sum / Math.max(1, n));
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
