/*
 * Lets the user set up a home-screen clock widget. onCreate reads the widget id, reports a
 * canceled result, starts ForegroundService and then calls initViews to build the screen.
 * initViews loads six app-shortcut slots, a free-text field and five switches from the "ACW"
 * preferences file. Each control gets a listener that writes its change straight back with apply,
 * so settings are saved as they change. The add button, after a confirmation dialog, sets
 * RESULT_OK and finishes, and a Handler job it posted first pushes RemoteViews updates about a
 * second later. initViews ends by reporting RESULT_OK and storing a per-id configured flag.
 */
package com.nornevan.androidclockwidgets;

import android.Manifest;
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
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import colorpicker.ColorPicker;

import util.DialogHelper;
import util.ForegroundPolicy;
import util.IntentHelper;
import util.LocationHelper;

/**
 * Every listener and the delayed widget update are anonymous classes or lambdas created inside
 * initViews. The handles they need after initViews returns (widget manager, RemoteViews, buttons,
 * widget id) are kept in fields. The preferences object is instead a captured local of initViews.
 */
public class AmbientSciFiWidgetConfigureActivity extends AppCompatActivity implements ColorPicker.ColorChangeListener {
    private final int requestCode = 123;
    /**
     * activityContext is assigned this at construction, so it refers to the activity itself and is
     * usable before onCreate runs. The code uses it for preferences, system services, dialog
     * builders, PendingIntents and service starts.
     */
    Context fallbackContext, activityContext = this;
    /**
     * Read only in onStop, which picks one of two log lines by whether this holds a
     * PurchaseActivity.
     */
    Activity mainActivity;
    /**
     * Created in onCreate before initViews runs. The delayed job posted by the add button reaches
     * this and remoteViews through their fields after the activity has been asked to finish.
     */
    private AppWidgetManager widgetManager;
    /**
     * Built from this package's ambientscifi_widget layout; only a click target is set on it
     * later. updateAppWidget sends the whole set, replacing what that widget showed before.
     */
    private RemoteViews remoteViews;
    /**
     * Id of the widget being set up, read from the launching intent. It is INVALID_APPWIDGET_ID
     * when the extra is absent; that skips the configured flag at the end of initViews, but the
     * rest of the screen still works.
     */
    public int appWidgetId;
    /**
     * Result data returned to the widget host. It only carries the widget id, which the host needs
     * in order to match the result to the new widget.
     */
    public Intent resultIntent;

    /**
     * These views are assigned in initViews from the activity_ambientscifi_widget_configure layout
     * and stay null until then.
     */
    private EditText textInput;
    private Button addButton, powerButton, mainButton, app1Button, app2Button, app3Button, app4Button, app5Button, app6Button;
    private Switch dateSwitch, secondsSwitch,weatherSwitch, fahrenheitSwitch, hourFormatSwitch;
    /**
     * Each appNPackage mirrors the preference key ambientscifi_btAppNPref. Click handlers refresh
     * it from preferences before use, while the picker writes a local of the same name, so the
     * field can lag until the next tap. logTag is used by the add button's log line.
     */
    private String app1Package, app2Package, app3Package, app4Package, app5Package, app6Package, logTag = "ambientscificonfigure";
    /**
     * Starts true and is set false when PurchaseActivity is opened and on every onPause.
     */
    Boolean isActive = true;
    int retryCount = 0;
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A canceled result without data comes first; a widget host treats a canceled
        // configuration as a widget that should not be kept.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_ambientscifi_widget_configure);
        // Used later by the add button's delayed job to push RemoteViews to this widget id and to
        // every instance of AmbientSciFiWidget.
        widgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.ambientscifi_widget);
        appWidgetId= getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A fresh Intent whose only extra is the widget id. The same object is reused for the
        // RESULT_OK set at the end of initViews.
        resultIntent= new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        // Replaces the plain canceled result with one that carries the id, so the host can tell
        // which widget the answer is about.
        setResult(RESULT_CANCELED,resultIntent);

        // From Android 8.0 (API 26), startForegroundService is needed to start this service while
        // background limits apply. The started service then has only a few seconds to call
        // startForeground before the system raises an error. Older versions accept a plain
        // startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            activityContext.startForegroundService(new Intent(activityContext, ForegroundService.class));
        }  else{
            activityContext.startService(new Intent(activityContext, ForegroundService.class));
        }

        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Toast.makeText(fallbackContext, "Wrong ID!: ", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        ForegroundPolicy.ensureStarted(activityContext);

        // Runs last, after setContentView, because every findViewById in initViews needs the
        // inflated layout.
        initViews();
    }

    /**
     * Reads all saved settings from the "ACW" preferences, shows them, and installs one listener
     * per control that writes changes back. Settings are saved as the user changes them, not when
     * the add button is pressed. Each control is set to its saved state before its listener is
     * attached, so loading never triggers a write. The method finishes by switching the result to
     * RESULT_OK and flagging this widget id as configured.
     */
    private void initViews(){
        // Canceled again while the screen is being wired; the last lines of this method replace it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);
        // The listeners below also open "ACW" by name; that is the same
        // file and the same in-memory instance.
        SharedPreferences prefs = activityContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);


        // Layout ids do not follow the field order: switch1 is seconds, switch2 is date, switch3
        // is the 24-hour format, switch4 is weather and switch5 is Fahrenheit.
        textInput = findViewById(R.id.ptext1);
        secondsSwitch = findViewById(R.id.switch1);
        dateSwitch = findViewById(R.id.switch2);
        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        hourFormatSwitch = findViewById(R.id.switch3);
        powerButton = findViewById(R.id.btPower);
        // Checks whether the app is already exempt from battery optimization. If so it only shows
        // a confirming toast; otherwise it shows the request toast and opens the system dialog for
        // this package.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent power_intent = new Intent();
                power_intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) activityContext.getSystemService(POWER_SERVICE);
                // The exemption can change while this screen is open, for example after the user
                // answers the system dialog, so it is checked on every tap rather than once.
                if(pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(activityContext, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    // The loop queues the same long toast twice, so the message is shown back to
                    // back for two long toast periods.
                    for(int i=0; i <2; i++) {
                        Toast.makeText(activityContext, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app, so the system dialog asks about it
                    // directly. The platform only honours this action for apps that declare
                    // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                }

            }
        });
        addButton = findViewById(R.id.btAdd);
        // Finishes setup. After the user confirms in DialogHelper's dialog, a widget update is
        // posted for one second later, and the activity reports RESULT_OK with the widget id and
        // closes. Because the update runs after finish, it must use only fields and system
        // services, never views of this screen.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() ==R.id.btAdd){
                    Log.e(logTag,"btAdd clicked");
                }

                // The callback ignores both of its parameters; whenever DialogHelper calls it, the
                // steps below run in full.
                DialogHelper.showConfirmDialog(getSupportFragmentManager(), (confirmationListener, success) -> {
                    // new Handler() binds to the looper of the thread running this callback. The
                    // runnable runs there 1000 ms later, after finish below has already been
                    // requested.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                // The first update targets only this widget id: imageView19 gets a
                                // PendingIntent for a VIEW intent.
                                Intent http = new Intent("android.intent.action.VIEW", Uri.parse(""));
                                // FLAG_IMMUTABLE is required for PendingIntents in apps targeting
                                // Android 12 and later. Request code 0 is shared with the launcher
                                // intent below. The two stay distinct only because their intents
                                // differ in action and component, since extras are not part of
                                // PendingIntent identity.
                                PendingIntent httpPendingIntent = PendingIntent.getActivity(AmbientSciFiWidgetConfigureActivity.this, 0, http, PendingIntent.FLAG_IMMUTABLE);
                                // imageView19 is the only view whose click target this screen
                                // sets.
                                remoteViews.setOnClickPendingIntent(R.id.imageView19, httpPendingIntent);
                                // updateAppWidget replaces the full view set of this one instance
                                // with remoteViews.
                                widgetManager.updateAppWidget(appWidgetId, remoteViews);
                                //refresh widget
                                ComponentName widget = new ComponentName(activityContext, AmbientSciFiWidget.class);
                                // A fresh RemoteViews with only this click set. The update below
                                // goes to every AmbientSciFiWidget instance, including the one
                                // just updated, and replaces their views. Afterwards imageView19
                                // on all of them opens SplashActivity instead of the VIEW intent
                                // set above.
                                RemoteViews rv = new RemoteViews(activityContext.getPackageName(), R.layout.ambientscifi_widget);
                                Intent refresh = new Intent(activityContext, SplashActivity.class);
                                // The splash screen receives widget=true and show_relaunch=false
                                // as extras, and IntentHelper records this configure activity on
                                // the intent as its target.
                                refresh.putExtra("widget", true);
                                refresh.putExtra("show_relaunch", false);
                                IntentHelper.putTargetActivity(refresh, AmbientSciFiWidgetConfigureActivity.class);
                                // No update flag is given and extras do not distinguish
                                // PendingIntents. So if a matching PendingIntent for
                                // SplashActivity with request code 0 already exists, the system
                                // returns that one with its earlier extras.
                                PendingIntent launchpending = PendingIntent.getActivity(activityContext, 0, refresh, PendingIntent.FLAG_IMMUTABLE);
                                rv.setOnClickPendingIntent(R.id.imageView19, launchpending);
                                widgetManager.updateAppWidget(widget, rv);
                            }finally{
                                Intent http = new Intent("android.intent.action.VIEW", Uri.parse(""));
                                PendingIntent httpPendingIntent = PendingIntent.getActivity(AmbientSciFiWidgetConfigureActivity.this, 0, http, PendingIntent.FLAG_IMMUTABLE);
                                remoteViews.setOnClickPendingIntent(R.id.imageView19, httpPendingIntent);
                                widgetManager.updateAppWidget(appWidgetId, remoteViews);
                                //refresh widget
                                ComponentName widget = new ComponentName(activityContext, AmbientSciFiWidget.class);
                                RemoteViews rv = new RemoteViews(activityContext.getPackageName(), R.layout.ambientscifi_widget);
                                Intent refresh = new Intent(activityContext, SplashActivity.class);
                                refresh.putExtra("widget", true);
                                refresh.putExtra("show_relaunch", false);
                                IntentHelper.putTargetActivity(refresh, AmbientSciFiWidgetConfigureActivity.class);
                                PendingIntent launchpending = PendingIntent.getActivity(activityContext, 0, refresh, PendingIntent.FLAG_IMMUTABLE);
                                rv.setOnClickPendingIntent(R.id.imageView19, launchpending);
                                widgetManager.updateAppWidget(widget, rv);
                            }
                        }
                    }, 1000);

                    // A new result intent, separate from resultIntent, again carrying only the
                    // widget id. setResult has to come before finish or the host would not receive
                    // it.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);

                    finish();
                });
            }
        });
        // Opens PurchaseActivity on top of this screen, which stays unfinished in the back stack,
        // and clears isActive.
        mainButton = findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AmbientSciFiWidgetConfigureActivity.this,PurchaseActivity.class);
                startActivity(intent);
                isActive = false;

            }
        });

        //get package name from shared preferences  with all default values to start click listener with all apps

            app1Button = findViewById(R.id.btApp1);
            // Restores slot 1. When a package is stored, the button shows that app's label with
            // its icon above the text on a transparent background. When the key was never written,
            // the default comes back and the layout's own look remains.
            app1Package = prefs.getString("ambientscifi_btApp1Pref", "");
            if(!app1Package.equals("")) {
                try {
                    ApplicationInfo app1 = getPackageManager().getApplicationInfo(app1Package, 0);
                    Drawable app1Icon = getPackageManager().getApplicationIcon(app1Package);
                    String app1Name = (String) getPackageManager().getApplicationLabel(app1);
                    // setCompoundDrawables draws with the drawable's own bounds, so they are fixed
                    // first to a 110 by 110 pixel square at the origin. Without setBounds the icon
                    // would have zero size.
                    app1Icon.setBounds(0, 0, 110, 110);
                    app1Button.setCompoundDrawables(null, app1Icon, null, null);
                    app1Button.setText(app1Name);
                    app1Button.setBackgroundColor(Color.TRANSPARENT);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        //open the saved app on click, or show a picker of all launchable apps if none is set; a long click always shows the picker
            app1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rereads the stored package on every tap instead of trusting app1Package,
                    // because the picker below saves its choice only to preferences.
                    app1Package = prefs.getString("ambientscifi_btApp1Pref", "");
                    if(!app1Package.equals("")) {
                        Intent appIntent;
                        try{
                            // getLaunchIntentForPackage returns null for an app without a launcher
                            // entry, and startActivity then throws, as it also does for a removed
                            // app. The empty catch turns either case into a tap that does nothing.
                            appIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                            startActivity(appIntent);
                        }catch(Exception e){

                        }
                    } else {
                        // Builds the picker list: all installed apps, minus those with no launch
                        // intent, sorted by display name, then one label per remaining app.
                        List<String> names = new ArrayList<>();
                        PackageManager pm = getPackageManager();
                        // On Android 11 and later, package visibility rules limit this list to
                        // packages this app is allowed to see.
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        // Entries to drop are collected first and removed after the loop, because
                        // removing from installedApplications while iterating it would throw
                        // ConcurrentModificationException.
                        List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                        for (ApplicationInfo application : installedApplications) {
                            if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                                nonLaunchable.add(application);
                            }
                        }
                        installedApplications.removeAll(nonLaunchable);
                        // DisplayNameComparator orders by each app's label, so the labels added
                        // below come out alphabetical and in the same order as
                        // installedApplications.
                        Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                        // The dialog maps a tapped row back by position, so names must keep the
                        // same length and order as installedApplications. For example, tapping the
                        // third row passes which = 2 and selects installedApplications.get(2).
                        for (ApplicationInfo app : installedApplications) {
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                                names.add((String) getPackageManager().getApplicationLabel(appInfo));

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // This local shadows the app1Package field, so the field is
                                // refreshed only by the next tap.
                                String app1Package = installedApplications.get(which).packageName;

                                // Log.ASSERT is the highest log priority, so this line is printed
                                // whatever level filter is set.
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app1Package);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ambientscifi_btApp1Pref", app1Package);
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the next tap already reads the new
                                // package.
                                editor.apply();
                                try {
                                    // Runs the same display steps as the restore above, so the
                                    // button reflects the choice without reopening the screen.
                                    ApplicationInfo app1 = getPackageManager().getApplicationInfo(app1Package, 0);
                                    Drawable app1Icon = getPackageManager().getApplicationIcon(app1Package);
                                    String app1Name = (String) getPackageManager().getApplicationLabel(app1);
                                    app1Icon.setBounds(0, 0, 110, 110);
                                    app1Button.setCompoundDrawables(null, app1Icon, null, null);
                                    app1Button.setText(app1Name);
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
        // A long press always opens the picker, even when an app is saved; on this screen it is
        // the only way to replace a saved app.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> names = new ArrayList<>();
                // Builds the list the same way as the empty-slot tap, so both pickers show the
                // same apps in the same order.
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                        nonLaunchable.add(application);
                    }
                }
                installedApplications.removeAll(nonLaunchable);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        names.add((String) getPackageManager().getApplicationLabel(appInfo));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The chosen package overwrites any earlier choice for slot 1; apply saves
                        // it, and the button updates in place.
                        String app1Package = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app1Package);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp1Pref", app1Package);
                        editor.apply();
                        try {
                            ApplicationInfo app1 = getPackageManager().getApplicationInfo(app1Package, 0);
                            Drawable app1Icon = getPackageManager().getApplicationIcon(app1Package);
                            String app1Name = (String) getPackageManager().getApplicationLabel(app1);
                            app1Icon.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, app1Icon, null, null);
                            app1Button.setText(app1Name);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Returning true consumes the long press, so the regular click listener does not
                // also fire.
                return true;
            }
        });





        // Slot 2 repeats slot 1 with key ambientscifi_btApp2Pref and app2Button. A change to the
        // picker or display steps has to be made in all six slots, in both the click and the
        // long-click path of each.
        app2Button = findViewById(R.id.btApp2);
        app2Package = prefs.getString("ambientscifi_btApp2Pref", "");
        if(!app2Package.equals("")) {
            try {
                ApplicationInfo app2 = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable app2Icon = getPackageManager().getApplicationIcon(app2Package);
                String app2Name = (String) getPackageManager().getApplicationLabel(app2);
                app2Icon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, app2Icon, null, null);
                app2Button.setText(app2Name);
                app2Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        //open the saved app on click, or show a picker of all launchable apps if none is set; a long click always shows the picker
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored package fresh, so a choice made through the slot 2 picker is
                // used on the very next tap.
                app2Package = prefs.getString("ambientscifi_btApp2Pref", "");
                if(!app2Package.equals("")) {
                    Intent appIntent;
                    try{
                        // appIntent is null for a package with no launcher activity; like a
                        // removed package, that ends in the empty catch.
                        appIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(appIntent);
                    }catch(Exception e){

                    }
                } else {
                    List<String> names = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // The list is rebuilt on every use, so apps installed or removed while the
                    // screen is open show up correctly. The cost is one launch-intent lookup per
                    // installed package each time.
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                            nonLaunchable.add(application);
                        }
                    }
                    installedApplications.removeAll(nonLaunchable);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            names.add((String) getPackageManager().getApplicationLabel(appInfo));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle("Select App");
                    // which is the tapped row's position in names, and therefore also in
                    // installedApplications.
                    builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app2Package = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app2Package);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ambientscifi_btApp2Pref", app2Package);
                            // Saving happens before the display lookup, so the choice is kept even
                            // if the label or icon lookup fails.
                            editor.apply();
                            try {
                                ApplicationInfo app2 = getPackageManager().getApplicationInfo(app2Package, 0);
                                Drawable app2Icon = getPackageManager().getApplicationIcon(app2Package);
                                String app2Name = (String) getPackageManager().getApplicationLabel(app2);
                                app2Icon.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(null, app2Icon, null, null);
                                app2Button.setText(app2Name);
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
        // Long-press path for slot 2; it matches the short-press picker except for the log text.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> names = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                        nonLaunchable.add(application);
                    }
                }
                installedApplications.removeAll(nonLaunchable);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        names.add((String) getPackageManager().getApplicationLabel(appInfo));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app2Package = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app2Package);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp2Pref", app2Package);
                        editor.apply();
                        try {
                            ApplicationInfo app2 = getPackageManager().getApplicationInfo(app2Package, 0);
                            Drawable app2Icon = getPackageManager().getApplicationIcon(app2Package);
                            String app2Name = (String) getPackageManager().getApplicationLabel(app2);
                            app2Icon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, app2Icon, null, null);
                            app2Button.setText(app2Name);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press so no short click follows it.
                return true;
            }
        });


        // Slot 3, key ambientscifi_btApp3Pref, with the same restore, tap and long-press flow as
        // slot 1.
        app3Button = findViewById(R.id.btApp3);
        app3Package = prefs.getString("ambientscifi_btApp3Pref", "");
        if(!app3Package.equals("")) {
            try {
                ApplicationInfo app3 = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable app3Icon = getPackageManager().getApplicationIcon(app3Package);
                String app3Name = (String) getPackageManager().getApplicationLabel(app3);
                // The 110 are raw pixels, not density-independent units, so the icon's on-screen
                // size varies with screen density.
                app3Icon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, app3Icon, null, null);
                app3Button.setText(app3Name);
                app3Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        //open the saved app on click, or show a picker of all launchable apps if none is set; a long click always shows the picker
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty slot opens the picker on tap; nothing is launched until a later tap
                // after a choice is saved.
                app3Package = prefs.getString("ambientscifi_btApp3Pref", "");
                if(!app3Package.equals("")) {
                    Intent appIntent;
                    try{
                        appIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(appIntent);
                    }catch(Exception e){

                    }
                } else {
                    List<String> names = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                            nonLaunchable.add(application);
                        }
                    }
                    installedApplications.removeAll(nonLaunchable);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            names.add((String) getPackageManager().getApplicationLabel(appInfo));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reads the package from the sorted installedApplications list
                            // captured by this dialog, not from a fresh query, so the mapping
                            // matches the rows shown.
                            String app3Package = installedApplications.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app3Package);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ambientscifi_btApp3Pref", app3Package);
                            editor.apply();
                            try {
                                ApplicationInfo app3 = getPackageManager().getApplicationInfo(app3Package, 0);
                                Drawable app3Icon = getPackageManager().getApplicationIcon(app3Package);
                                String app3Name = (String) getPackageManager().getApplicationLabel(app3);
                                app3Icon.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(null, app3Icon, null, null);
                                app3Button.setText(app3Name);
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
        // Long-press picker for slot 3; any earlier choice is overwritten.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> names = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                        nonLaunchable.add(application);
                    }
                }
                installedApplications.removeAll(nonLaunchable);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        names.add((String) getPackageManager().getApplicationLabel(appInfo));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app3Package = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app3Package);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp3Pref", app3Package);
                        editor.apply();
                        try {
                            ApplicationInfo app3 = getPackageManager().getApplicationInfo(app3Package, 0);
                            Drawable app3Icon = getPackageManager().getApplicationIcon(app3Package);
                            String app3Name = (String) getPackageManager().getApplicationLabel(app3);
                            app3Icon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, app3Icon, null, null);
                            app3Button.setText(app3Name);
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



        // Slot 4, key ambientscifi_btApp4Pref; the restore runs once, when the screen opens.
        app4Button = findViewById(R.id.btApp4);
        app4Package = prefs.getString("ambientscifi_btApp4Pref", "");
        if(!app4Package.equals("")) {
            try {
                ApplicationInfo app4 = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable app4Icon = getPackageManager().getApplicationIcon(app4Package);
                String app4Name = (String) getPackageManager().getApplicationLabel(app4);
                app4Icon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, app4Icon, null, null);
                app4Button.setText(app4Name);
                app4Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        //open the saved app on click, or show a picker of all launchable apps if none is set; a long click always shows the picker
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a configured slot leaves this screen in the back stack while the chosen
                // app opens.
                app4Package = prefs.getString("ambientscifi_btApp4Pref", "");
                if(!app4Package.equals("")) {
                    Intent appIntent;
                    try{
                        appIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(appIntent);
                    }catch(Exception e){

                    }
                } else {
                    List<String> names = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                            nonLaunchable.add(application);
                        }
                    }
                    installedApplications.removeAll(nonLaunchable);
                    // Sorting happens after filtering, so only launchable apps are compared.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            names.add((String) getPackageManager().getApplicationLabel(appInfo));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app4Package = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app4Package);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ambientscifi_btApp4Pref", app4Package);
                            editor.apply();
                            try {
                                ApplicationInfo app4 = getPackageManager().getApplicationInfo(app4Package, 0);
                                Drawable app4Icon = getPackageManager().getApplicationIcon(app4Package);
                                String app4Name = (String) getPackageManager().getApplicationLabel(app4);
                                app4Icon.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(null, app4Icon, null, null);
                                app4Button.setText(app4Name);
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
        // Long-press picker for slot 4; the label shown afterwards comes from the package manager,
        // not from the picker row text.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> names = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                        nonLaunchable.add(application);
                    }
                }
                installedApplications.removeAll(nonLaunchable);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        names.add((String) getPackageManager().getApplicationLabel(appInfo));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app4Package = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app4Package);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp4Pref", app4Package);
                        editor.apply();
                        try {
                            ApplicationInfo app4 = getPackageManager().getApplicationInfo(app4Package, 0);
                            Drawable app4Icon = getPackageManager().getApplicationIcon(app4Package);
                            String app4Name = (String) getPackageManager().getApplicationLabel(app4);
                            app4Icon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, app4Icon, null, null);
                            app4Button.setText(app4Name);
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



        // Slot 5, key ambientscifi_btApp5Pref, with the same restore, tap and long-press flow as
        // slot 1.
        app5Button = findViewById(R.id.btApp5);
        app5Package = prefs.getString("ambientscifi_btApp5Pref", "");
        if(!app5Package.equals("")) {
            try {
                ApplicationInfo app5 = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable app5Icon = getPackageManager().getApplicationIcon(app5Package);
                String app5Name = (String) getPackageManager().getApplicationLabel(app5);
                app5Icon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, app5Icon, null, null);
                app5Button.setText(app5Name);
                app5Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        //open the saved app on click, or show a picker of all launchable apps if none is set; a long click always shows the picker
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = prefs.getString("ambientscifi_btApp5Pref", "");
                if(!app5Package.equals("")) {
                    Intent appIntent;
                    try{
                        appIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(appIntent);
                    }catch(Exception e){

                    }
                } else {
                    List<String> names = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                            nonLaunchable.add(application);
                        }
                    }
                    installedApplications.removeAll(nonLaunchable);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            names.add((String) getPackageManager().getApplicationLabel(appInfo));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle("Select App");
                    // Each row uses the platform simple_spinner_dropdown_item layout, showing only
                    // the app label.
                    builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app5Package = installedApplications.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app5Package);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ambientscifi_btApp5Pref", app5Package);
                            editor.apply();
                            try {
                                ApplicationInfo app5 = getPackageManager().getApplicationInfo(app5Package, 0);
                                Drawable app5Icon = getPackageManager().getApplicationIcon(app5Package);
                                String app5Name = (String) getPackageManager().getApplicationLabel(app5);
                                app5Icon.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(null, app5Icon, null, null);
                                app5Button.setText(app5Name);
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
        // Long-press picker for slot 5.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> names = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                        nonLaunchable.add(application);
                    }
                }
                installedApplications.removeAll(nonLaunchable);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        names.add((String) getPackageManager().getApplicationLabel(appInfo));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app5Package = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app5Package);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp5Pref", app5Package);
                        editor.apply();
                        try {
                            ApplicationInfo app5 = getPackageManager().getApplicationInfo(app5Package, 0);
                            Drawable app5Icon = getPackageManager().getApplicationIcon(app5Package);
                            String app5Name = (String) getPackageManager().getApplicationLabel(app5);
                            app5Icon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, app5Icon, null, null);
                            app5Button.setText(app5Name);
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
        // Slot 6, the last shortcut slot, key ambientscifi_btApp6Pref.
        app6Button = findViewById(R.id.btApp6);
        app6Package = prefs.getString("ambientscifi_btApp6Pref", "");
        if(!app6Package.equals("")) {
            try {
                ApplicationInfo app6 = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable app6Icon = getPackageManager().getApplicationIcon(app6Package);
                String app6Name = (String) getPackageManager().getApplicationLabel(app6);
                app6Icon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, app6Icon, null, null);
                app6Button.setText(app6Name);
                app6Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        //open the saved app on click, or show a picker of all launchable apps if none is set; a long click always shows the picker
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup-then-launch or picker choice as the other slots, for key
                // ambientscifi_btApp6Pref.
                app6Package = prefs.getString("ambientscifi_btApp6Pref", "");
                if(!app6Package.equals("")) {
                    Intent appIntent;
                    try{
                        appIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(appIntent);
                    }catch(Exception e){

                    }
                } else {
                    List<String> names = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                            nonLaunchable.add(application);
                        }
                    }
                    installedApplications.removeAll(nonLaunchable);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            names.add((String) getPackageManager().getApplicationLabel(appInfo));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app6Package = installedApplications.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app6Package);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ambientscifi_btApp6Pref", app6Package);
                            editor.apply();
                            try {
                                ApplicationInfo app6 = getPackageManager().getApplicationInfo(app6Package, 0);
                                Drawable app6Icon = getPackageManager().getApplicationIcon(app6Package);
                                String app6Name = (String) getPackageManager().getApplicationLabel(app6);
                                app6Icon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, app6Icon, null, null);
                                app6Button.setText(app6Name);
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
        // Long-press picker for slot 6.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> names = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    if (activityContext.getPackageManager().getLaunchIntentForPackage(application.packageName)==null) {
                        nonLaunchable.add(application);
                    }
                }
                installedApplications.removeAll(nonLaunchable);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        names.add((String) getPackageManager().getApplicationLabel(appInfo));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app6Package = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app6Package);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp6Pref", app6Package);
                        editor.apply();
                        try {
                            ApplicationInfo app6 = getPackageManager().getApplicationInfo(app6Package, 0);
                            Drawable app6Icon = getPackageManager().getApplicationIcon(app6Package);
                            String app6Name = (String) getPackageManager().getApplicationLabel(app6);
                            app6Icon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, app6Icon, null, null);
                            app6Button.setText(app6Name);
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
        // The saved text is put in before the watcher is added, so loading it does not trigger a
        // write. After that, every edit, keystrokes included, saves the whole field under
        // ambientscifi_perstext1.
        String text = prefs.getString("ambientscifi_perstext1","");
        textInput.setText(text);
        textInput.addTextChangedListener(new TextWatcher() {
            // afterTextChanged fires once per edit, after the change is applied, so s always holds
            // the full current text.
            public void afterTextChanged(Editable s) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ambientscifi_perstext1", s.toString());
                editor.apply();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });


        // Weather defaults to off. When it was saved on, opening the screen checks location
        // permission straight away, which can raise the system permission prompt before the user
        // touches anything.
        if (prefs.getBoolean("ambientscifi_showWeather", false)) {
            weatherSwitch.setChecked(true);
            checkLocationPermission(activityContext);
        } else {
            weatherSwitch.setChecked(false);
        }
        // Listeners are attached after setChecked, so restoring the saved state neither writes it
        // back nor requests location again.
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    // Turning weather on saves the flag first and only then checks permission, so
                    // the flag stays on even if the user denies location.
                    fEdit.putBoolean("ambientscifi_showWeather", true);
                    fEdit.apply();
                    checkLocationPermission(activityContext);
                } else {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_showWeather", false);
                    fEdit.apply();
                }
            }
        });
        // Fahrenheit defaults to off when the key has never been written.
        if (prefs.getBoolean("ambientscifi_fahrenheit", false)) {
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }
        // Each toggle stores exactly isChecked under its key; the two branches differ only in the
        // value written.
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_fahrenheit", true);
                    fEdit.apply();
                } else {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_fahrenheit", false);
                    fEdit.apply();
                }
            }
        });
        // The 24-hour format defaults to on when the key has never been written.
        if (prefs.getBoolean("ambientscifi_24h", true)) {
            hourFormatSwitch.setChecked(true);
        } else {
            hourFormatSwitch.setChecked(false);
        }
        hourFormatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_24h", true);
                    fEdit.apply();
                } else {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_24h", false);
                    fEdit.apply();
                }
            }
        });
        // The date display defaults to on.
        if (prefs.getBoolean("ambientscifi_dateswitch", true)) {
            dateSwitch.setChecked(true);
        } else {
            dateSwitch.setChecked(false);
        }
        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_dateswitch", true);
                    fEdit.apply();
                } else {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_dateswitch", false);
                    fEdit.apply();
                }
            }
        });
        // The seconds display defaults to on.
        if (prefs.getBoolean("ambientscifi_secswitch", true)) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_secswitch", true);
                    fEdit.apply();
                } else {
                    SharedPreferences fPrefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fEdit = fPrefs.edit();
                    fEdit.putBoolean("ambientscifi_secswitch", false);
                    fEdit.apply();
                }
            }
        });

        // From here the result is OK with the widget id, so leaving the screen by back or any
        // other route after setup keeps the widget. The add button later replaces this with its
        // own OK result carrying the same id.
        setResult(RESULT_OK, resultIntent);
        // Mark this widget as configured
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Per-widget flag key, stored in the same "ACW" file as the settings above; for
            // example, widget id 42 gives appwidget42_configured.
            String preferenceKey = String.format("appwidget%d_configured", appWidgetId);
            getSharedPreferences("ACW", Context.MODE_PRIVATE).edit().putBoolean(preferenceKey, true).apply();
        }
    }
    /**
     * Requires both fine and coarse location. If both are held, it starts a location request
     * through LocationHelper with the given context and returns true. Otherwise it asks for both
     * with request code 1 and returns false at once, without waiting for the answer. Both callers
     * ignore the return value.
     */
    public boolean checkLocationPermission(Context context) {
        final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
        final String COURSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
        // Request code 1 identifies this request in the permission result callback; it is separate
        // from the requestCode field.
        final int LOCATION_PERMISSION_REQUEST = 1;
        // Permissions are checked against this activity, not the context argument, which is passed
        // only to LocationHelper.
        if (checkSelfPermission(FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(COURSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.requestLocation(context);
            return true;
        } else {
            // The system shows one prompt for the pair. On Android 12 and later the user may grant
            // only approximate location, which leaves the fine check failing the next time.
            ActivityCompat.requestPermissions(this, new String[] { FINE_LOCATION, COURSE_LOCATION }, LOCATION_PERMISSION_REQUEST);
            return false;
        }
    }
    /**
     * Only logs; whether mainActivity holds a PurchaseActivity changes the message, not the
     * behaviour.
     */
    @Override public void onStop(){
        super.onStop();
        Log.println(Log.ASSERT,"clockwidget", "On Stop - Configure");
        //check if purchase activity is active
        if(mainActivity instanceof PurchaseActivity){
            Log.println(Log.ASSERT,"clockwidget", "***MainActivity is ACTIVE");
            }else{
            Log.println(Log.ASSERT,"clockwidget", "***MainActivity is NOT ACTIVE");
            }
    }

    /**
     * Clears isActive each time the screen leaves the foreground, including when PurchaseActivity
     * or a picked app is opened.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT,"clockwidget", "On Pause - Configure");
        isActive = false;

    }
    /**
     * Only logs around the superclass call; the settings saved in preferences are left untouched.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT,"clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();

        Log.println(Log.ASSERT,"clockwidget", "On Destroy - Configure");
    }
}
