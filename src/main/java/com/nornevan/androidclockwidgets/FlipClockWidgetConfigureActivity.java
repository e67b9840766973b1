package com.nornevan.androidclockwidgets;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class FlipClockWidgetConfigureActivity extends AppCompatActivity {
}
