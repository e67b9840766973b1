package com.nornevan.androidclockwidgets;

import android.appwidget.AppWidgetProvider;

/** Only ForegroundService's list names this widget and nothing more of it is known, so it is a bare provider, not declared as a widget. */
public class WordClockWidget extends AppWidgetProvider {
}
