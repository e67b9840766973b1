/*
 * Drives the weather feature of three widgets under Robolectric against a WeatherServer on
 * loopback port 8089. Placing a widget, or turning weather on in its configure screen and then
 * giving a location fix, starts a refresh whose results land in the "ACW" preferences. The tests
 * poll those preferences until weatherTimeGot appears. They then redraw a widget by broadcasting
 * an update and reading its bitmap and the static text fields the draw leaves behind. Each test
 * binds the server first, and stopService stops whatever the field still holds afterwards.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nornevan.androidclockwidgets.Clocks.BlueCircle;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.util.concurrent.Callable;

import util.LocationHelper;
import weatherservice.WeatherServer;

/**
 * The weather widgets AmbientSciFi, FlatWeather and BlueCircle with the weather stand-in on
 * loopback and a device location: LocationHelper's refresh, what the widgets show of it, their
 * configure screens, and the refresh's error paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {

    /**
     * Robolectric builds a new application for each test, so these preferences start empty and the
     * contains() checks below see only this test's writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ACW", 0);
    /**
     * Set by each test; a test that stops the server itself sets it back to null so it is not
     * stopped twice.
     */
    private HttpServer server;

    @Before
    public void deviceWithLocation() {
        // Both location permissions are needed for the refresh to get a fix; the service-down test
        // denies them and then grants them again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The server turns this fix into the place "52.52°N 13.40°E": latitude 52.52 is not
        // negative, so it gets N, and 13.40 keeps two decimals.
        locate(52.52, 13.40);
    }

    @After
    public void stopService() {
        // stop(0) frees port 8089 at once, so the next test's bind does not have to wait.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void flatWeatherPlacedGetsTheWeatherAndShowsItInCelsiusThenFahrenheit() throws Exception {
        // bind retries while another process still holds the port.
        server = bind(() -> WeatherServer.start(8089));
        // Weather is on by default: placing the widget asks for it.
        int id = HomeScreen.place(FlatWeatherWidget.class);
        awaitWeather();
        // Slot 0 is the current weather and slots 1 to 6 are the server's six hourly forecast
        // steps. parseInt fails the test unless each stored temperature is a whole number,
        // although the server sends one decimal.
        for (int i = 0; i <= 6; i++) {
            Integer.parseInt(prefs.getString("weatherText" + i, ""));
            // getIdentifier gives 0 when the stored icon name matches no drawable.
            assertNotEquals(0, icon(i));
        }
        assertEquals("52.52°N 13.40°E", prefs.getString("weatherAddress", ""));
        // The update time is stored as two digits, a colon and two digits.
        assertTrue(prefs.getString("weatherUpdated", "").matches("\\d\\d:\\d\\d"));
        // weatherTimeGot is in epoch seconds, so it is compared against the current time divided
        // by 1000.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs.getLong("weatherTimeGot", 0)) < 60);
        // The default is true, so a missing key fails this check as well.
        assertFalse(prefs.getBoolean("weatherOverload", true));

        Bitmap face = redraw(FlatWeatherWidget.class, id, R.id.imageView17);
        String celsius = prefs.getString("weatherText0", "");
        assertEquals(celsius, FlatWeatherWidget.temperatureText);
        // The icon: 180 px right of the temperature column, 145 px below the centre.
        assertEquals(iconColour(), face.getPixel(face.getWidth() / 2 + 510, face.getHeight() / 2 + 145));

        // The configure screen and the activity opened by tapping the widget's image must be the
        // same class.
        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView17).getClass());
        // After switch5 is flipped and Add is confirmed, the next draw is expected to give
        // Fahrenheit text.
        screen.findViewById(R.id.switch5).performClick();
        add(screen, id);
        redraw(FlatWeatherWidget.class, id, R.id.imageView17);
        // FlatWeather shows no decimals. For example, "5" °C gives 5 * 1.8 + 32 = 41.0, formatted
        // as "41".
        assertEquals(new DecimalFormat("0").format(Integer.parseInt(celsius) * 1.8 + 32), FlatWeatherWidget.temperatureFahrenheitText);
    }

    @Test
    public void ambientSciFiShowsTheWeatherOnceItsConfigureScreenTurnsItOn() throws Exception {
        server = bind(() -> WeatherServer.start(8089));
        int id = HomeScreen.place(AmbientSciFiWidget.class);
        Activity screen = HomeScreen.configure(id);
        // A tap on imageView19 must open the same activity class as configure.
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView19).getClass());
        // Turning weather on asks for a fresh location fix; its weather follows.
        screen.findViewById(R.id.switch4).performClick();
        // The new fix must reach the refresh: -33.87 is negative, so the place becomes "33.87°S
        // 151.21°E".
        locate(-33.87, 151.21);
        awaitWeather();
        assertEquals("33.87°S 151.21°E", prefs.getString("weatherAddress", ""));

        redraw(AmbientSciFiWidget.class, id, R.id.imageView19);
        String celsius = prefs.getString("weatherText0", "");
        assertEquals(celsius, AmbientSciFiWidget.weatherTempC);
        // AmbientSciFi keeps the icon's name exactly as the refresh stored it for slot 0.
        assertEquals(prefs.getString("weatherIcon0", ""), AmbientSciFiWidget.weatherIconName);
        // Its faint icon is its own copy: FlatWeather, drawn next, shows the same icon opaque.
        Bitmap flat = redraw(FlatWeatherWidget.class, HomeScreen.place(FlatWeatherWidget.class), R.id.imageView17);
        // The probe offset is the same one the first test uses for FlatWeather.
        assertEquals(iconColour(), flat.getPixel(flat.getWidth() / 2 + 510, flat.getHeight() / 2 + 145));

        screen.findViewById(R.id.switch5).performClick();
        add(screen, id);
        redraw(AmbientSciFiWidget.class, id, R.id.imageView19);
        // AmbientSciFi keeps one decimal: "5" °C gives "41.0".
        assertEquals(new DecimalFormat("0.0").format(Integer.parseInt(celsius) * 1.8 + 32), AmbientSciFiWidget.weatherTempF);
    }

    @Test
    public void blueCircleShowsTheWeatherOnceItsConfigureScreenWithThePreviewTurnsItOn() throws Exception {
        server = bind(() -> WeatherServer.start(8089));
        int id = HomeScreen.place(BlueCircleWidget.class);
        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, R.id.imageView13).getClass());
        // The configure screen holds a live BlueCircle view as its preview.
        assertTrue(screen.findViewById(R.id.blueCirclePreview) instanceof BlueCircle);
        screen.findViewById(R.id.switch4).performClick();
        // A fresh fix after the switch is what triggers the refresh, even at the same place set up
        // before the test.
        locate(52.52, 13.40);
        awaitWeather();

        Bitmap face = redraw(BlueCircleWidget.class, id, R.id.imageView13);
        String celsius = prefs.getString("weatherText0", "");
        assertEquals(celsius, BlueCircleWidget.weatherCelsius);
        // The icon: 240 px above the centre.
        assertEquals(iconColour(), face.getPixel(face.getWidth() / 2, face.getHeight() / 2 - 240));

        screen.findViewById(R.id.switch5).performClick();
        add(screen, id);
        redraw(BlueCircleWidget.class, id, R.id.imageView13);
        // BlueCircle also keeps one decimal, as AmbientSciFi does.
        assertEquals(new DecimalFormat("0.0").format(Integer.parseInt(celsius) * 1.8 + 32), BlueCircleWidget.weatherFahrenheit);
    }

    @Test
    public void withoutLocationOrWithTheServiceDownTheWeatherStaysAndTheClockDraws() throws Exception {
        server = bind(() -> WeatherServer.start(8089));
        // Denied before placing the widget, so the refresh that placing starts gets no location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int id = HomeScreen.place(FlatWeatherWidget.class);
        // The server goes down before any location is available, so the later refresh has nothing
        // to reach.
        server.stop(0);
        server = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location back, this fix starts a refresh whose request cannot connect.
        locate(52.52, 13.40);
        Bitmap face = redraw(FlatWeatherWidget.class, id, R.id.imageView17);
        // Gives that background refresh time to fail before the checks that nothing was stored.
        Thread.sleep(1000);
        assertFalse(prefs.contains("weatherTimeGot"));
        assertFalse(prefs.contains("weatherText0"));
        assertNotNull(face);
        // With no stored weather the draw shows "NA" rather than failing.
        assertEquals("NA", FlatWeatherWidget.temperatureText);
    }

    @Test
    public void serviceRefusingForLoadSetsOverloadAndKeepsTheWeather() throws Exception {
        // Seeds earlier weather with a fetch time of 1000 epoch seconds, so any later write is
        // easy to tell apart.
        prefs.edit().putString("weatherText0", "5").putLong("weatherTimeGot", 1000).apply();
        // A plain server on the same port that answers every path with 429 (too many requests),
        // sending no body because the length is -1.
        server = bind(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        server.start();
        LocationHelper.requestWeatherUpdate(app);
        // Polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !prefs.getBoolean("weatherOverload", false); i++) {
            Thread.sleep(50);
        }
        assertTrue(prefs.getBoolean("weatherOverload", false));
        // The widgets wait 2 h from this time before asking again.
        assertTrue(prefs.getLong("weatherTimeGot", 0) > 1000);
        assertEquals("5", prefs.getString("weatherText0", ""));
    }

    /** A server on the service's port, waiting while another run on this machine holds it. */
    private static HttpServer bind(Callable<HttpServer> server) throws Exception {
        // Up to 601 tries 100 ms apart, about 60 s. Only a BindException is retried, and the last
        // one is rethrown; any other failure propagates at once.
        for (int i = 0; ; i++) {
            try {
                return server.call();
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The device's location: a new fix that is also its last known location. */
    private void locate(double latitude, double longitude) {
        // GPS-provider fix stamped with the current time, so it is not treated as old.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Idling the main looper delivers the fix to the app's registered listeners before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitWeather() throws InterruptedException {
        // Waits up to 5 s for weatherTimeGot, which marks a refresh whose result was stored.
        for (int i = 0; i < 100 && !prefs.contains("weatherTimeGot"); i++) {
            Thread.sleep(50);
        }
        assertTrue("weather stored", prefs.contains("weatherTimeGot"));
    }

    private int icon(int slot) {
        // The drawable id named by the stored icon name for a slot, or 0 when the name is empty or
        // unknown.
        return app.getResources().getIdentifier(prefs.getString("weatherIcon" + slot, ""), "drawable", app.getPackageName());
    }

    private int iconColour() {
        Bitmap art = BitmapFactory.decodeResource(app.getResources(), icon(0));
        // The centre pixel of the current icon. A widget that draws the icon opaque over the
        // probed point shows this same colour there.
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    /** Add, confirmed: RESULT_OK with the widget's id. */
    private static void add(Activity screen, int id) {
        // Add opens a confirmation dialog; idling lets it show before its positive button is
        // clicked.
        screen.findViewById(R.id.btAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmed screen must finish with RESULT_OK and this widget's id, or -1 when the id
        // extra is missing.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** The next draw: the update that ForegroundService sends. */
    private Bitmap redraw(Class<? extends AppWidgetProvider> provider, int id, int imageViewId) {
        // An explicit broadcast to the one provider for the one id, so no other widget redraws.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Runs the provider's onUpdate so the bitmap read next is the new one.
        shadowOf(Looper.getMainLooper()).idle();
        return HomeScreen.bitmap(id, imageViewId);
    }
}
