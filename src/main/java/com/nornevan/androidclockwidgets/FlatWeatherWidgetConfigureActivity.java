/*
 * Works as FlatWeatherWidget's configure step. onCreate sets a cancelled result that carries the
 * widget id, starts ForegroundService and ForegroundPolicy, then builds the controls in
 * setupViews. Switches, transparency bar, weather switch and personal text are each loaded from
 * the prefs field before their listener is attached, so loading stores nothing. The text colour is
 * handed off to ColorPickerActivity by key name. Add returns RESULT_OK and, a second later,
 * rebinds the widget's tap to SplashActivity aimed back at this screen.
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
import android.widget.SeekBar;
import android.widget.RemoteViews;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nornevan.androidclockwidgets.Util.ColorPickerActivity;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;
import util.LocationHelper;

/**
 * Configuration screen for the {@link FlatWeatherWidget}: every control writes its "flatweather_" key in the
 * "ACW" preferences as soon as it changes.
 */
public class FlatWeatherWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Widget id from the host's intent, or INVALID_APPWIDGET_ID if none was given; the configured
     * flag is then not written.
     */
    public int appWidgetId;
    public Intent resultIntent;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled first so an early close makes the host discard the widget; the second call
        // adds the widget id to that result.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_flatweather_widget_configure);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // startForegroundService needs API 26 (Android O); older releases use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ForegroundService.class));
        } else {
            startService(new Intent(this, ForegroundService.class));
        }
        ForegroundPolicy.ensureStarted(this);
        setupViews();
    }

    private void setupViews() {
        // Set before the bind calls, which all read this field.
        prefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);

        // Defaults are the ones FlatWeatherWidget reads with.
        bindSwitch(R.id.switch1, "flatweather_secswitch", true);
        bindSwitch(R.id.switch2, "flatweather_dateswitch", true);
        bindSwitch(R.id.switch3, "flatweather_24h", true);
        bindSwitch(R.id.switch5, "flatweather_fahrenheit", false);
        bindSwitch(R.id.switch6, "flatweather_darkLight", false);

        // The text colour is picked on its own screen, which writes the key.
        findViewById(R.id.btColor).setOnClickListener(v -> {
            Intent picker = new Intent(this, ColorPickerActivity.class);
            // Passes the preference key name, not a colour value, so the picker screen knows which
            // key to store into.
            picker.putExtra("color", "flatweather_color1");
            startActivity(picker);
        });

        // Background alpha, 0 (clear) to 255 (opaque).
        SeekBar transparency = findViewById(R.id.seekBarTransparency);
        // Set before the listener is attached, so restoring the value writes nothing. An unset key
        // shows 200 and stays unset until the bar moves.
        transparency.setProgress(prefs.getInt("flatweather_transparency", 200));
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores on every progress step while dragging, not only when the drag ends.
                prefs.edit().putInt("flatweather_transparency", progress).apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Weather needs the location: asked for when the switch is on, as AmbientSciFi does.
        Switch weatherSwitch = findViewById(R.id.switch4);
        // Defaults to on here, so a first open with no stored value runs the permission check
        // right away. Loading precedes the listener, so that check is made explicitly below.
        weatherSwitch.setChecked(prefs.getBoolean("flatweather_showWeather", true));
        if (weatherSwitch.isChecked()) {
            checkLocationPermission();
        }
        weatherSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean("flatweather_showWeather", isChecked).apply();
            if (isChecked) {
                checkLocationPermission();
            }
        });

        EditText personalText = findViewById(R.id.ptext1);
        personalText.setText(prefs.getString("flatweather_perstext1", ""));
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Stored on each keystroke through apply(), which updates memory at once and disk
                // in the background.
                prefs.edit().putString("flatweather_perstext1", s.toString()).apply();
            }
        });

        // Add: queues the tap rebinding, reports RESULT_OK with the id and finishes; the queued
        // work runs one second after finish.
        findViewById(R.id.btAdd).setOnClickListener(v -> DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> {
            // Points the widget's tap at this screen again once it has closed.
            new Handler().postDelayed(() -> {
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.flatweather_widget);
                Intent splash = new Intent(this, SplashActivity.class);
                splash.putExtra("widget", true);
                splash.putExtra("show_relaunch", false);
                IntentHelper.putTargetActivity(splash, FlatWeatherWidgetConfigureActivity.class);
                views.setOnClickPendingIntent(R.id.imageView17, PendingIntent.getActivity(this, 0, splash, PendingIntent.FLAG_IMMUTABLE));
                // A ComponentName target gives every FlatWeatherWidget instance the new click
                // binding, not only appWidgetId.
                AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, FlatWeatherWidget.class), views);
            }, 1000);
            setResult(RESULT_OK, resultIntent);
            finish();
        }));

        findViewById(R.id.btMain).setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));

        // OK from here on, so Back also keeps the widget. The flag key embeds the id: id 12 gives
        // appwidget12_configured.
        setResult(RESULT_OK, resultIntent);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            prefs.edit().putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply();
        }
    }

    /** Sets the switch from its key and saves each change at once. */
    private void bindSwitch(int viewId, String key, boolean defaultValue) {
        Switch view = findViewById(viewId);
        // Read before the listener exists, so an absent key shows defaultValue and is written only
        // on a user toggle.
        view.setChecked(prefs.getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }

    /** With both location permissions granted asks LocationHelper for the location, else requests them. */
    private void checkLocationPermission() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.requestLocation(this);
        } else {
            // Asks for both permissions at once, with request code 1, when either is missing.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }
}
