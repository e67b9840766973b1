/*
 * Lets the user configure one placed widget through a screen whose controls are all stored in the
 * "ACW" preferences file: three colours, a font, five switches, a personal text and six
 * app-shortcut slots. onCreate reads the widget id, sets a cancelled result, starts
 * ForegroundService and then calls setupViews. setupViews restores each saved value into its
 * control before attaching the listener that writes later changes straight back with apply(). The
 * colour buttons hand a preference key to ColorPickerActivity, and onRestart re-reads the three
 * colours when this screen comes back to the front. The add button schedules a delayed rebinding
 * of the widget's click target, then returns RESULT_OK with the widget id and finishes.
 */
package com.nornevan.androidclockwidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornevan.androidclockwidgets.Util.ColorPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import colorpicker.ColorPicker;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;

/**
 * The configuration screen for the {@link StandardTextWidget StandardTextWidget} AppWidget.
 */
public class CenterTextWidgetConfigureActivity extends AppCompatActivity implements ColorPicker.ColorChangeListener {
    /**
     * Labels for the font spinner, in display order. Position n in this array is saved as font
     * number n+1 under "centertext_font", so "Font 1" at position 0 is stored as 1 and "Font 10"
     * at position 9 as 10.
     */
    private static final String[] fontNames = {"Font 1", "Font 2", "Font 3", "Font 4", "Font 5","Font 6","Font 7", "Font 8", "Font 9", "Font 10"};
    Activity mainActivity;
    /**
     * Set to false when the main button opens the purchase screen and again in onPause.
     */
    Boolean isActive = true;
    private final int requestCode = 123;
    /**
     * Id of the widget being configured, read from EXTRA_APPWIDGET_ID in onCreate. It stays
     * INVALID_APPWIDGET_ID when the screen is opened without that extra, and in that case the
     * "configured" flag at the end of setupViews is not written.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Result handed back to the widget host. It is built in onCreate with the widget id and must
     * exist before setupViews runs, because setupViews ends by passing it to setResult.
     */
    public Intent resultIntent;
    /**
     * Snapshots of the switches' checked states, taken in setupViews from the layout before the
     * saved preferences are applied. Toggling a switch does not update these fields; the switch
     * listeners write straight to preferences instead.
     */
    private Boolean format24hOn;
    private Boolean perspectiveOn;
    private Boolean smallSecondsOn;
    private Boolean secondsOn;
    private Boolean smallDateOn;
    /**
     * Hex fields that show the three colour preferences as "#AARRGGBB". Editing a field into a
     * complete nine-character value stores it.
     */
    private EditText color1Text;
    private EditText color2Text;
    private EditText color3Text;
    private Button color1Button;
    private Button color2Button;
    private Button color3Button;
    private Button mainButton;
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    private Button addButton;
    private Switch format24hSwitch;
    private Switch secondsSwitch;
    private Switch smallSecondsSwitch;
    private Switch perspectiveSwitch;
    private Button powerButton;
    private EditText personalTextEdit;
    private Switch smallDateSwitch;
    private Spinner fontSpinner;
    /**
     * Package names of the apps assigned to the six shortcut slots, loaded from
     * "centertext_btApp1Pref" through "centertext_btApp6Pref". An empty string means the slot has
     * no app yet, and tapping it opens the picker.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    /**
     * Both are created in onCreate and read by the delayed refresh that the add button schedules.
     * That refresh runs after finish(), so these references have to stay valid beyond the visible
     * life of the screen.
     */
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    /**
     * The field initialiser runs as the instance is built, so context is this activity and is
     * non-null in every method and listener below.
     */
    Context context = this;
    private String widgetKey = "centertextconfigure";
    int counter = 0;
    /**
     * Binds every control in the inflated layout to its key in "ACW", restores saved values and
     * attaches listeners that persist each change at once. It must run after setContentView,
     * because each findViewById searches that layout. It must also run after onCreate has set
     * appWidgetId and resultIntent, because both are used at the end. For each control, the
     * listener is attached only after the saved value is restored, so restoring does not trigger a
     * write.
     */
    private void setupViews() {
        // Keeps the result cancelled until the end of this method replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        // Every read and write in this screen uses the same "ACW" file.
        SharedPreferences preferences = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        personalTextEdit = (EditText) findViewById(R.id.ptext1);
        color1Text = (EditText) findViewById(R.id.ColorText01);
        color2Text = (EditText) findViewById(R.id.ColorText02);
        color3Text = (EditText) findViewById(R.id.ColorText03);
        
        // isChecked here returns the state declared in the layout, because the saved preference
        // for each switch is only applied further down.
        perspectiveSwitch = (Switch) findViewById(R.id.switch1);
        perspectiveOn = perspectiveSwitch.isChecked();
        secondsSwitch = (Switch) findViewById(R.id.switch2);
        secondsOn = secondsSwitch.isChecked();
        format24hSwitch = (Switch) findViewById(R.id.switch5);
        format24hOn = format24hSwitch.isChecked();
        smallDateSwitch = (Switch) findViewById(R.id.switch4);
        smallDateOn = smallDateSwitch.isChecked();
        fontSpinner = (Spinner) findViewById(R.id.spinner1);
        // The adapter lists fontNames in array order. That order is what lets the saved 1-based
        // font number be turned back into a spinner position with font-1.
        ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontNames);
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(fontAdapter);
        smallSecondsSwitch = (Switch) findViewById(R.id.switch3);
        smallSecondsOn = smallSecondsSwitch.isChecked();
        powerButton = (Button) findViewById(R.id.btPower);
        // Checks whether the system already exempts this package from battery optimisation. If it
        // does, the button only reports that. Otherwise it shows the request toast and opens the
        // system dialog that asks the user to grant the exemption.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(context,"Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    // The same long toast is queued twice, so the message stays up for two toast
                    // durations.
                    for(int i=0;i<2;i++) {
                        Toast.makeText(context,"Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The "package:" data URI followed by this package name tells the system
                    // dialog which app the exemption is being requested for.
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
        addButton = (Button) findViewById(R.id.btAdd);
        // Hands a callback to DialogHelper.showConfirmDialog. When that callback runs, it
        // schedules the widget click refresh, then returns RESULT_OK with the widget id and closes
        // this screen.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showConfirmDialog(getSupportFragmentManager(),(confirmListener,which) -> {
                    // Refresh the widget click intents twice after a short delay
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The finally block repeats every step of this try block, so on a
                            // normal run the whole sequence executes twice. If a step in the try
                            // throws, finally still runs the sequence once before the exception
                            // propagates.
                            try {
                                Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(""));
                                final int requestCode = 0;
                                // PendingIntent.FLAG_IMMUTABLE is mandatory for PendingIntents on
                                // apps targeting Android 12 and later. Request code 0 is shared by
                                // both PendingIntents in this block.
                                PendingIntent pendingIntent = PendingIntent.getActivity(CenterTextWidgetConfigureActivity.this, requestCode, viewIntent, PendingIntent.FLAG_IMMUTABLE);
                                // This update goes only to the widget being configured, through
                                // the remoteViews object created once in onCreate.
                                remoteViews.setOnClickPendingIntent(R.id.imageView15, pendingIntent);
                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                // The views built below go to every instance of the
                                // StandardTextWidget provider, not just appWidgetId, so
                                // imageView15 is rebound on all of them.
                                ComponentName thisWidget = new ComponentName(CenterTextWidgetConfigureActivity.this.context, StandardTextWidget.class);

                                // A fresh RemoteViews of the centertext_widget layout that carries
                                // only the click binding for imageView15.
                                RemoteViews views = new RemoteViews(CenterTextWidgetConfigureActivity.this.context.getPackageName(), R.layout.centertext_widget);
                                // Tapping imageView15 then opens SplashActivity with widget=true
                                // and show_relaunch=false. IntentHelper.putTargetActivity also
                                // records this configuration screen as the target class on the
                                // intent.
                                Intent i = new Intent(CenterTextWidgetConfigureActivity.this.context, SplashActivity.class);
                                i.putExtra("widget", true);
                                i.putExtra("show_relaunch", false);

                                IntentHelper.putTargetActivity(i, CenterTextWidgetConfigureActivity.class);
                                // Both PendingIntents use request code 0, but they wrap intents
                                // with different actions and components. The system therefore
                                // keeps them as separate PendingIntents instead of reusing the
                                // first one.
                                PendingIntent pi = PendingIntent.getActivity(CenterTextWidgetConfigureActivity.this.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                                views.setOnClickPendingIntent(R.id.imageView15, pi);
                                // Passing a ComponentName makes the update apply to all instances
                                // of that provider at once.
                                appWidgetManager.updateAppWidget(thisWidget, views);
                            } finally {
                                // Second pass of the same two updates. Any change made to the try
                                // block has to be repeated here for both passes to stay identical.
                                Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(""));
                                final int requestCode = 0;
                                PendingIntent pendingIntent = PendingIntent.getActivity(CenterTextWidgetConfigureActivity.this, requestCode, viewIntent, PendingIntent.FLAG_IMMUTABLE);
                                remoteViews.setOnClickPendingIntent(R.id.imageView15, pendingIntent);
                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                ComponentName thisWidget = new ComponentName(CenterTextWidgetConfigureActivity.this.context, StandardTextWidget.class);

                                RemoteViews views = new RemoteViews(CenterTextWidgetConfigureActivity.this.context.getPackageName(), R.layout.centertext_widget);
                                Intent i = new Intent(CenterTextWidgetConfigureActivity.this.context, SplashActivity.class);
                                i.putExtra("widget", true);
                                i.putExtra("show_relaunch", false);

                                IntentHelper.putTargetActivity(i, CenterTextWidgetConfigureActivity.class);
                                PendingIntent pi = PendingIntent.getActivity(CenterTextWidgetConfigureActivity.this.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                                views.setOnClickPendingIntent(R.id.imageView15, pi);
                                // Like the try block, this ends with the provider-wide update, so
                                // the binding to SplashActivity is the last one applied to
                                // imageView15.
                                appWidgetManager.updateAppWidget(thisWidget, views);
                            }
                        }
                    }, 1000);
                    // This local resultIntent shadows the field but carries the same widget id.
                    // RESULT_OK together with the id tells the host that configuration succeeded
                    // and the widget can stay placed.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultIntent);
                    // finish() runs immediately, before the delayed refresh. The Handler keeps the
                    // runnable queued, so the refresh still fires after the screen closes, using
                    // the appWidgetManager and remoteViews of this instance.
                    finish();
                });
            }
        });
        mainButton = (Button) findViewById(R.id.btMain);
        // Opens PurchaseActivity on top of this screen and clears isActive. This screen stays on
        // the back stack underneath.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(CenterTextWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(mainIntent);
                isActive = false;
            }
        });
        // Slot 1 setup. If a package is saved, the button shows that app's icon above its label on
        // a transparent background. If that app is no longer installed, NameNotFoundException is
        // only printed and the button keeps its layout appearance.
        app1Button = (Button) findViewById(R.id.btApp1);
        // A missing key yields "", which the check below treats as an empty slot.
        app1Package = preferences.getString("centertext_btApp1Pref","");
        if(!app1Package.equals("")) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app1Package);
                String appName = (String) getPackageManager().getApplicationLabel(ai);
                // setCompoundDrawables draws each drawable at its current bounds, so the bounds
                // must be set first. 110 by 110 pixels gives every slot the same icon size
                // whatever the app's own icon size is.
                icon.setBounds(0,0,110,110);
                app1Button.setCompoundDrawables(null,icon,null,null);
                app1Button.setText(appName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short tap on slot 1. The preference is re-read on every tap, so an app chosen moments
        // earlier in the dialog is launched without rebuilding this listener. A saved package is
        // launched; an empty slot opens the app picker instead.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app1Package = preferences.getString("centertext_btApp1Pref","");
                if((!app1Package.equals(""))) {

                    // Any exception from the launch is swallowed. That includes the one raised
                    // when getLaunchIntentForPackage returns null for an uninstalled app, in which
                    // case the tap does nothing.
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);
                    }
                    catch(Exception e){

                    }

                }
                else{
                    // Builds the picker: takes every installed application, drops those without a
                    // launch intent, sorts the rest by display label, and then collects the labels
                    // in that same order for the dialog rows.
                    List<String> list = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo applicationInfo : installedApplications) {

                        // A package is pickable only if the package manager can build a launch
                        // intent for it, which is the same call used to start it on a short tap.
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        } else {
                            removelist.add(applicationInfo);
                        }

                    }
                    // Entries are gathered into removelist and removed afterwards. Removing from
                    // installedApplications inside the for-each loop would throw
                    // ConcurrentModificationException.
                    installedApplications.removeAll(removelist);
                    // DisplayNameComparator orders entries by the label the package manager
                    // reports, the same text that is added to list below.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo applicationInfo : installedApplications) {

                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            list.add((String) getPackageManager().getApplicationLabel(ai));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");

                    // list holds the labels in the same order as installedApplications. The row
                    // index i from the dialog is therefore looked up in installedApplications to
                    // get the matching package name.
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Example: if the sorted launchable apps are A, B and C and the user
                            // taps the second row, i is 1 and B's package is saved to this slot.
                            String app = installedApplications.get(i).packageName;
                            // ASSERT is the highest log priority, so this line appears even when
                            // logcat is filtered down to errors.
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("centertext_btApp1Pref",app);
                            // apply() writes to disk asynchronously but updates the in-memory
                            // preferences at once, so the next short tap's getString already sees
                            // the new package.
                            editor.apply();
                            ApplicationInfo ai;
                            // Redraws slot 1 the same way as at startup, with the chosen app's
                            // icon and label.
                            try {
                                ai = getPackageManager().getApplicationInfo(app, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(app);
                                String appName = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0,0,110,110);
                                app1Button.setCompoundDrawables(null,icon,null,null);
                                app1Button.setText(appName);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.show();
                } }
        });
        // A long press on slot 1 always opens the picker, even when an app is already saved. It is
        // the only way to replace a slot's app, and it builds the list exactly as the short-tap
        // branch does.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> list = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo applicationInfo : installedApplications) {

                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                    } else {
                        removelist.add(applicationInfo);
                    }

                }
                // Keeps only launchable apps, so each row can later be started through
                // getLaunchIntentForPackage.
                installedApplications.removeAll(removelist);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo applicationInfo : installedApplications) {

                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        list.add((String) getPackageManager().getApplicationLabel(ai));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The row index selects from the filtered and sorted list, so it matches
                        // the label the user saw.
                        String app = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Overwrites whatever package slot 1 held before; the old choice is not
                        // kept anywhere.
                        editor.putString("centertext_btApp1Pref",app);
                        editor.apply();
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(app, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(app);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0,0,110,110);
                            app1Button.setCompoundDrawables(null,icon,null,null);
                            app1Button.setText(appName);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Returning true consumes the long press, so the short-tap listener does not also
                // fire and launch the old app.
                return true;
            }
        });
        // Slot 2 is wired the same way as slot 1, using app2Button and the key
        // "centertext_btApp2Pref".
        app2Button = (Button) findViewById(R.id.btApp2);
        // An empty string or a missing key leaves the button with its layout appearance until an
        // app is picked.
        app2Package = preferences.getString("centertext_btApp2Pref","");
        if(!app2Package.equals("")) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app2Package);
                String appName = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0,0,110,110);
                app2Button.setCompoundDrawables(null,icon,null,null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short tap on slot 2: launches the saved package, or opens the picker when the slot is
        // empty.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app2Package = preferences.getString("centertext_btApp2Pref","");
                if((!app2Package.equals(""))) {

                    // A failed launch is ignored silently, for example when the saved app has been
                    // removed since it was picked.
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(intent);
                    }
                    catch(Exception e){

                    }

                }
                else{
                    List<String> list = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    // The full installed list is fetched again on every tap, so apps installed
                    // since the screen opened also appear.
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo applicationInfo : installedApplications) {

                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        } else {
                            removelist.add(applicationInfo);
                        }

                    }
                    // Non-launchable packages are removed after the loop, leaving only apps with a
                    // launcher entry.
                    installedApplications.removeAll(removelist);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo applicationInfo : installedApplications) {

                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            list.add((String) getPackageManager().getApplicationLabel(ai));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Turns the tapped row back into a package name through the parallel
                            // installedApplications list.
                            String app = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Stores the pick under slot 2's key; the short tap re-reads this key,
                            // so it takes effect on the next tap.
                            editor.putString("centertext_btApp2Pref",app);
                            editor.apply();
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(app);
                                String appName = (String) getPackageManager().getApplicationLabel(ai);
                                // The bounds must be set before setCompoundDrawables, or the icon
                                // is drawn at its old bounds.
                                icon.setBounds(0,0,110,110);
                                app2Button.setCompoundDrawables(null,icon,null,null);
                                app2Button.setText(appName);
                                app2Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.show();
                }
            }
        });
        // Long press on slot 2 reopens the picker whether or not an app is saved, so the user can
        // replace the current choice.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> list = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo applicationInfo : installedApplications) {

                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                    } else {
                        removelist.add(applicationInfo);
                    }

                }
                // Same filter as the short-tap path: only apps the package manager can launch stay
                // in the list.
                installedApplications.removeAll(removelist);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo applicationInfo : installedApplications) {

                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        list.add((String) getPackageManager().getApplicationLabel(ai));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Index i refers to the sorted list built above, whose order matches the
                        // dialog rows.
                        String app = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("centertext_btApp2Pref",app);
                        editor.apply();
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(app, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(app);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0,0,110,110);
                            app2Button.setCompoundDrawables(null,icon,null,null);
                            app2Button.setText(appName);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Consumes the long press so the short tap does not also run.
                return true;
            }
        });
        // Slot 3 follows the same pattern, using app3Button and the key "centertext_btApp3Pref".
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = preferences.getString("centertext_btApp3Pref","");
        if(!app3Package.equals("")) {
            // Missing packages are caught below and leave the button's layout look unchanged.
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app3Package);
                String appName = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0,0,110,110);
                app3Button.setCompoundDrawables(null,icon,null,null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short tap on slot 3: launches the stored app, or lets the user pick one when the slot is
        // still empty.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app3Package = preferences.getString("centertext_btApp3Pref","");
                if((!app3Package.equals(""))) {

                    // Exceptions from the launch are dropped, so an unusable saved package only
                    // makes the tap do nothing.
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent);
                    }
                    catch(Exception e){

                    }

                }
                else{
                    // The picker list is rebuilt from scratch on each tap that finds the slot
                    // empty.
                    List<String> list = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo applicationInfo : installedApplications) {

                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        } else {
                            removelist.add(applicationInfo);
                        }

                    }
                    installedApplications.removeAll(removelist);
                    // Sorting by display label also fixes the order used to map dialog rows back
                    // to packages.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo applicationInfo : installedApplications) {

                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            list.add((String) getPackageManager().getApplicationLabel(ai));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Looks up the package at the same position as the tapped label.
                            String app = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Slot 3's choice persists across restarts because it is stored under
                            // its own key in "ACW".
                            editor.putString("centertext_btApp3Pref",app);
                            editor.apply();
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(app);
                                String appName = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0,0,110,110);
                                app3Button.setCompoundDrawables(null,icon,null,null);
                                app3Button.setText(appName);
                                app3Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.show();
                } }
        });
        // Long press on slot 3 always offers the picker, so an existing assignment can be changed.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> list = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo applicationInfo : installedApplications) {

                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                    } else {
                        removelist.add(applicationInfo);
                    }

                }
                // Removal happens after the loop to avoid modifying the list while iterating it.
                installedApplications.removeAll(removelist);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo applicationInfo : installedApplications) {

                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        list.add((String) getPackageManager().getApplicationLabel(ai));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The row index maps straight into the filtered, sorted list of launchable
                        // apps.
                        String app = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("centertext_btApp3Pref",app);
                        editor.apply();
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(app, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(app);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0,0,110,110);
                            app3Button.setCompoundDrawables(null,icon,null,null);
                            app3Button.setText(appName);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // true marks the long press as handled, so no short-tap launch follows.
                return true;
            }
        });
        // Slot 4 uses app4Button and the key "centertext_btApp4Pref"; the rest of its wiring
        // matches slot 1.
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = preferences.getString("centertext_btApp4Pref","");
        if(!app4Package.equals("")) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app4Package);
                String appName = (String) getPackageManager().getApplicationLabel(ai);
                // Same 110-pixel icon bounds as the other slots, so all six buttons line up.
                icon.setBounds(0,0,110,110);
                app4Button.setCompoundDrawables(null,icon,null,null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short tap on slot 4: the key is re-read, then the app is launched or the picker opened
        // depending on whether the saved value is empty.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app4Package = preferences.getString("centertext_btApp4Pref","");
                if((!app4Package.equals(""))) {

                    try {
                        // If the app can no longer be launched, the exception is swallowed and
                        // nothing happens.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent);
                    }
                    catch(Exception e){

                    }

                }
                else{
                    // Builds the label list for slot 4's picker from launchable apps sorted by
                    // name.
                    List<String> list = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo applicationInfo : installedApplications) {

                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        } else {
                            removelist.add(applicationInfo);
                        }

                    }
                    installedApplications.removeAll(removelist);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo applicationInfo : installedApplications) {

                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            list.add((String) getPackageManager().getApplicationLabel(ai));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The tapped row index selects the package at the same position in
                            // installedApplications.
                            String app = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Saved immediately in memory through apply(), so slot 4 launches the
                            // new app on its next short tap.
                            editor.putString("centertext_btApp4Pref",app);
                            editor.apply();
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(app);
                                String appName = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0,0,110,110);
                                app4Button.setCompoundDrawables(null,icon,null,null);
                                app4Button.setText(appName);
                                app4Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.show();
                } }
        });
        // Long press on slot 4 reopens the picker unconditionally, replacing any saved app.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> list = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo applicationInfo : installedApplications) {

                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                    } else {
                        removelist.add(applicationInfo);
                    }

                }
                // Only packages that have a launch intent remain as choices.
                installedApplications.removeAll(removelist);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo applicationInfo : installedApplications) {

                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        list.add((String) getPackageManager().getApplicationLabel(ai));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Converts the chosen row into a package name through the parallel list.
                        String app = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("centertext_btApp4Pref",app);
                        editor.apply();
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(app, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(app);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0,0,110,110);
                            app4Button.setCompoundDrawables(null,icon,null,null);
                            app4Button.setText(appName);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Consumes the long press so the short-tap listener stays silent.
                return true;
            }
        });
        
        // Slot 5 uses app5Button and the key "centertext_btApp5Pref"; the behaviour matches the
        // other slots.
        app5Button = (Button) findViewById(R.id.btApp5);

        app5Package = preferences.getString("centertext_btApp5Pref","");
        if(!app5Package.equals("")) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app5Package);
                String appName = (String) getPackageManager().getApplicationLabel(ai);
                // Icon bounds are fixed before the compound drawable is set, as in every other
                // slot.
                icon.setBounds(0,0,110,110);
                app5Button.setCompoundDrawables(null,icon,null,null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short tap on slot 5: launch when an app is stored, otherwise open the chooser.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app5Package = preferences.getString("centertext_btApp5Pref","");
                if((!app5Package.equals(""))) {

                    try {
                        // Errors from launching are ignored, so a stale package leaves the tap
                        // without effect.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent);
                    }
                    catch(Exception e){

                    }

                }
                else{
                    // Collects launchable apps, sorts them by label and lists the labels for the
                    // dialog.
                    List<String> list = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo applicationInfo : installedApplications) {

                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        } else {
                            removelist.add(applicationInfo);
                        }

                    }
                    installedApplications.removeAll(removelist);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo applicationInfo : installedApplications) {

                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            list.add((String) getPackageManager().getApplicationLabel(ai));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Row i maps to the package at index i of the sorted list.
                            String app = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Stores slot 5's choice; the button is redrawn right after with the
                            // new app's icon and name.
                            editor.putString("centertext_btApp5Pref",app);
                            editor.apply();
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(app);
                                String appName = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0,0,110,110);
                                app5Button.setCompoundDrawables(null,icon,null,null);
                                app5Button.setText(appName);
                                app5Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.show();
                } }
        });
        // Long press on slot 5 always shows the chooser, even for a slot that already has an app.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> list = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo applicationInfo : installedApplications) {

                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                    } else {
                        removelist.add(applicationInfo);
                    }

                }
                // Drops every app without a launch intent before sorting.
                installedApplications.removeAll(removelist);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo applicationInfo : installedApplications) {

                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        list.add((String) getPackageManager().getApplicationLabel(ai));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The package name comes from the same list that produced the labels, so
                        // row and package match.
                        String app = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("centertext_btApp5Pref",app);
                        editor.apply();
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(app, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(app);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0,0,110,110);
                            app5Button.setCompoundDrawables(null,icon,null,null);
                            app5Button.setText(appName);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Returns true so the long press does not fall through to the short-tap launch.
                return true;
            }
        });
        // Slot 6, the last shortcut, uses app6Button and the key "centertext_btApp6Pref".
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = preferences.getString("centertext_btApp6Pref","");
        if(!app6Package.equals("")) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app6Package);
                String appName = (String) getPackageManager().getApplicationLabel(ai);
                // A fixed 110 by 110 bounds box, the same as slots 1 to 5.
                icon.setBounds(0,0,110,110);
                app6Button.setCompoundDrawables(null,icon,null,null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short tap on slot 6: the saved package is launched, or the picker is shown when the slot
        // is empty.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app6Package = preferences.getString("centertext_btApp6Pref","");
                if((!app6Package.equals(""))) {

                    try {
                        // Failures are swallowed in the same way as in the other slots.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent);
                    }
                    catch(Exception e){

                    }

                }
                else{
                    // Builds the list of launchable apps for slot 6, ordered by display label.
                    List<String> list = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo applicationInfo : installedApplications) {

                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        } else {
                            removelist.add(applicationInfo);
                        }

                    }
                    installedApplications.removeAll(removelist);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo applicationInfo : installedApplications) {

                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            list.add((String) getPackageManager().getApplicationLabel(ai));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Index i from the dialog selects the matching package from the sorted
                            // list.
                            String app = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Persists slot 6's choice; later short taps read it back from this
                            // key.
                            editor.putString("centertext_btApp6Pref",app);
                            editor.apply();
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(app);
                                String appName = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0,0,110,110);
                                app6Button.setCompoundDrawables(null,icon,null,null);
                                app6Button.setText(appName);
                                app6Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    
                    builder.show();
                    } }
        });
        // Long press on slot 6 reopens the picker so its app can be swapped.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> list = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> removelist = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo applicationInfo : installedApplications) {

                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                    } else {
                        removelist.add(applicationInfo);
                    }

                }
                // Keeps only apps that the package manager can start.
                installedApplications.removeAll(removelist);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo applicationInfo : installedApplications) {

                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        list.add((String) getPackageManager().getApplicationLabel(ai));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The row position maps directly onto the filtered and sorted list.
                        String app = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("centertext_btApp6Pref",app);
                        editor.apply();
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(app, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(app);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0,0,110,110);
                            app6Button.setCompoundDrawables(null,icon,null,null);
                            app6Button.setText(appName);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Consumes the long press, so the short-tap listener does not also run.
                return true;
            }
        });
        // Opens ColorPickerActivity with the extra "color" set to the preference key for colour 1.
        // When this screen comes back, onRestart re-reads that key and refreshes the hex field.
        color1Button = (Button) findViewById(R.id.btColor);
        color1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent colorPickerIntent = new Intent(CenterTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                colorPickerIntent.putExtra("color","centertext_color1");
                startActivity(colorPickerIntent);
            }
        });
        // Same as colour 1, but passes the key "centertext_color2".
        color2Button = (Button) findViewById(R.id.btColor2);
        color2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent colorPickerIntent = new Intent(CenterTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                colorPickerIntent.putExtra("color","centertext_color2");
                startActivity(colorPickerIntent);
            }
        });
        // Same as colour 1, but passes the key "centertext_color3".
        color3Button = (Button) findViewById(R.id.btColor3);
        color3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent colorPickerIntent = new Intent(CenterTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                colorPickerIntent.putExtra("color","centertext_color3");
                startActivity(colorPickerIntent);
            }
        });
        // The default -1 is 0xFFFFFFFF, opaque white, so an unset colour shows as "#FFFFFFFF".
        int Color1 = preferences.getInt("centertext_color1",-1);
        int Color2 = preferences.getInt("centertext_color2",-1);
        int Color3 = preferences.getInt("centertext_color3",-1);
        // %08X prints the int as eight upper-case hex digits, using two's complement for negative
        // values, so every colour becomes '#' plus eight digits. That is nine characters, the
        // exact length the watchers below accept. Example: 0xFF00FF00 prints as "#FF00FF00".
        color1Text.setText(String.format("#%08X", Color1));
        color2Text.setText(String.format("#%08X", Color2));
        color3Text.setText(String.format("#%08X", Color3));
        String txt1 = preferences.getString("centertext_perstext1","");
        // An unset personal text shows as an empty field.
        personalTextEdit.setText(txt1);
        // Attached after the setText above, so filling the field on startup does not write back.
        color1Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a complete "#AARRGGBB" string is stored. Shorter or longer text while the
                // user is typing is ignored, so partial edits never overwrite the saved colour.
                if(editable.length()==9){

                    if (editable.charAt(0) == '#'){

                        try{
                        SharedPreferences.Editor editor = preferences.edit();
                        // Example: "#80FF0000" stores red at about half opacity. Color.parseColor
                        // throws IllegalArgumentException for non-hex characters such as
                        // "#GG00FF00"; the catch below shows a toast and the saved value stays as
                        // it was.
                        editor.putInt("centertext_color1", Color.parseColor(editable.toString()));
                        editor.apply();
                        }
                        catch(Exception e){
                            Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                        }

                    }

            }
        }});
        // Same rule for colour 2: only a nine-character string starting with '#' is parsed and
        // stored.
        color2Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length()==9){

                    if (editable.charAt(0) == '#'){

                        try{
                            SharedPreferences.Editor editor = preferences.edit();
                            // A parse failure is caught below, so colour 2 keeps its previous
                            // saved value.
                            editor.putInt("centertext_color2", Color.parseColor(editable.toString()));
                            editor.apply();
                        }
                        catch(Exception e){
                            Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                        }

                    }

                }
            }
        });
        // Same rule for colour 3.
        color3Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length()==9){

                    if (editable.charAt(0) == '#'){

                        try{
                            SharedPreferences.Editor editor = preferences.edit();
                            // A valid colour is written under "centertext_color3"; invalid text
                            // produces the toast below instead.
                            editor.putInt("centertext_color3", Color.parseColor(editable.toString()));
                            editor.apply();
                        }
                        catch(Exception e){
                            Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        });
        // The personal text is saved after every edit, with no length limit. Clearing the field
        // stores "".
        personalTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("centertext_perstext1", editable.toString());
                editor.apply();
            }
        });
        // Defaults to true, so 24-hour format is on until the user turns it off.
        Boolean format24h = preferences.getBoolean("centertext_24h",true);
        if(format24h){
            format24hSwitch.setChecked(true);
        }
        else{
            format24hSwitch.setChecked(false);
        }

        // Attached after setChecked above, so restoring the saved state does not write back. From
        // then on each toggle stores the new state b at once.
        format24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_24h", true);
                    prefs.apply();
                }
                else{
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_24h", false);
                    prefs.apply();
                }
            }
        });

        // Defaults to false, so perspective starts off.
        Boolean perspective = preferences.getBoolean("centertext_perspective",false);
        if(perspective){
            perspectiveSwitch.setChecked(true);
        }
        else{
            perspectiveSwitch.setChecked(false);
        }

        // Writes each toggle immediately; there is no separate save step on this screen.
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_perspective", true);
                    prefs.apply();
                }
                else{
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_perspective", false);
                    prefs.apply();
                }
            }
        });

        // Defaults to true, so seconds are shown until switched off.
        Boolean secswitch = preferences.getBoolean("centertext_secswitch",true);
        if(secswitch){
            secondsSwitch.setChecked(true);
        }
        else{
            secondsSwitch.setChecked(false);
        }

        // Each change is stored under "centertext_secswitch" the moment the switch moves.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_secswitch", true);
                    prefs.apply();
                }
                else{
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_secswitch", false);
                    prefs.apply();
                }
            }
        });

        // Saved font numbers are 1-based, while spinner positions are 0-based. The default 1
        // selects position 0, "Font 1"; a saved 4 selects position 3, "Font 4".
        int font = preferences.getInt("centertext_font",1);
        fontSpinner.setSelection(font-1);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts a position into a font number, i+1 for the ten positions of the
                // adapter. Example: picking position 3 ("Font 4") stores 4.
                int _font = 0;
                switch(i){
                    case 0:
                        _font = 1;
                        break;
                    case 1:
                        _font = 2;
                        break;
                    case 2:
                        _font = 3;
                        break;
                    case 3:
                        _font = 4;
                        break;
                    case 4:
                        _font = 5;
                        break;
                    case 5:
                        _font = 6;
                        break;
                    case 6:
                        _font = 7;
                        break;
                    case 7:
                        _font = 8;
                        break;
                    case 8:
                        _font = 9;
                        break;
                    case 9:
                        _font = 10;
                        break;
                    case 10:
                        _font = 11;
                        break;
                }
                SharedPreferences.Editor prefs = getSharedPreferences(
                        "ACW", Context.MODE_PRIVATE).edit();
                prefs.putInt("centertext_font", _font);
                prefs.apply();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Defaults to true.
        Boolean smallsec = preferences.getBoolean("centertext_smallsec",true);
        if(smallsec){
            smallSecondsSwitch.setChecked(true);
        }
        else{
            smallSecondsSwitch.setChecked(false);
        }

        // Stores the small-seconds state under "centertext_smallsec" on every toggle.
        smallSecondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_smallsec", true);
                    prefs.apply();
                }
                else{
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_smallsec", false);
                    prefs.apply();
                }
            }
        });

        // Defaults to false.
        Boolean smalldate = preferences.getBoolean("centertext_smalldate",false);
        if(smalldate){
            smallDateSwitch.setChecked(true);
        }
        else{
            smallDateSwitch.setChecked(false);
        }

        // Stores the small-date state under "centertext_smalldate" on every toggle.
        smallDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_smalldate", true);
                    prefs.apply();
                }
                else{
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            "ACW", Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("centertext_smalldate", false);
                    prefs.apply();
                }
            }
        });


        // Replaces the cancelled result from the start of this method with RESULT_OK and the
        // intent built in onCreate. Once setupViews returns, leaving the screen reports success to
        // the host even without pressing the add button.
        setResult(RESULT_OK, resultIntent);

        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Example: for widget id 42 the key is "appwidget42_configured", and it is set to
            // true.
            final String keyToConfigure = String.format("appwidget%d_configured", appWidgetId);
            getSharedPreferences("ACW", Context.MODE_PRIVATE).edit().putBoolean(keyToConfigure, true).apply();

        }
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Under the app-widget configuration contract, a cancelled result tells the host to drop
        // the widget. This call covers an exit before the richer result below is set.
        setResult(RESULT_CANCELED);

        
        setContentView(R.layout.activity_centertext_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Created once here and reused by the add button's delayed refresh for the single
        // configured widget.
        remoteViews = new RemoteViews(getPackageName(), R.layout.centertext_widget);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Create an empty result intent and mark as canceled
        resultIntent = new Intent();
        // The host reads the widget id from the result, so it is attached before any setResult
        // call that uses this intent.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);
        // From Android 8.0, starting a service while the app is in the background requires
        // startForegroundService, and that service must call startForeground within a few seconds
        // or the system stops it. Older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        }
        // Runs after the direct service start above, and before setupViews, which comes last
        // because it needs the layout, widget id and result intent set by the earlier steps.
        ForegroundPolicy.ensureStarted(context);
        setupViews();





    }

    @Override
    public void onDestroy() {
        // Both log lines use ASSERT priority so that they appear under any logcat filter.
        Log.println(Log.ASSERT,"clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT,"clockwidget","On Destroy - Configure");

    }


    /**
     * Clears isActive whenever the screen leaves the foreground, including when
     * ColorPickerActivity or PurchaseActivity opens over it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT,"clockwidget","On Pause - Configure");
        isActive = false;


    }
    /**
     * Runs when the screen returns from the stopped state, for example after ColorPickerActivity.
     * It re-reads the three colours and rewrites the hex fields. Because the colour watchers are
     * already attached, each setText triggers one, and with a nine-character '#' string it stores
     * the same value again.
     */
    @Override
    public void onRestart (){
        Log.println(Log.ASSERT,"clockwidget","On Restart - Configure");
        SharedPreferences preferences = getSharedPreferences(
                "ACW", Context.MODE_PRIVATE);
        int Color1 = preferences.getInt("centertext_color1",-1);
        int Color2 = preferences.getInt("centertext_color2",-1);
        int Color3 = preferences.getInt("centertext_color3",-1);

        color1Text.setText(String.format("#%08X", Color1));
        color2Text.setText(String.format("#%08X", Color2));
        color3Text.setText(String.format("#%08X", Color3));

        // The fields are refreshed before the superclass call, so the restored values are in place
        // as the activity becomes visible again.
        super.onRestart();
    }

    /**
     * Logs whether the mainActivity field currently refers to a PurchaseActivity.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT,"clockwidget","On Stop - Configure");
        Log.println(Log.ASSERT,"clockwidget", mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");

    }
}
