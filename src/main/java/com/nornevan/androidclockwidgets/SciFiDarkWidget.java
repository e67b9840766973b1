package com.nornevan.androidclockwidgets;

import android.appwidget.AppWidgetProvider;

/** The first commit holds only this widget's name, in ForegroundService's list; not declared as a widget. */
public class SciFiDarkWidget extends AppWidgetProvider {
}
