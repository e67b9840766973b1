package com.nornevan.androidclockwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;

/**
 * The configuration screen for the {@link AnalogMeterWidget AnalogMeterWidget}: the "analogmeter_"
 * keys the widget reads, each saved to "ACW" as soon as it changes.
 */
public class AnalogMeterWidgetConfigureActivity extends AppCompatActivity {
    Context context = this;
    private AppWidgetManager appWidgetManager;
    public int widgetId;
    public Intent resultIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_analogmeter_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);

        context.startForegroundService(new Intent(context, ForegroundService.class));
        ForegroundPolicy.ensureStarted(context);
        setupViews();
    }

    private void setupViews() {
        SharedPreferences prefs = getSharedPreferences("ACW", MODE_PRIVATE);

        bindText(prefs, R.id.ptext1, "analogmeter_perstext1");
        bindText(prefs, R.id.ptext2, "analogmeter_perstext2");
        bindSwitch(prefs, R.id.switch1, "analogmeter_perspective");
        bindSwitch(prefs, R.id.switch2, "analogmeter_secswitch");

        // Add: after the confirm dialog, report the widget as configured and close; a second later
        // the widget's tap is bound again to the splash and this screen.
        findViewById(R.id.btAdd).setOnClickListener(v -> DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> {
            new Handler().postDelayed(() -> {
                RemoteViews launchViews = new RemoteViews(context.getPackageName(), R.layout.analogmeter_widget);
                Intent intentlaunch = new Intent(context, SplashActivity.class);
                intentlaunch.putExtra("widget", true);
                intentlaunch.putExtra("show_relaunch", false);
                IntentHelper.putTargetActivity(intentlaunch, AnalogMeterWidgetConfigureActivity.class);
                launchViews.setOnClickPendingIntent(R.id.imageView7, PendingIntent.getActivity(context, 0, intentlaunch, PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(new ComponentName(context, AnalogMeterWidget.class), launchViews);
            }, 1000);
            setResult(RESULT_OK, resultIntent);
            finish();
        }));

        findViewById(R.id.btMain).setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));

        // As the other configure screens: the result stays OK from here on, and the widget is marked
        // configured for the restore check in onRestored.
        setResult(RESULT_OK, resultIntent);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            prefs.edit().putBoolean(String.format("appwidget%d_configured", widgetId), true).apply();
        }
    }

    /** Shows the stored text, then saves every edit. */
    private void bindText(SharedPreferences prefs, int id, String key) {
        EditText text = findViewById(id);
        text.setText(prefs.getString(key, ""));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                prefs.edit().putString(key, s.toString()).apply();
            }
        });
    }

    /** Shows the stored switch (off unless set, as the widget reads it), then saves every change. */
    private void bindSwitch(SharedPreferences prefs, int id, String key) {
        Switch toggle = findViewById(id);
        toggle.setChecked(prefs.getBoolean(key, false));
        toggle.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }
}
