package clockwidgets;

import android.appwidget.AppWidgetProvider;

/** The first commit holds only this widget's name, in ForegroundService's list; not declared as a widget. */
public class DarkMinimalWidget extends AppWidgetProvider {
}
