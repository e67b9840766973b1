/*
 * Configures the TextLine widget and saves every setting as soon as it changes. onCreate first
 * sets a cancelled result that carries the widget id, starts ForegroundService, then setupViews
 * ties each switch, text field and colour field to its "ACW" key. A colour button opens
 * ColorPickerActivity, which writes the same key; onRestart then reloads the three colour fields
 * so they show the picked value. Add asks for confirmation, then finishes with RESULT_OK and, a
 * second later, sets the tap target of every TextLine widget.
 */
package com.nornevan.androidclockwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornevan.androidclockwidgets.Util.ColorPickerActivity;

import colorpicker.ColorPicker;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;
import util.Navigation;

/**
 * The configuration screen for the {@link TextLineWidget TextLineWidget} AppWidget. Each control
 * writes its textline_ key to the "ACW" preferences as soon as it changes.
 */
public class TextLineWidgetConfigureActivity extends AppCompatActivity implements ColorPicker.ColorChangeListener {
    /**
     * Keeps INVALID_APPWIDGET_ID when the launching intent has no id; the configured flag is then
     * not written.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Carries the widget id back to the host with the result.
     */
    public Intent resultIntent;
    private AppWidgetManager appWidgetManager;
    /**
     * These three fields are kept so that onRestart can rewrite them after the colour picker
     * returns.
     */
    private EditText color1Text;
    private EditText color2Text;
    private EditText color3Text;
    /**
     * Lets the anonymous TextWatchers reach the activity, because inside them `this` is the
     * watcher.
     */
    Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host treats a screen that finishes with RESULT_CANCELED as a failed setup; below,
        // this result is replaced by one that carries the id.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_textline_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);
        // startForegroundService exists only from API 26, so older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
        // Calls startForegroundService again unless ForegroundService.workStarted is already set.
        ForegroundPolicy.ensureStarted(context);
        setupViews();
    }

    /** Sets each control from its key, with TextLineWidget's defaults, then saves its changes. */
    private void setupViews() {
        // Used here only for the per-widget configured flag; the bind helpers open the preferences
        // themselves.
        SharedPreferences preferences = getSharedPreferences("ACW", Context.MODE_PRIVATE);
        // The default must match the one TextLineWidget reads: 24-hour is on and perspective is
        // off until the user changes them.
        bindSwitch(R.id.switch5, "textline_24h", true);
        bindSwitch(R.id.switch1, "textline_perspective", false);
        bindText(R.id.ptext1, "textline_perstext1");
        bindText(R.id.ptext2, "textline_perstext2");
        color1Text = bindColor(R.id.ColorText01, R.id.btColor, "textline_color1");
        color2Text = bindColor(R.id.ColorText02, R.id.btColor2, "textline_color2");
        color3Text = bindColor(R.id.ColorText03, R.id.btColor3, "textline_color3");

        Button addButton = findViewById(R.id.btAdd);
        addButton.setOnClickListener(view -> DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> {
            // A second later every TextLine widget gets its tap through the splash to this screen.
            new Handler().postDelayed(() -> {
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.textline_widget);
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra("widget", true);
                intent.putExtra("show_relaunch", false);
                IntentHelper.putTargetActivity(intent, TextLineWidgetConfigureActivity.class);
                // Request code 0 is shared by the widgets, and the data set by IntentHelper keeps
                // this PendingIntent apart from the others.
                views.setOnClickPendingIntent(R.id.imageView11, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                // A ComponentName update applies to every TextLineWidget instance at once, not
                // only to appWidgetId.
                appWidgetManager.updateAppWidget(new ComponentName(context, TextLineWidget.class), views);
            }, 1000);
            // finish runs at once, so the posted update runs after this screen has closed.
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
            finish();
        }));
        Button mainButton = findViewById(R.id.btMain);
        mainButton.setOnClickListener(view -> Navigation.showMain(this));

        // As on the other configure screens: once set up, leaving reports the widget as
        // configured, and the flag lets TextLineWidget.onRestored keep it.
        setResult(RESULT_OK, resultIntent);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // For example, widget id 42 gives the key "appwidget42_configured".
            preferences.edit().putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply();
        }
    }

    /**
     * The switch starts from the stored value, or from defaultValue when the key is absent. Each
     * toggle then stores it with apply.
     */
    private void bindSwitch(int id, String key, boolean defaultValue) {
        Switch view = findViewById(id);
        view.setChecked(getSharedPreferences("ACW", Context.MODE_PRIVATE).getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener((button, checked) ->
                getSharedPreferences("ACW", Context.MODE_PRIVATE).edit().putBoolean(key, checked).apply());
    }

    private void bindText(int id, String key) {
        EditText view = findViewById(id);
        // The text is set before the watcher is added, so loading it does not write it back. A
        // missing key shows as empty text.
        view.setText(getSharedPreferences("ACW", Context.MODE_PRIVATE).getString(key, ""));
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores the whole text on every edit, so the key always holds what is on screen.
                getSharedPreferences("ACW", Context.MODE_PRIVATE).edit().putString(key, editable.toString()).apply();
            }
        });
    }

    /**
     * Shows the colour as #AARRGGBB and stores a complete #AARRGGBB entry; shorter text is still
     * being typed and is ignored, nine characters that are no colour show a toast. The button
     * opens the colour picker for the same key.
     */
    private EditText bindColor(int textId, int buttonId, String key) {
        EditText view = findViewById(textId);
        // %08X prints a negative int in two's complement, so Color.WHITE shows as "#FFFFFFFF",
        // always nine characters.
        view.setText(String.format("#%08X", getSharedPreferences("ACW", Context.MODE_PRIVATE).getInt(key, Color.WHITE)));
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the full "#AARRGGBB" form is stored. For example, "#FF00FF00" parses to
                // opaque green. A seven-character "#RRGGBB" is never stored here.
                if (editable.length() == 9 && editable.charAt(0) == '#') {
                    try {
                        getSharedPreferences("ACW", Context.MODE_PRIVATE).edit().putInt(key, Color.parseColor(editable.toString())).apply();
                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        Button button = findViewById(buttonId);
        button.setOnClickListener(v -> {
            Intent colorPickerIntent = new Intent(this, ColorPickerActivity.class);
            // The picker reads and writes the key named in this extra. The value it saves reaches
            // this screen through onRestart.
            colorPickerIntent.putExtra("color", key);
            startActivity(colorPickerIntent);
        });
        return view;
    }

    /** The colour picker writes the key; show what it chose when this screen comes back. */
    @Override
    public void onRestart() {
        SharedPreferences preferences = getSharedPreferences("ACW", Context.MODE_PRIVATE);
        // Each setText fires its field's watcher, which stores the same nine-character value
        // again.
        color1Text.setText(String.format("#%08X", preferences.getInt("textline_color1", Color.WHITE)));
        color2Text.setText(String.format("#%08X", preferences.getInt("textline_color2", Color.WHITE)));
        color3Text.setText(String.format("#%08X", preferences.getInt("textline_color3", Color.WHITE)));
        super.onRestart();
    }
}
