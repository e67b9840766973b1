package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.IntentHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent next(Intent start) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashWithoutDestinationOpensMainScreen() {
        assertEquals(PurchaseActivity.class.getName(), next(new Intent()).getComponent().getClassName());
    }
}
