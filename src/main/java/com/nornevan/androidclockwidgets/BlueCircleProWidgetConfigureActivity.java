/*
 * Runs as the widget's configure step. onCreate first marks the result cancelled and records the
 * widget id in resultIntent. It then starts ForegroundService and ForegroundPolicy and builds the
 * controls. setupViews fills every control from the prefs field before attaching its listener, so
 * loading writes nothing back. Turning weather on, or opening with it on, goes through
 * checkLocationPermission. Add closes with RESULT_OK and, one second later, points the widget's
 * tap at SplashActivity aimed back at this screen.
 */
package com.nornevan.androidclockwidgets;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;
import util.LocationHelper;

/**
 * Configuration screen for the {@link BlueCircleProWidget}: every control writes its
 * "bluecirclepro_" key in the "ACW" preferences as soon as it changes.
 */
public class BlueCircleProWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Id of the widget being configured, taken from the host's intent. It is INVALID_APPWIDGET_ID
     * when the intent has none, and then no configured flag is written.
     */
    public int appWidgetId;
    public Intent resultIntent;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled first, so if the screen closes before a later setResult the host discards the
        // new widget. The second call repeats this with the widget id attached.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_bluecirclepro_widget_configure);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // startForegroundService exists only from API 26 (Android O), so older releases fall back
        // to startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ForegroundService.class));
        } else {
            startService(new Intent(this, ForegroundService.class));
        }
        ForegroundPolicy.ensureStarted(this);
        setupViews();
    }

    private void setupViews() {
        // Assigned before the bind calls below, all of which read this field.
        prefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);

        // Defaults are the ones BlueCircleProWidget reads with.
        bindSwitch(R.id.switch1, "bluecirclepro_secswitch", true);
        bindSwitch(R.id.switch2, "bluecirclepro_dateswitch", true);
        bindSwitch(R.id.switch3, "bluecirclepro_24h", true);
        bindSwitch(R.id.switch5, "bluecirclepro_fahrenheit", false);
        bindSwitch(R.id.switch6, "bluecirclepro_6hour", true);

        // Weather needs the location: asked for when the switch is on, as AmbientSciFi does.
        Switch weatherSwitch = findViewById(R.id.switch4);
        // Set before the listener exists, so loading the stored value neither writes it back nor
        // triggers the permission check. That check is made explicitly just below for the
        // stored-on case.
        weatherSwitch.setChecked(prefs.getBoolean("bluecirclepro_showWeather", false));
        if (weatherSwitch.isChecked()) {
            checkLocationPermission();
        }
        weatherSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean("bluecirclepro_showWeather", isChecked).apply();
            if (isChecked) {
                checkLocationPermission();
            }
        });

        EditText personalText = findViewById(R.id.ptext1);
        personalText.setText(prefs.getString("bluecirclepro_perstext1", ""));
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on each keystroke. apply() updates the in-memory prefs at once and writes
                // to disk in the background.
                prefs.edit().putString("bluecirclepro_perstext1", s.toString()).apply();
            }
        });

        // Add: the callback queues the tap rebinding, reports RESULT_OK with the widget id and
        // finishes. The queued work runs one second after finish has been called.
        findViewById(R.id.btAdd).setOnClickListener(v -> DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> {
            // Points the widget's tap at this screen again once it has closed.
            new Handler().postDelayed(() -> {
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.bluecirclepro_widget);
                Intent splash = new Intent(this, SplashActivity.class);
                splash.putExtra("widget", true);
                splash.putExtra("show_relaunch", false);
                IntentHelper.putTargetActivity(splash, BlueCircleProWidgetConfigureActivity.class);
                views.setOnClickPendingIntent(R.id.imageView23, PendingIntent.getActivity(this, 0, splash, PendingIntent.FLAG_IMMUTABLE));
                // Targets a ComponentName, so the new click binding reaches every
                // BlueCircleProWidget instance, not only appWidgetId.
                AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, BlueCircleProWidget.class), views);
            }, 1000);
            setResult(RESULT_OK, resultIntent);
            finish();
        }));

        findViewById(R.id.btMain).setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));

        // OK from here on, so leaving by Back also keeps the widget. The flag key embeds the id:
        // id 42 gives appwidget42_configured.
        setResult(RESULT_OK, resultIntent);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            prefs.edit().putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply();
        }
    }

    /** Sets the switch from its key and saves each change at once. */
    private void bindSwitch(int viewId, String key, boolean defaultValue) {
        Switch view = findViewById(viewId);
        // Read before the listener is attached, so an unset key shows defaultValue without storing
        // it. The key is written only when the user flips the switch.
        view.setChecked(prefs.getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }

    /** With both location permissions granted asks LocationHelper for the location, else requests them. */
    private void checkLocationPermission() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.requestLocation(this);
        } else {
            // If either permission is missing, both are requested together with request code 1.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }
}
