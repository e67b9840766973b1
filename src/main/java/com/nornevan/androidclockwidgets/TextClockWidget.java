package com.nornevan.androidclockwidgets;

import android.appwidget.AppWidgetProvider;

// SKELETON: to be written (issue 3)
public class TextClockWidget extends AppWidgetProvider {
}
