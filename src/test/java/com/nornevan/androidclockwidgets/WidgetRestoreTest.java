/*
 * Restores a widget of every widget provider the package registers, and then one StandardText
 * widget. Each restore sends ACTION_APPWIDGET_RESTORED mapping an old id, the new id plus 100, to
 * the new one. The test writes the configured flag under that old id for every provider, and for
 * the last StandardText widget it writes none. HomeScreen.deleted must then be empty after the
 * first round and hold only the unconfigured id after the second.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRestoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Restored from a backup, a widget gets a new id while its configured flag, restored with the
     * settings, names the old one: every widget keeps it; one that was never configured goes.
     */
    @Test
    public void restoredConfiguredWidgetsStayUnderTheirNewIdsAndUnconfiguredOnesGo() {
        // Starts the list empty, so only this test's removals are compared.
        HomeScreen.deleted.clear();
        // Every receiver of ACTION_APPWIDGET_UPDATE in this package counts as a widget provider.
        List<ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), 0);
        for (ResolveInfo provider : providers) {
            int id = HomeScreen.place(widget(provider));
            // Adding 100 keeps old ids apart from new ones. For example, new id 3 has old id 103
            // and the key "appwidget103_configured".
            context.getSharedPreferences("ACW", 0).edit().putBoolean("appwidget" + (id + 100) + "_configured", true).apply();
            restore(widget(provider), id + 100, id);
        }
        assertEquals(List.of(), HomeScreen.deleted);

        // No configured flag is written for this one, so its restore must delete it.
        int unconfigured = HomeScreen.place(StandardTextWidget.class);
        restore(StandardTextWidget.class, unconfigured + 100, unconfigured);
        assertEquals(List.of(unconfigured), HomeScreen.deleted);
    }

    /** What the system sends a provider after restoring its widget under a new id. */
    private void restore(Class<? extends AppWidgetProvider> widget, int oldId, int newId) {
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED).setClass(context, widget)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {oldId})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {newId}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AppWidgetProvider> widget(ResolveInfo provider) {
        try {
            // The receiver's class name from the manifest; a missing class fails the test.
            return (Class<? extends AppWidgetProvider>) Class.forName(provider.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
