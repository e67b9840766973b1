/*
 * Splash screen that can jump straight to an activity named in the "Destination" extra, and
 * otherwise runs the parent splash flow.
 */
package com.nornevan.androidclockwidgets;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

public class SplashActivity extends PHSplashActivity {

    @Override
    protected void m() {

        if (getIntent().hasExtra("Destination")) {
            String destination = getIntent().getStringExtra("Destination");

            // Starts the activity only if this package declares that class name as an exported
            // activity. A failed class lookup falls through to super.m().
            if (destination != null && isExportedActivity(destination)) {
                try {
                    startActivity(new Intent(this, Class.forName(destination)));
                    return;
                } catch (ClassNotFoundException e) {
                }
            }
        }

        super.m();
    }

    private boolean isExportedActivity(String className) {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
            // An unknown name raises NameNotFoundException and counts as not exported.
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
