/*
 * Sets up a SimpleBarWidget instance. Its six switches and personal text are saved under
 * "simplebar_" keys in "ACW" as they change. Unlike the other configure screens, the result stays
 * cancelled until Add is confirmed. Only then is the configured flag written, an update sent to
 * the widget and the id returned with OK.
 */
package com.nornevan.androidclockwidgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import util.DialogHelper;
import util.ForegroundPolicy;

/**
 * The configuration screen for the {@link SimpleBarWidget SimpleBarWidget} AppWidget: a switch
 * per "simplebar_" switch key the widget reads and the personal text, each saved as it changes.
 */
public class SimpleBarWidgetConfigureActivity extends AppCompatActivity {
    /**
     * The id comes from the launching intent, or INVALID_APPWIDGET_ID when it carries none.
     */
    public int appWidgetId;
    Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reported if the screen closes before Add; no OK result is set anywhere else.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_simplebar_widget_configure);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        context.startForegroundService(new Intent(context, ForegroundService.class));
        ForegroundPolicy.ensureStarted(context);
        setupViews();
    }

    private void setupViews() {
        // The same "ACW" file the widget reads, captured by every listener below.
        SharedPreferences prefs = context.getSharedPreferences("ACW", MODE_PRIVATE);
        bindSwitch(prefs, R.id.switch1, "simplebar_24h");
        bindSwitch(prefs, R.id.switch2, "simplebar_mars");
        bindSwitch(prefs, R.id.switch3, "simplebar_moon");
        bindSwitch(prefs, R.id.switch4, "simplebar_miles");
        bindSwitch(prefs, R.id.switch5, "simplebar_perspective");
        bindSwitch(prefs, R.id.switch6, "simplebar_secswitch");

        EditText personalText = findViewById(R.id.ptext1);
        personalText.setText(prefs.getString("simplebar_perstext1", ""));
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Saved on each edit, so the widget's next draw sees the text even before Add.
                prefs.edit().putString("simplebar_perstext1", s.toString()).apply();
            }
        });

        // Add: after the confirm dialog, marks the widget configured, redraws it and reports it.
        findViewById(R.id.btAdd).setOnClickListener(v -> DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> {
            // Marks this id as configured, for example "appwidget7_configured" for id 7.
            prefs.edit().putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply();
            // An explicit update broadcast to SimpleBarWidget that names only this id, so the new
            // settings are drawn at once.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, SimpleBarWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}));
            // A fresh intent carries the id, since no result intent was kept from onCreate.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            finish();
        }));
        findViewById(R.id.btMain).setOnClickListener(v -> startActivity(new Intent(context, PurchaseActivity.class)));
    }

    /** Sets the switch from its key (off when unset, as the widget reads it) and saves each change. */
    private void bindSwitch(SharedPreferences prefs, int id, String key) {
        Switch control = findViewById(id);
        // A switch whose key was never saved starts off.
        control.setChecked(prefs.getBoolean(key, false));
        control.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }
}
