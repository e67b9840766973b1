/*
 * Stand-in for the splash screen of the ad and billing SDK (com.zipoapps.premiumhelper), which
 * can't be had here. It shows no ad: it calls m() at once, and m() opens the app's main screen,
 * named by the "main_activity" meta-data of the splash activity in the manifest.
 */
package com.zipoapps.premiumhelper.ui.splash;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PHSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m();
        finish();
    }

    protected void m() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            startActivity(new Intent().setClassName(this, info.metaData.getString("main_activity")));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
