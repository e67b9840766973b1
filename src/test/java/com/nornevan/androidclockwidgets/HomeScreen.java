package com.nornevan.androidclockwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the home screen for tests and the start: places a widget as the launcher does, reads what
 * it shows and taps it through SplashActivity to the screen it opens.
 */
public class HomeScreen {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Places a widget of the provider with the initial layout that its manifest entry's provider
     * XML names, the way a launcher binds it, sends what the system sends on placing it, and
     * returns its id.
     */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        Context context = RuntimeEnvironment.getApplication();
        int layout = providerInfo(provider).getAttributeResourceValue(ANDROID, "initialLayout", 0);
        // As on a device, a full update replaces what the widget shows; a partial one adds to it.
        shadowOf(AppWidgetManager.getInstance(context)).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout);
        // What the system broadcasts to a provider when its first widget is placed.
        ComponentName component = new ComponentName(context, provider);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Opens the widget's configure screen the way the home screen does on placing it: with its id. */
    public static Activity configure(int widgetId) {
        AppWidgetProvider provider = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getAppWidgetProviderFor(widgetId);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(RuntimeEnvironment.getApplication(), providerInfo(provider.getClass()).getAttributeValue(ANDROID, "configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    /** The provider XML that the widget's manifest entry names, at its appwidget-provider tag. */
    private static XmlResourceParser providerInfo(Class<?> provider) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo receiver = context.getPackageManager().getReceiverInfo(
                    new ComponentName(context, provider), PackageManager.GET_META_DATA);
            XmlResourceParser xml = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            return xml;
        } catch (Exception e) {
            throw new AssertionError(provider.getName() + " is not declared as a widget", e);
        }
    }

    /** The view that the home screen shows for the widget. */
    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    /** The bitmap in the widget's ImageView. */
    public static Bitmap bitmap(int widgetId, int imageViewId) {
        ImageView image = view(widgetId).findViewById(imageViewId);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Taps the widget's view and returns the screen that the tap opens, through the splash. */
    public static Activity tap(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        Intent next = shadowOf(splashActivity).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The system's widget service hands a provider's update to every widget of that provider;
     * Robolectric's widget manager lacks that call, so the home screen adds it.
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** The system merges a partial update into the views that the widget holds. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    /** The ids that the app asked its widget host to delete. */
    public static final List<Integer> deleted = new ArrayList<>();

    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {
        @Implementation
        protected void deleteAppWidgetId(int id) {
            deleted.add(id);
        }
    }
}
