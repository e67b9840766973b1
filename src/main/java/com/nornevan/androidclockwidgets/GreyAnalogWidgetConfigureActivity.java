/*
 * Configuration screen for the grey analog clock widget, keeping its settings in the "ACW" shared
 * preferences file. onCreate reads the widget id from the launching intent, starts
 * ForegroundService and calls initViews. initViews restores saved values into the views before
 * attaching the listeners that write them back. Six shortcut buttons each own one
 * "greyanalog_btAppNPref" key: a tap launches the stored package or, when none is stored, opens an
 * app picker, and a long press always opens the picker. The add button's confirm callback sets
 * RESULT_OK, finishes, and about a second later rebinds the widget's click target.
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
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dialogs.ConfirmDialog;

import colorpicker.ColorPicker;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;

/**
 * The configuration screen for the {@link GreyAnalogWidget GreyAnalogWidget} AppWidget.
 */
public class GreyAnalogWidgetConfigureActivity extends AppCompatActivity implements ColorPicker.ColorChangeListener {
    Activity mainActivity;
    int pendingCount = 0;

    /**
     * Obtained in onCreate and used by the add button's delayed callback to push RemoteViews to
     * the home screen host, once for appWidgetId alone and once for every instance of the
     * provider.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Views for the greyanalog_widget layout, created once in onCreate with no actions on them;
     * only the add callback sets an image click on them and pushes them for appWidgetId.
     */
    private RemoteViews remoteViews;
    /**
     * Widget id taken from EXTRA_APPWIDGET_ID of the launching intent, or
     * AppWidgetManager.INVALID_APPWIDGET_ID when the extra is absent; it keys both the result
     * intent and the "configured" preference flag written at the end of initViews.
     */
    public int appWidgetId;
    /**
     * Carries the widget id back to the host; it is set as the result while cancelled in onCreate
     * and again with RESULT_OK at the end of initViews, so both outcomes hand the host the same
     * id.
     */
    public Intent resultIntent;

    private Button mainButton;
    private Button addButton;
    /**
     * The six shortcut buttons follow one pattern: button N reads and writes the preference key
     * "greyanalog_btAppNPref", so for example app3Button uses "greyanalog_btApp3Pref" and nothing
     * else.
     */
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    private final int requestCode = 123;
    /**
     * Mirrors the boolean preference "greyanalog_secswitch"; its stored value is applied before
     * its listener is attached.
     */
    private Switch secondsSwitch;
    private Boolean switchChecked;
    private Button powerButton;
    /**
     * Mirrors the string preference "greyanalog_perstext1"; every change to its text is saved at
     * once.
     */
    private EditText personalText;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Field initializers run when the activity object is constructed, so this field already refers
     * to the activity itself by the time onCreate and every listener use it as a Context.
     */
    Context context = this;

    /**
     * Package names last read from preferences for each slot, filled at startup and refreshed by
     * each tap handler before it decides whether to launch or open the picker.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    private String configureTag = "greyanalogconfigure";
    /**
     * Cleared when the purchase screen is opened and in onPause.
     */
    Boolean isVisible = true;

    /**
     * Reports RESULT_CANCELED before anything else, which under the AppWidget configuration
     * contract tells the host to drop the new widget if this screen closes early. It then reads
     * the widget id, starts the foreground service and builds the UI; initViews later replaces
     * this result with RESULT_OK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_grey_analog_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        // The layout id here must match the widget's own layout, because the add callback pushes
        // these views straight to the host for appWidgetId.
        remoteViews = new RemoteViews(getPackageName(), R.layout.greyanalog_widget);

        // Find the widget id from the intent.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // The cancelled result is set again, now with the widget id attached, since hosts read
        // EXTRA_APPWIDGET_ID from the returned intent to know which widget the answer is about.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);
        // On API 26 and above a plain service started this way can be refused for a background
        // app, so startForegroundService is used there, and the platform then expects the service
        // to call startForeground within a short time limit; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(new Intent(context, ForegroundService.class));
        }else{
            context.startService(new Intent(context, ForegroundService.class));
        }
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        ForegroundPolicy.ensureStarted(context);
        // Must run after setContentView, since every findViewById in initViews looks up views in
        // the layout set above.
        initViews();
    }

    /**
     * Restores and wires every control, all backed by the "ACW" private preference file read once
     * into prefs. Each listener captures prefs, so it writes to the same file the restore step
     * read. Order matters: each stored value is applied to its view before that view's listener is
     * attached, and the final setResult to RESULT_OK happens only after all wiring is done.
     */
    private void initViews(){


        // MODE_PRIVATE keeps the file to this app; the same file name is reopened by the seconds
        // switch listener and for the configured flag at the end.
        SharedPreferences prefs = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        // The result stays cancelled while the views are being wired; it turns to RESULT_OK at the
        // end of this method.
        setResult(RESULT_CANCELED);

        secondsSwitch = findViewById(R.id.switch1);
        // Captures the layout's default checked state, read before the saved preference is applied
        // further down.
        switchChecked = secondsSwitch.isChecked();
        personalText = findViewById(R.id.ptext1);
        powerButton = findViewById(R.id.btPower);
        // Opens the system prompt that exempts this package from battery optimization, unless
        // PowerManager already reports it exempt, in which case only a confirming toast appears.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                // Checked on every click rather than cached, so the answer reflects any change the
                // user made in system settings since this screen opened.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                }
                else {
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app, so the system prompt asks about this app
                    // only; the user can still decline, and the next click will check again.
                    Intent ii = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(ii);
                }
            }
        });

        // The add button asks for confirmation first; the confirm callback, not the click itself,
        // is what completes configuration and closes the screen.
        addButton = findViewById(R.id.btAdd);
        addButton.setOnClickListener(new View.OnClickListener(){
            // Callback handed to DialogHelper; it runs the same steps whichever boolean arrives.
            // It schedules the widget rebind one second later, then sets RESULT_OK with the widget
            // id and finishes. Because finish() follows postDelayed directly, the rebind runs
            // after this screen has begun closing.
            private void onPurchaseResult(ConfirmDialog.ConfirmListener listener, boolean result) {
                // The no-argument Handler binds to the calling thread's Looper, here the main
                // thread, so the runnable later touches RemoteViews and AppWidgetManager on that
                // same thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The finally block repeats the same rebinding, so it runs after the try
                        // steps whether they finish or throw; on a normal run the host receives
                        // each of the two updates twice.
                        try{
                            Intent intentwi = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE and no update flag: if an equal
                            // PendingIntent already exists, the system hands back that one
                            // unchanged.
                            PendingIntent pendingIntent = PendingIntent.getActivity(GreyAnalogWidgetConfigureActivity.this, 0, intentwi, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
                            // This first push targets only the widget being configured, using the
                            // shared remoteViews field with the click just set.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            // A ComponentName addresses every instance of GreyAnalogWidget, so the
                            // update below replaces the views of all of them, appWidgetId
                            // included, with widgetViews.
                            ComponentName thisWidget = new ComponentName(context, GreyAnalogWidget.class);
                            // A fresh RemoteViews holds only the single click action set below, so
                            // nothing set earlier on the remoteViews field carries into this
                            // update.
                            RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.greyanalog_widget);
                            // Tapping the clock image will open SplashActivity with widget=true,
                            // show_relaunch=false and this configure class recorded as the target
                            // through IntentHelper.
                            Intent intentPrem = new Intent(context, SplashActivity.class);
                            intentPrem.putExtra("widget", true);
                            intentPrem.putExtra("show_relaunch", false);
                            IntentHelper.putTargetActivity(intentPrem, GreyAnalogWidgetConfigureActivity.class);
                            // Extras are not part of PendingIntent matching, so if a PendingIntent
                            // for SplashActivity with request code 0 already exists, its original
                            // extras stay in effect, because neither FLAG_UPDATE_CURRENT nor
                            // FLAG_CANCEL_CURRENT is passed.
                            PendingIntent pendingIntentPrem = PendingIntent.getActivity(context, 0, intentPrem, PendingIntent.FLAG_IMMUTABLE);
                            widgetViews.setOnClickPendingIntent(R.id.imageView1, pendingIntentPrem);
                            // Instruct the widget manager to update the widget
                            appWidgetManager.updateAppWidget(thisWidget, widgetViews);


                        }finally{
                            // Same steps as the try block, step for step; a change to the widget's
                            // click target has to be made in both blocks for them to stay in
                            // agreement.
                            Intent intentwi = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(GreyAnalogWidgetConfigureActivity.this, 0, intentwi, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName thisWidget = new ComponentName(context, GreyAnalogWidget.class);
                            RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.greyanalog_widget);
                            Intent intentPrem = new Intent(context, SplashActivity.class);
                            intentPrem.putExtra("widget", true);
                            intentPrem.putExtra("show_relaunch", false);
                            IntentHelper.putTargetActivity(intentPrem, GreyAnalogWidgetConfigureActivity.class);
                            PendingIntent pendingIntentPrem = PendingIntent.getActivity(context, 0, intentPrem, PendingIntent.FLAG_IMMUTABLE);
                            widgetViews.setOnClickPendingIntent(R.id.imageView1, pendingIntentPrem);
                            // Instruct the widget manager to update the widget
                            appWidgetManager.updateAppWidget(thisWidget, widgetViews);
                        }

                    }
                }, 1000);
                // Runs immediately, before the delayed runnable: the host receives RESULT_OK with
                // EXTRA_APPWIDGET_ID and keeps the widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }

            @Override
            public void onClick(View v) {
                // this::onPurchaseResult adapts the listener's private method to the callback type
                // DialogHelper expects, so its two parameters must keep matching that callback's
                // signature.
                DialogHelper.showConfirmDialog(getSupportFragmentManager(), this::onPurchaseResult);

            }
        });

        mainButton = findViewById(R.id.btMain);
        // Opens PurchaseActivity on top of this screen without finishing it, so returning from the
        // purchase screen shows this configuration again.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(GreyAnalogWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent2);
                isVisible = false;

            }
        });

        // Restores slot 1: when a package is stored, the button shows that app's label and icon on
        // a transparent background; when the package has been uninstalled since,
        // NameNotFoundException is caught and the button keeps its layout appearance.
        app1Button = findViewById(R.id.btApp1);
        app1Package = prefs.getString("greyanalog_btApp1Pref", "");
        if(!app1Package.equals("")) {
            try {
                // getApplicationInfo runs first, so a missing package fails here, before the icon
                // and label lookups.
                ApplicationInfo app = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String appName = (String) getPackageManager().getApplicationLabel(app);
                // setCompoundDrawables draws with the drawable's existing bounds, which start
                // empty, so a 110 by 110 pixel box is set first; without it the icon would take no
                // space.
                appIcon.setBounds(0, 0, 110, 110);
                // Arguments are left, top, right, bottom, so the icon sits above the label text.
                app1Button.setCompoundDrawables(null, appIcon, null, null);
                app1Button.setText(appName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A tap rereads the stored package instead of relying on app1Package, so a choice the
        // picker saved moments ago is used right away.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app1Package = prefs.getString("greyanalog_btApp1Pref", "");
                if(!app1Package.equals("")) {
                    try {
                        // The launch intent is the package's launcher entry; any exception from
                        // starting it is caught and dropped, so a failed launch leaves the screen
                        // as it was with no message.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        GreyAnalogWidgetConfigureActivity.this.startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }else {
                    // No package stored yet, so the picker list is built from the installed apps.
                    List<String> appNames = new ArrayList<>();
                    List<ApplicationInfo> installedApplications;
                    PackageManager packageManager = getPackageManager();

                    // GET_META_DATA asks for each app's manifest meta-data along with its
                    // ApplicationInfo.
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Non-launchable apps are collected first and removed in one removeAll call,
                    // because removing from the list inside the for-each loop would throw
                    // ConcurrentModificationException. For example, installed [A, B, C] where only
                    // B has no launcher entry becomes [A, C].
                    List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                    for(ApplicationInfo appl: installedApplications) {
                        if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                            nonlaunchable.add(appl);
                        }
                    }
                    installedApplications.removeAll(nonlaunchable);


                    // Sorted by display label so the picker reads alphabetically; the order after
                    // this line is the order the dialog's row positions refer to.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    // appNames is filled in the same order as installedApplications, so the dialog
                    // row at position which is meant to match the package at that index; a package
                    // whose info lookup fails adds no name.
                    for (ApplicationInfo app : installedApplications) {

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    // Rows come from appNames through a plain ArrayAdapter, and the list is
                    // rebuilt on every open, so apps installed while the screen is up appear next
                    // time.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // installedApplications is assigned exactly once, which makes it
                            // effectively final and lets this anonymous listener read it, as Java
                            // requires for captured locals.
                            String packageName = installedApplications.get(which).packageName;
                            // ASSERT is the highest log priority, so this line shows even under
                            // strict log filters.
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the next tap's getString already sees the new
                            // package.
                            editor.putString("greyanalog_btApp1Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appName = (String) getPackageManager().getApplicationLabel(app);
                                appIcon.setBounds(0, 0, 110, 110);
                                // Same rendering as the restore step at startup, so a saved choice
                                // looks the same after the screen reopens.
                                app1Button.setCompoundDrawables(null, appIcon, null, null);
                                app1Button.setText(appName);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
        // A long press always opens the picker, even when a package is already stored, which is
        // the only way to reassign a slot; returning true consumes the event so no normal click
        // follows.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                List<ApplicationInfo> installedApplications;
                PackageManager packageManager = getPackageManager();

                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                for(ApplicationInfo appl: installedApplications) {
                    // The same launchability test as the tap path: a package counts only if the
                    // package manager returns a launch intent for it.
                    if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                        nonlaunchable.add(appl);
                    }
                }
                installedApplications.removeAll(nonlaunchable);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {

                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the zero-based row; tapping the third row, for example, reads
                        // installedApplications.get(2).
                        String packageName = installedApplications.get(which).packageName;
                        // Differs from the tap path's log only in naming the long-click origin.
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites the slot's previous package; no path in this class clears a
                        // slot back to having no app.
                        editor.putString("greyanalog_btApp1Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appName = (String) getPackageManager().getApplicationLabel(app);

                            appIcon.setBounds(0, 0, 110, 110);

                            app1Button.setCompoundDrawables(null, appIcon, null, null);
                            app1Button.setText(appName);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 2 repeats slot 1 with app2Button and key "greyanalog_btApp2Pref"; a change to the
        // restore, launch or picker behavior has to be copied into all six slots to keep them
        // consistent.
        app2Button = findViewById(R.id.btApp2);
        app2Package = prefs.getString("greyanalog_btApp2Pref", "");
        if(!app2Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String appName = (String) getPackageManager().getApplicationLabel(app);
                appIcon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, appIcon, null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread on every tap, so a package saved through the long-press picker is
                // launched on the next tap.
                app2Package = prefs.getString("greyanalog_btApp2Pref", "");
                if(!app2Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        GreyAnalogWidgetConfigureActivity.this.startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }else {
                    List<String> appNames = new ArrayList<>();
                    List<ApplicationInfo> installedApplications;
                    PackageManager packageManager = getPackageManager();

                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                    for(ApplicationInfo appl: installedApplications) {
                        // Apps that expose only services or have no launcher activity return no
                        // launch intent and are left out of the picker.
                        if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                            nonlaunchable.add(appl);
                        }
                    }
                    installedApplications.removeAll(nonlaunchable);


                    // The comparator loads each label through the package manager, so sorting also
                    // costs label lookups on the main thread.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The key written here must match the one read at restore and on tap,
                            // or the slot would forget its choice across launches.
                            editor.putString("greyanalog_btApp2Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appName = (String) getPackageManager().getApplicationLabel(app);

                                appIcon.setBounds(0, 0, 110, 110);

                                app2Button.setCompoundDrawables(null, appIcon, null, null);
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
        // Long press for slot 2; it returns true so the tap handler above does not also run.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                List<ApplicationInfo> installedApplications;
                PackageManager packageManager = getPackageManager();

                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                for(ApplicationInfo appl: installedApplications) {
                    if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                        nonlaunchable.add(appl);
                    }
                }
                installedApplications.removeAll(nonlaunchable);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {

                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The row position indexes the list captured when this dialog was built,
                        // not a fresh query.
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("greyanalog_btApp2Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appName = (String) getPackageManager().getApplicationLabel(app);

                            appIcon.setBounds(0, 0, 110, 110);

                            app2Button.setCompoundDrawables(null, appIcon, null, null);
                            app2Button.setText(appName);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 3, backed by "greyanalog_btApp3Pref"; same restore, tap and long-press behavior as
        // the other slots.
        app3Button = findViewById(R.id.btApp3);
        app3Package = prefs.getString("greyanalog_btApp3Pref", "");
        if(!app3Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String appName = (String) getPackageManager().getApplicationLabel(app);
                // The bounds are in raw pixels, not density-independent units, so the icon appears
                // physically smaller on denser screens.
                appIcon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app3Package = prefs.getString("greyanalog_btApp3Pref", "");
                if(!app3Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        GreyAnalogWidgetConfigureActivity.this.startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }else {
                    List<String> appNames = new ArrayList<>();
                    List<ApplicationInfo> installedApplications;
                    PackageManager packageManager = getPackageManager();

                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                    for(ApplicationInfo appl: installedApplications) {
                        // Each check is a separate package manager query, so building the list
                        // costs one query per installed app, then one info and one label lookup
                        // per kept app, all on the UI thread.
                        if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                            nonlaunchable.add(appl);
                        }
                    }
                    installedApplications.removeAll(nonlaunchable);


                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Once stored, later taps on slot 3 launch this package instead of
                            // reopening the picker.
                            editor.putString("greyanalog_btApp3Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appName = (String) getPackageManager().getApplicationLabel(app);

                                appIcon.setBounds(0, 0, 110, 110);

                                app3Button.setCompoundDrawables(null, appIcon, null, null);
                                app3Button.setText(appName);
                                app3Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
        // Long press for slot 3, used to replace an already chosen app.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                List<ApplicationInfo> installedApplications;
                PackageManager packageManager = getPackageManager();

                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                for(ApplicationInfo appl: installedApplications) {
                    if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                        nonlaunchable.add(appl);
                    }
                }
                installedApplications.removeAll(nonlaunchable);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {

                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("greyanalog_btApp3Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appName = (String) getPackageManager().getApplicationLabel(app);

                            appIcon.setBounds(0, 0, 110, 110);

                            app3Button.setCompoundDrawables(null, appIcon, null, null);
                            app3Button.setText(appName);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 4, backed by "greyanalog_btApp4Pref"; identical structure to the slots before it.
        app4Button = findViewById(R.id.btApp4);
        app4Package = prefs.getString("greyanalog_btApp4Pref", "");
        if(!app4Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String appName = (String) getPackageManager().getApplicationLabel(app);
                appIcon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a package is stored the picker is skipped entirely; only the long press can
                // change the choice.
                app4Package = prefs.getString("greyanalog_btApp4Pref", "");
                if(!app4Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        GreyAnalogWidgetConfigureActivity.this.startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }else {
                    List<String> appNames = new ArrayList<>();
                    List<ApplicationInfo> installedApplications;
                    PackageManager packageManager = getPackageManager();

                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                    for(ApplicationInfo appl: installedApplications) {
                        if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                            nonlaunchable.add(appl);
                        }
                    }
                    // The removal pass leaves only apps the launch step below can actually start
                    // from their launcher entry.
                    installedApplications.removeAll(nonlaunchable);


                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under slot 4's key only; other slots keep their own choices,
                            // and the same app may be chosen for more than one slot.
                            editor.putString("greyanalog_btApp4Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appName = (String) getPackageManager().getApplicationLabel(app);

                                appIcon.setBounds(0, 0, 110, 110);

                                app4Button.setCompoundDrawables(null, appIcon, null, null);
                                app4Button.setText(appName);
                                app4Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
        // Long press for slot 4; builds the same filtered, sorted list as the tap path.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                List<ApplicationInfo> installedApplications;
                PackageManager packageManager = getPackageManager();

                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                for(ApplicationInfo appl: installedApplications) {
                    if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                        nonlaunchable.add(appl);
                    }
                }
                installedApplications.removeAll(nonlaunchable);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {

                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("greyanalog_btApp4Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appName = (String) getPackageManager().getApplicationLabel(app);

                            appIcon.setBounds(0, 0, 110, 110);

                            app4Button.setCompoundDrawables(null, appIcon, null, null);
                            app4Button.setText(appName);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 5, backed by "greyanalog_btApp5Pref"; restored on startup the same way as the other
        // slots.
        app5Button = findViewById(R.id.btApp5);
        app5Package = prefs.getString("greyanalog_btApp5Pref", "");
        if(!app5Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String appName = (String) getPackageManager().getApplicationLabel(app);
                appIcon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, appIcon, null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = prefs.getString("greyanalog_btApp5Pref", "");
                if(!app5Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        // The activity's own context starts the chosen app, so it opens as a new
                        // screen above this configuration screen.
                        GreyAnalogWidgetConfigureActivity.this.startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }else {
                    List<String> appNames = new ArrayList<>();
                    List<ApplicationInfo> installedApplications;
                    PackageManager packageManager = getPackageManager();

                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                    for(ApplicationInfo appl: installedApplications) {
                        if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                            nonlaunchable.add(appl);
                        }
                    }
                    installedApplications.removeAll(nonlaunchable);


                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Written before the button is redrawn, so the choice is kept even
                            // when the icon lookup below fails.
                            editor.putString("greyanalog_btApp5Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appName = (String) getPackageManager().getApplicationLabel(app);

                                appIcon.setBounds(0, 0, 110, 110);

                                app5Button.setCompoundDrawables(null, appIcon, null, null);
                                app5Button.setText(appName);
                                app5Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
        // Long press for slot 5.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                List<ApplicationInfo> installedApplications;
                PackageManager packageManager = getPackageManager();

                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                for(ApplicationInfo appl: installedApplications) {
                    if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                        nonlaunchable.add(appl);
                    }
                }
                installedApplications.removeAll(nonlaunchable);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {

                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("greyanalog_btApp5Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appName = (String) getPackageManager().getApplicationLabel(app);

                            appIcon.setBounds(0, 0, 110, 110);

                            app5Button.setCompoundDrawables(null, appIcon, null, null);
                            app5Button.setText(appName);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 6, backed by "greyanalog_btApp6Pref", the last of the six slots wired in this
        // method.
        app6Button = findViewById(R.id.btApp6);
        app6Package = prefs.getString("greyanalog_btApp6Pref", "");
        if(!app6Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String appName = (String) getPackageManager().getApplicationLabel(app);
                appIcon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, appIcon, null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app6Package = prefs.getString("greyanalog_btApp6Pref", "");
                if(!app6Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        // A launch failure is swallowed here as in every other slot.
                        GreyAnalogWidgetConfigureActivity.this.startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }else {
                    List<String> appNames = new ArrayList<>();
                    List<ApplicationInfo> installedApplications;
                    PackageManager packageManager = getPackageManager();

                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                    for(ApplicationInfo appl: installedApplications) {
                        if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                            nonlaunchable.add(appl);
                        }
                    }
                    installedApplications.removeAll(nonlaunchable);


                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under slot 6's key; the restore block for this slot reads the
                            // same key on the next start.
                            editor.putString("greyanalog_btApp6Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appName = (String) getPackageManager().getApplicationLabel(app);

                                appIcon.setBounds(0, 0, 110, 110);

                                app6Button.setCompoundDrawables(null, appIcon, null, null);
                                app6Button.setText(appName);
                                app6Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
        // Long press for slot 6; after this, the seconds switch and personal text are wired.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                List<ApplicationInfo> installedApplications;
                PackageManager packageManager = getPackageManager();

                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonlaunchable = new ArrayList<>();
                for(ApplicationInfo appl: installedApplications) {
                    if (!(context.getPackageManager().getLaunchIntentForPackage(appl.packageName) != null)) {
                        nonlaunchable.add(appl);
                    }
                }
                installedApplications.removeAll(nonlaunchable);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {

                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("greyanalog_btApp6Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appName = (String) getPackageManager().getApplicationLabel(app);

                            appIcon.setBounds(0, 0, 110, 110);

                            app6Button.setCompoundDrawables(null, appIcon, null, null);
                            app6Button.setText(appName);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });


        // The seconds switch and personal text are restored before their listeners are attached,
        // so applying the stored values does not trigger a write back.
        boolean secSwitch = prefs.getBoolean("greyanalog_secswitch", false);

        // Reads the default when nothing is stored yet, leaving the field with that default text.
        String personalValue = prefs.getString("greyanalog_perstext1", "");
        personalText.setText(personalValue);
        // An unset preference reads as false, so the switch starts off on first use.
        if(secSwitch){
            secondsSwitch.setChecked(true);
        }else{
            secondsSwitch.setChecked(false);
        }
        // Each toggle saves the new state under "greyanalog_secswitch"; both branches differ only
        // in the boolean written, which always equals isChecked.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {


                    // Reopens the same "ACW" file by name, so this editor writes to the same data
                    // prefs reads.
                    editor = getSharedPreferences("ACW", MODE_PRIVATE).edit();
                    editor.putBoolean("greyanalog_secswitch", true);

                } else {

                    editor = getSharedPreferences("ACW", MODE_PRIVATE).edit();
                    editor.putBoolean("greyanalog_secswitch", false);
                }
                editor.apply();
            }
        });

        // Attached after setText above, so restoring the saved text does not write it again.
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Get the updated text and save it to SharedPreferences
                SharedPreferences.Editor editor;

                // Saves on every edit with one background apply per change; the last apply wins,
                // so the stored value ends up as the final text.
                editor = prefs.edit();
                editor.putString("greyanalog_perstext1", s.toString());


                editor.apply();
            }
        });


        // From here on the activity reports RESULT_OK with the widget id, so leaving with the back
        // button also keeps the widget on the home screen.
        setResult(RESULT_OK, resultIntent);
        // An invalid id is not recorded; for id 42 the key below becomes "appwidget42_configured".
        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            String configuredKey = String.format("appwidget%d_configured", appWidgetId);
            context.getSharedPreferences("ACW", MODE_PRIVATE)
                    .edit()
                    .putBoolean(configuredKey, true)
                    .apply();
        }
    }
    /**
     * Only logs, before and after the superclass call; no other cleanup happens here.
     */
    @Override
    public void onDestroy() {



        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");

        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");



    }

    /**
     * Clears isVisible whenever the screen leaves the foreground, including when PurchaseActivity
     * or a chosen app is started from it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        isVisible = false;
    }

    /**
     * Logs one of two messages depending on whether mainActivity holds a PurchaseActivity; nothing
     * else changes state here.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        if(mainActivity instanceof PurchaseActivity){
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is ACTIVE");
        }else{
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is NOT ACTIVE");

        }


    }

}
