/*
 * Serves as FlipClockWidget's configure step. onCreate marks the result cancelled, reads the
 * widget id, starts ForegroundService and ForegroundPolicy, then binds three switches to their
 * "flipclock_" keys. Unlike the screens that report OK early, this one sets RESULT_OK only in the
 * Add callback, so leaving by Back keeps the result cancelled.
 */
package com.nornevan.androidclockwidgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import util.DialogHelper;
import util.ForegroundPolicy;

/**
 * The configuration screen for the {@link FlipClockWidget FlipClockWidget} AppWidget: one switch
 * per "flipclock_" key the widget reads, each saved as soon as it changes.
 */
public class FlipClockWidgetConfigureActivity extends AppCompatActivity {
    public int appWidgetId;
    Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Carries no extras; Add later replaces it with an OK result that includes the id.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_flipclock_widget_configure);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        context.startForegroundService(new Intent(context, ForegroundService.class));
        ForegroundPolicy.ensureStarted(context);
        setupViews();
    }

    private void setupViews() {
        SharedPreferences prefs = context.getSharedPreferences("ACW", MODE_PRIVATE);
        // Defaults as FlipClockWidget reads them.
        bindSwitch(prefs, R.id.switch1, "flipclock_24h", false);
        bindSwitch(prefs, R.id.switch2, "flipclock_flipswitch", true);
        bindSwitch(prefs, R.id.switch3, "flipclock_perspective", false);

        // Add: after the confirm dialog, marks the widget configured, redraws it and reports it.
        findViewById(R.id.btAdd).setOnClickListener(v -> DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> {
            // Runs in order: flag this id as configured, send an update for just this id to
            // FlipClockWidget so it redraws with the saved switches, then report OK and close. Id
            // 3 gives appwidget3_configured.
            prefs.edit().putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply();
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, FlipClockWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}));
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            finish();
        }));
        findViewById(R.id.btMain).setOnClickListener(v -> startActivity(new Intent(context, PurchaseActivity.class)));
    }

    private void bindSwitch(SharedPreferences prefs, int id, String key, boolean byDefault) {
        Switch control = findViewById(id);
        // Loaded before the listener is set, so an unset key shows byDefault without being stored.
        control.setChecked(prefs.getBoolean(key, byDefault));
        control.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }
}
