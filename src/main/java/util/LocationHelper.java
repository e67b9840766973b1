package util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.nornevan.androidclockwidgets.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Weather for the weather widgets: takes the device's last known location, asks the weather
 * service (address: string weather_service_url) off the main thread and stores what the widgets
 * read in "ACW": weatherText0..6 (whole degrees Celsius), weatherIcon0..6 (drawable names), the
 * slot 0 being now and 1..6 the next hours, weatherTimeGot (seconds), weatherUpdated (HH:mm),
 * weatherAddress and weatherOverload. Without a location, or when the service fails, the keys stay.
 */
public class LocationHelper {

    /** The one weather refresh. */
    public static void requestWeatherUpdate(Context context) {
        Context app = context.getApplicationContext();
        Location location = lastKnownLocation(app);
        if (location == null) {
            Log.e("Weather", "no location known: weather not asked");
            return;
        }
        String url = String.format(Locale.ROOT, "%s/weather?lat=%.4f&lon=%.4f&time=%d",
                app.getString(R.string.weather_service_url), location.getLatitude(), location.getLongitude(),
                System.currentTimeMillis() / 1000);
        new Thread(() -> fetch(app, url)).start();
    }

    /** Asks for one fresh location fix (the last known may be missing or old); the weather follows it. */
    public static void requestLocation(Context context) {
        Context app = context.getApplicationContext();
        if (!permitted(app)) {
            return;
        }
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        manager.requestSingleUpdate(provider, new LocationListener() {
            public void onLocationChanged(Location location) {
                requestWeatherUpdate(app);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) { }
            public void onProviderEnabled(String provider) { }
            public void onProviderDisabled(String provider) { }
        }, Looper.getMainLooper());
    }

    private static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest last known location of the enabled providers, or null. */
    private static Location lastKnownLocation(Context context) {
        if (!permitted(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private static void fetch(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code == 429 || code == HttpURLConnection.HTTP_UNAVAILABLE) {
                // Refused for load: the widgets then wait 2 h from this time before asking again.
                prefs.edit().putBoolean("weatherOverload", true).putLong("weatherTimeGot", now).apply();
                Log.e("Weather", "service overloaded: " + code);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("Weather", "service answered " + code);
                return;
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                answer = new JSONObject(body.toString("UTF-8"));
            }
            JSONArray forecast = answer.getJSONArray("forecast");
            String[] texts = new String[7];
            String[] icons = new String[7];
            for (int i = 0; i < 7; i++) {
                JSONObject step = i == 0 ? answer.getJSONObject("current") : forecast.getJSONObject(i - 1);
                texts[i] = Long.toString(Math.round(step.getDouble("temp")));
                icons[i] = icon(step.getString("condition"), step.getBoolean("day"));
                // The widgets load the icon by name: a name that is no drawable would break them.
                if (context.getResources().getIdentifier(icons[i], "drawable", context.getPackageName()) == 0) {
                    Log.e("Weather", "unknown condition: " + icons[i]);
                    return;
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < 7; i++) {
                editor.putString("weatherText" + i, texts[i]).putString("weatherIcon" + i, icons[i]);
            }
            editor.putString("weatherAddress", answer.getString("place"))
                    .putString("weatherUpdated", new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(now * 1000)))
                    .putLong("weatherTimeGot", now)
                    .putBoolean("weatherOverload", false)
                    .apply();
        } catch (Exception e) {
            Log.e("Weather", "weather not got: " + e);
        }
    }

    /** Drawable name for a condition of the service: clear_day/clear_night, cloudy, rain, snow, thunderstorm. */
    private static String icon(String condition, boolean day) {
        return condition.equals("clear") ? (day ? "clear_day" : "clear_night") : condition;
    }
}
