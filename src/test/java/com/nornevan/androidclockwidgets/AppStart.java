package com.nornevan.androidclockwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The README's start command: runs the app with Robolectric as its host. It does the launcher's
 * part (opens SplashActivity) and the home screen's part (places each declared widget and taps
 * it), writes what shows to PNG files in target/start and prints which screen opened.
 * Not one of the tests: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        // Weather stand-in: started here on loopback for the run.

        // The launcher opens the app.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        shot(main.getWindow().getDecorView(), "main", Color.WHITE);

        // The home screen places each widget that the app declares, and the user taps it.
        List<ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), 0);
        for (ResolveInfo provider : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> widget = (Class<? extends AppWidgetProvider>) Class.forName(provider.activityInfo.name);
            int id = HomeScreen.place(widget);
            View view = HomeScreen.view(id);
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 540);
            shot(view, "widget-" + widget.getSimpleName(), Color.rgb(30, 40, 60));
            Activity configure = HomeScreen.tap(id, tapTarget(view));
            System.out.println("tapped " + widget.getSimpleName() + ": opened " + configure.getClass().getSimpleName());
            shot(configure.getWindow().getDecorView(), "configure-" + widget.getSimpleName(), Color.WHITE);
        }
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("opened " + screen.getSimpleName());
        return activity;
    }

    /** The first view of the widget that answers a tap. */
    private static int tapTarget(View view) {
        if (view.hasOnClickListeners()) {
            return view.getId();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                int id = tapTarget(group.getChildAt(i));
                if (id != View.NO_ID) {
                    return id;
                }
            }
        }
        return View.NO_ID;
    }

    private void shot(View view, String name, int background) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        view.draw(canvas);
        File file = new File(out, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + file.getPath());
    }
}
