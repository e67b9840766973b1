/*
 * Edits one colour key in the "ACW" preferences, named by the "color" extra. The field opens with
 * the stored int as #AARRGGBB. Save parses the text, stores the int and closes. Text that does not
 * parse shows a toast, and the screen stays open.
 */
package com.nornevan.androidclockwidgets.Util;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornevan.androidclockwidgets.R;

/**
 * Picks a colour for the preference key named by the "color" extra and stores it as an int in the
 * "ACW" preferences, where the widgets read it.
 */
public class ColorPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        final String key = getIntent().getStringExtra("color");
        final SharedPreferences preferences = getSharedPreferences("ACW", MODE_PRIVATE);
        final EditText colorText = findViewById(R.id.colorText);
        // The default -1 prints as "#FFFFFFFF", white, the same default the configure screen uses.
        colorText.setText(String.format("#%08X", preferences.getInt(key, -1)));
        Button saveButton = findViewById(R.id.btSave);
        saveButton.setOnClickListener(view -> {
            try {
                // Color.parseColor also accepts "#RRGGBB" and colour names, so these are stored as
                // well.
                int color = Color.parseColor(colorText.getText().toString());
                preferences.edit().putInt(key, color).apply();
                // The activity finishes only after a successful save, so the caller's onRestart
                // shows the new value.
                finish();
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Toast.makeText(this, R.string.bad_color, Toast.LENGTH_LONG).show();
            }
        });
    }
}
