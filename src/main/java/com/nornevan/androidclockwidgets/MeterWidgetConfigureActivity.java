/*
 * Configuration screen for the meter home-screen widget. onCreate reads the widget id from the
 * launching intent, sets up the result intent, starts ForegroundService and calls
 * ForegroundPolicy.ensureStarted, then setupViews wires the controls. Every setting is written
 * straight into the "ACW" SharedPreferences under keys prefixed "meter_", so there is no separate
 * save step. Six shortcut buttons each hold one package name: a tap launches the stored app, or
 * opens a picker of launchable apps when none is stored, and a long press always opens the picker.
 * The add button asks for confirmation, returns RESULT_OK with the widget id, finishes, and one
 * second later reapplies the widget's click target.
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
 * The screen keeps its view references and per-slot package names in fields, so the many anonymous
 * listeners created in setupViews can read and update them. context is this same activity,
 * assigned in the constructor, and is used for preferences, dialogs, services and RemoteViews.
 */
public class MeterWidgetConfigureActivity extends AppCompatActivity implements ColorPicker.ColorChangeListener {
    Activity mainActivity;
    private Button powerButton;
    private Switch format24hSwitch;
    private Boolean format24hOn;
    private Switch perspectiveSwitch;
    private Boolean perspectiveOn;
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    /**
     * Package name stored for each shortcut slot. An empty string means no app is assigned to that
     * slot. The tap listeners re-read the value from preferences before using it, so a choice made
     * in the picker earlier in the same session takes effect.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    private Switch secondSwitch;
    private Boolean secondOn;
    int placeholder = 0;
    /**
     * Points at this activity from construction on, so listeners can use it as a Context without
     * qualifying MeterWidgetConfigureActivity.this.
     */
    Context context;
    private Button addButton;
    private Button mainButton;
    private final int fixedCode = 123;
    private String configureTag = "meterconfigure";
    /**
     * Obtained in onCreate and used only by the delayed task that the add button schedules.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * A fresh meter_widget layout built in onCreate, carrying no settings; the delayed task only
     * sets a click handler on it and pushes it to this widget instance.
     */
    private RemoteViews remoteViews;
    /**
     * Taken from EXTRA_APPWIDGET_ID of the launching intent, or INVALID_APPWIDGET_ID when that
     * extra is absent. It keys both the result sent back to the host and the per-widget configured
     * flag.
     */
    public int widgetId;
    /**
     * Carries the widget id back to the host; built in onCreate before setupViews, which hands it
     * to setResult as its last step.
     */
    public Intent resultIntent;
    private EditText personalText;
    Boolean mainActive = true;

    /**
     * Runs before onCreate, so context is usable from the first lifecycle callback on.
     */
    public MeterWidgetConfigureActivity() {
        context = this;
    }

    /**
     * Must run after setContentView, because every findViewById here assumes
     * activity_meter_widget_configure is inflated. Each control is first restored from the "ACW"
     * preferences and then given a listener that writes changes back with apply(), so the stored
     * values always mirror what is on screen.
     */
    private void setupViews() {
        // Marks the result cancelled first, so that if anything below throws before the final
        // setResult the host treats the widget as not configured and removes it.
        setResult(RESULT_CANCELED);

        // One preferences handle captured by every listener below; getSharedPreferences returns
        // the same instance for the same name, so the handles opened inside the switch listeners
        // share this data.
        SharedPreferences prefs = context.getSharedPreferences("ACW", MODE_PRIVATE);

        personalText = findViewById(R.id.ptext1);

        perspectiveSwitch = findViewById(R.id.switch1);
        perspectiveOn = perspectiveSwitch.isChecked();
        secondSwitch = findViewById(R.id.switch2);
        secondOn = secondSwitch.isChecked();

        format24hSwitch = findViewById(R.id.switch3);
        format24hOn = format24hSwitch.isChecked();

        // Checks whether this package is exempt from battery optimization. If it is, a toast
        // confirms it; if not, the system prompt asking to exempt this package opens, which keeps
        // the widget's background work from being deferred by the system.
        powerButton = findViewById(R.id.btPower);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (pm.isIgnoringBatteryOptimizations(getPackageName()))

                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                else {
                    // Shows the same long toast twice in a row; toasts queue, so the message stays
                    // up for two long durations while the system prompt opens over it.
                    for (int i = 0; i < 2; i = i + 1) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app, so the prompt asks about this package
                    // alone. This action needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission
                    // declared by the app.
                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        // Finish configuration and refresh the widget click targets after a delay
        addButton = findViewById(R.id.btAdd);
        // The add button does not finish directly: it opens a confirmation dialog, and only that
        // dialog's callback runs the finish-and-refresh sequence.
        addButton.setOnClickListener(new View.OnClickListener() {
            // Schedules the widget refresh one second ahead, then at once returns RESULT_OK with
            // the widget id and finishes. The posted task still runs after finish() as long as the
            // process lives, because it is queued on the main looper and holds the activity
            // through the anonymous class, so the fields it reads remain reachable.
            private void finishWithUpdate(ConfirmDialog.ConfirmListener listener, boolean confirmed) {
                // A Handler built without a looper binds to the calling thread's looper; this is
                // called from a dialog callback on the UI thread, so the task runs on the main
                // thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Two updates in order. First this widget instance receives remoteViews
                        // with a view intent on imageView6. Then every MeterWidget instance
                        // receives a fresh meter_widget layout whose imageView6 opens
                        // SplashActivity. Because updateAppWidget with a ComponentName replaces
                        // the views of all instances of the provider, the second update also
                        // covers this instance and overrides the first.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE and no update flag: when an equal
                            // PendingIntent already exists (same component, action, data and
                            // categories; extras are not compared) the system returns that one
                            // with its original extras. FLAG_IMMUTABLE is required for
                            // PendingIntents on Android 12 and later.
                            PendingIntent pendingIntent = PendingIntent.getActivity(MeterWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView6, pendingIntent);
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                            ComponentName provider = new ComponentName(context, MeterWidget.class);
                            RemoteViews launchViews = new RemoteViews(context.getPackageName(), R.layout.meter_widget);
                            Intent intentlaunch = new Intent(context, SplashActivity.class);
                            // The launch intent carries widget=true and show_relaunch=false, and
                            // IntentHelper.putTargetActivity records this configure activity as
                            // its target on the same intent.
                            intentlaunch.putExtra("widget", true);
                            intentlaunch.putExtra("show_relaunch", false);
                            IntentHelper.putTargetActivity(intentlaunch, MeterWidgetConfigureActivity.class);
                            PendingIntent pendIntentlaunch = PendingIntent.getActivity(context, 0, intentlaunch, PendingIntent.FLAG_IMMUTABLE);
                            launchViews.setOnClickPendingIntent(R.id.imageView6, pendIntentlaunch);
                            // Sends a bare layout plus the click handler, so anything else the
                            // provider had drawn into its views is replaced until the provider
                            // updates them again.
                            appWidgetManager.updateAppWidget(provider, launchViews);

                        } finally {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(MeterWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView6, pendingIntent);
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                            ComponentName provider = new ComponentName(context, MeterWidget.class);
                            RemoteViews launchViews = new RemoteViews(context.getPackageName(), R.layout.meter_widget);
                            Intent intentlaunch = new Intent(context, SplashActivity.class);
                            intentlaunch.putExtra("widget", true);
                            intentlaunch.putExtra("show_relaunch", false);
                            IntentHelper.putTargetActivity(intentlaunch, MeterWidgetConfigureActivity.class);
                            PendingIntent pendIntentlaunch = PendingIntent.getActivity(context, 0, intentlaunch, PendingIntent.FLAG_IMMUTABLE);
                            launchViews.setOnClickPendingIntent(R.id.imageView6, pendIntentlaunch);
                            appWidgetManager.updateAppWidget(provider, launchViews);

                        }

                    }
                }, 1000);

                // The host needs EXTRA_APPWIDGET_ID in a RESULT_OK reply to keep the newly placed
                // widget. The delayed task is already queued, so finish() does not cancel it.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }

            @Override
            public void onClick(View v) {

                // The lambda forwards both callback arguments to finishWithUpdate; nothing is
                // finished until the dialog calls back.
                DialogHelper.showConfirmDialog(getSupportFragmentManager(), (listener, confirmed) -> finishWithUpdate(listener, confirmed));
            }
        });

        // Opens PurchaseActivity on top without finishing this screen, so Back returns here;
        // mainActive is lowered at the same time.
        mainButton = findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentmain = new Intent(MeterWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intentmain);
                mainActive=false;

            }
        });


        // Restores slot 1 from meter_btApp1Pref. When a package is stored, the button shows that
        // app's icon above its label on a transparent background. If the package has been
        // uninstalled since, getApplicationInfo throws NameNotFoundException, the stack trace is
        // printed and the button keeps its layout appearance.
        app1Button = findViewById(R.id.btApp1);
        app1Package = prefs.getString("meter_btApp1Pref", "");
        if (!app1Package.equals("")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app1Package, 0);
                Drawable appIcon = pm.getApplicationIcon(app1Package);
                String appName = (String) pm.getApplicationLabel(ai);

                // setCompoundDrawables draws using the drawable's own bounds, not its intrinsic
                // size, so without this call the icon would draw at zero size. Here it is fixed at
                // 110 by 110 pixels whatever the screen density.
                appIcon.setBounds(0, 0, 110, 110);
                MeterWidgetConfigureActivity.this.app1Button.setCompoundDrawables(null, appIcon, null, null);
                MeterWidgetConfigureActivity.this.app1Button.setText(appName);
                MeterWidgetConfigureActivity.this.app1Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // On tap, a stored package is launched. getLaunchIntentForPackage returns null when the
        // app is gone or has no launcher entry; startActivity then throws, and the empty catch
        // swallows that and any other launch failure, so the tap does nothing. With no stored
        // package, the tap opens the app picker instead.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the preference again, not the field restored at setup, so a pick made
                // through the long-press picker during this session is used.
                app1Package = prefs.getString("meter_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(i);


                    } catch (Exception e) {

                    }
                } else {
                    // Builds the picker from installed apps filtered to those with a launch intent
                    // and sorted by display name, then gathers labels in that same order. The
                    // dialog reports a row position, which is used to index installedapps, so the
                    // label list and installedapps must stay index-aligned.
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo installedApp : installedapps) {
                        if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                            // There is no launch intent, so we don't want this app
                            AppsToRemove.add(installedApp);
                        }
                    }
                    // Removal happens after the loop rather than inside it, because removing from
                    // a list while iterating it with for-each throws
                    // ConcurrentModificationException.
                    installedapps.removeAll(AppsToRemove);
                    // DisplayNameComparator compares the labels the PackageManager loads for each
                    // app, so the order matches what the picker shows.
                    Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo installedApp : installedapps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Select App");
                    // Each label is shown in the platform's simple spinner dropdown row; the
                    // adapter holds the label strings only, not package names.
                    ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    // A pick dismisses the dialog, stores the chosen package under
                    // meter_btApp1Pref, and restyles the button the same way as the restore step.
                    // The package is saved before the icon lookup, so the choice persists even if
                    // that lookup fails.
                    builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            String selectedPackageName = installedapps.get(position).packageName;
                            // ASSERT is the highest log priority, so this line appears even under
                            // strict logcat filters.
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp1Pref", selectedPackageName);
                            // apply() writes to disk asynchronously but updates the in-memory map
                            // at once, so the next tap's getString already returns the new
                            // package.
                            editor.apply();

                            try {
                                PackageManager pm = getPackageManager();
                                ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                                Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                                String selappName = (String) pm.getApplicationLabel(ai);

                                appIcon.setBounds(0, 0, 110, 110);
                                MeterWidgetConfigureActivity.this.app1Button.setCompoundDrawables(null, appIcon, null, null);
                                MeterWidgetConfigureActivity.this.app1Button.setText(selappName);
                                MeterWidgetConfigureActivity.this.app1Button.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder1.show();
                }
            }
        });

        // A long press always opens the picker, even when a package is stored; this is the only
        // way to reassign a slot. Returning true consumes the event, so the tap listener does not
        // also fire and launch the old app.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo installedApp : installedapps) {
                    if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                        // There is no launch intent, so we don't want this app
                        AppsToRemove.add(installedApp);
                    }
                }
                installedapps.removeAll(AppsToRemove);

                Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo installedApp : installedapps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);

                        String appName = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select App");
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedPackageName = installedapps.get(position).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp1Pref", selectedPackageName);
                        editor.apply();


                        try {
                            PackageManager pm = getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                            Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                            String selappName = (String) pm.getApplicationLabel(ai);

                            appIcon.setBounds(0, 0, 110, 110);
                            MeterWidgetConfigureActivity.this.app1Button.setCompoundDrawables(null, appIcon, null, null);
                            MeterWidgetConfigureActivity.this.app1Button.setText(selappName);
                            MeterWidgetConfigureActivity.this.app1Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder1.show();
                return true;
            }
        });

        // Slot 2 follows the same restore, tap and long-press flow as slot 1, keyed on
        // meter_btApp2Pref and updating app2Button.
        app2Button = findViewById(R.id.btApp2);
        app2Package = prefs.getString("meter_btApp2Pref", "");
        if (!app2Package.equals("")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app2Package, 0);
                Drawable appIcon = pm.getApplicationIcon(app2Package);
                String appName = (String) pm.getApplicationLabel(ai);

                appIcon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, appIcon, null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 2: launch the stored package, or open the picker when none is stored;
        // launch failures are swallowed.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app2Package = prefs.getString("meter_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {

                        Intent i = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(i);


                    } catch (Exception e) {

                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo installedApp : installedapps) {
                        if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                            // There is no launch intent, so we don't want this app
                            AppsToRemove.add(installedApp);
                        }
                    }
                    installedapps.removeAll(AppsToRemove);
                    Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo installedApp : installedapps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Select App");
                    ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            // The position indexes the filtered, sorted installedapps of this
                            // picker invocation, which the anonymous class captures, so each
                            // picker resolves against the list it was built from.
                            String selectedPackageName = installedapps.get(position).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp2Pref", selectedPackageName);
                            editor.apply();

                            try {
                                PackageManager pm = getPackageManager();
                                ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                                Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                                String selappName = (String) pm.getApplicationLabel(ai);


                                appIcon.setBounds(0, 0, 110, 110);
                                MeterWidgetConfigureActivity.this.app2Button.setCompoundDrawables(null, appIcon, null, null);
                                MeterWidgetConfigureActivity.this.app2Button.setText(selappName);
                                MeterWidgetConfigureActivity.this.app2Button.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder1.show();
                }
            }
        });

        // Long press for slot 2 reopens the picker and overwrites meter_btApp2Pref with the new
        // pick.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo installedApp : installedapps) {
                    if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                        // There is no launch intent, so we don't want this app
                        AppsToRemove.add(installedApp);
                    }
                }
                installedapps.removeAll(AppsToRemove);
                Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo installedApp : installedapps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);

                        String appName = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select App");
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedPackageName = installedapps.get(position).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp2Pref", selectedPackageName);
                        editor.apply();


                        try {
                            PackageManager pm = getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                            Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                            String selappName = (String) pm.getApplicationLabel(ai);

                            appIcon.setBounds(0, 0, 110, 110);
                            MeterWidgetConfigureActivity.this.app2Button.setCompoundDrawables(null, appIcon, null, null);
                            MeterWidgetConfigureActivity.this.app2Button.setText(selappName);
                            MeterWidgetConfigureActivity.this.app2Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder1.show();
                return true;
            }
        });

        // Slot 3 repeats the slot 1 flow, keyed on meter_btApp3Pref and updating app3Button.
        app3Button = findViewById(R.id.btApp3);
        app3Package = prefs.getString("meter_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app3Package, 0);
                Drawable appIcon = pm.getApplicationIcon(app3Package);
                String appName = (String) pm.getApplicationLabel(ai);

                appIcon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 3: launch or, when empty, pick; the picker is rebuilt from the installed
        // apps on every open, so newly installed apps appear.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app3Package = prefs.getString("meter_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(i);


                    } catch (Exception e) {

                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo installedApp : installedapps) {
                        if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                            // There is no launch intent, so we don't want this app
                            AppsToRemove.add(installedApp);
                        }
                    }
                    installedapps.removeAll(AppsToRemove);
                    Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo installedApp : installedapps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Select App");

                    ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            String selectedPackageName = installedapps.get(position).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp3Pref", selectedPackageName);
                            editor.apply();

                            try {
                                PackageManager pm = getPackageManager();
                                ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                                Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                                String selappName = (String) pm.getApplicationLabel(ai);

                                appIcon.setBounds(0, 0, 110, 110);
                                MeterWidgetConfigureActivity.this.app3Button.setCompoundDrawables(null, appIcon, null, null);
                                MeterWidgetConfigureActivity.this.app3Button.setText(selappName);
                                MeterWidgetConfigureActivity.this.app3Button.setBackgroundColor(Color.TRANSPARENT);


                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder1.show();
                }
            }
        });

        // Long press for slot 3 reassigns it through the picker and consumes the event.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo installedApp : installedapps) {
                    if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                        // There is no launch intent, so we don't want this app
                        AppsToRemove.add(installedApp);
                    }
                }
                installedapps.removeAll(AppsToRemove);
                Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo installedApp : installedapps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);

                        String appName = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select App");
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedPackageName = installedapps.get(position).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp3Pref", selectedPackageName);
                        editor.apply();


                        try {
                            PackageManager pm = getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                            Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                            String selappName = (String) pm.getApplicationLabel(ai);

                            appIcon.setBounds(0, 0, 110, 110);
                            MeterWidgetConfigureActivity.this.app3Button.setCompoundDrawables(null, appIcon, null, null);
                            MeterWidgetConfigureActivity.this.app3Button.setText(selappName);
                            MeterWidgetConfigureActivity.this.app3Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder1.show();
                return true;
            }
        });

        // Slot 4 repeats the slot 1 flow, keyed on meter_btApp4Pref and updating app4Button.
        app4Button = findViewById(R.id.btApp4);
        app4Package = prefs.getString("meter_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app4Package, 0);
                Drawable appIcon = pm.getApplicationIcon(app4Package);
                String appName = (String) pm.getApplicationLabel(ai);

                appIcon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 4: launch the stored app, or open the picker if the slot is empty.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4Package = prefs.getString("meter_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {

                        Intent i = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(i);


                    } catch (Exception e) {

                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo installedApp : installedapps) {
                        if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                            // There is no launch intent, so we don't want this app
                            AppsToRemove.add(installedApp);
                        }
                    }
                    installedapps.removeAll(AppsToRemove);
                    Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo installedApp : installedapps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Select App");
                    ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            String selectedPackageName = installedapps.get(position).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp4Pref", selectedPackageName);
                            editor.apply();


                            try {
                                PackageManager pm = getPackageManager();
                                ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                                Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                                String selappName = (String) pm.getApplicationLabel(ai);

                                appIcon.setBounds(0, 0, 110, 110);
                                MeterWidgetConfigureActivity.this.app4Button.setCompoundDrawables(null, appIcon, null, null);
                                MeterWidgetConfigureActivity.this.app4Button.setText(selappName);
                                MeterWidgetConfigureActivity.this.app4Button.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder1.show();
                }
            }
        });

        // Long press for slot 4 reassigns it through the picker and consumes the event.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo installedApp : installedapps) {
                    if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                        // There is no launch intent, so we don't want this app
                        AppsToRemove.add(installedApp);
                    }
                }
                installedapps.removeAll(AppsToRemove);

                Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo installedApp : installedapps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);

                        String appName = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select App");
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedPackageName = installedapps.get(position).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp4Pref", selectedPackageName);
                        editor.apply();


                        try {
                            PackageManager pm = getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                            Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                            String selappName = (String) pm.getApplicationLabel(ai);

                            appIcon.setBounds(0, 0, 110, 110);
                            MeterWidgetConfigureActivity.this.app4Button.setCompoundDrawables(null, appIcon, null, null);
                            MeterWidgetConfigureActivity.this.app4Button.setText(selappName);
                            MeterWidgetConfigureActivity.this.app4Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder1.show();
                return true;
            }
        });

        // Slot 5 repeats the slot 1 flow, keyed on meter_btApp5Pref and updating app5Button.
        app5Button = findViewById(R.id.btApp5);
        app5Package = prefs.getString("meter_btApp5Pref", "");
        if (!app5Package.equals("")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app5Package, 0);
                Drawable appIcon = pm.getApplicationIcon(app5Package);
                String appName = (String) pm.getApplicationLabel(ai);


                appIcon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, appIcon, null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 5: launch the stored app, or open the picker if the slot is empty.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = prefs.getString("meter_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(i);


                    } catch (Exception e) {

                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo installedApp : installedapps) {
                        if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                            // There is no launch intent, so we don't want this app
                            AppsToRemove.add(installedApp);
                        }
                    }
                    installedapps.removeAll(AppsToRemove);
                    Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo installedApp : installedapps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Select App");
                    ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            String selectedPackageName = installedapps.get(position).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp5Pref", selectedPackageName);
                            editor.apply();


                            try {
                                PackageManager pm = getPackageManager();
                                ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                                Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                                String selappName = (String) pm.getApplicationLabel(ai);

                                appIcon.setBounds(0, 0, 110, 110);
                                MeterWidgetConfigureActivity.this.app5Button.setCompoundDrawables(null, appIcon, null, null);
                                MeterWidgetConfigureActivity.this.app5Button.setText(selappName);
                                MeterWidgetConfigureActivity.this.app5Button.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder1.show();
                }
            }
        });

        // Long press for slot 5 reassigns it through the picker and consumes the event.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo installedApp : installedapps) {
                    if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                        // There is no launch intent, so we don't want this app
                        AppsToRemove.add(installedApp);
                    }
                }
                installedapps.removeAll(AppsToRemove);
                Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo installedApp : installedapps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);

                        String appName = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select App");
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedPackageName = installedapps.get(position).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp5Pref", selectedPackageName);
                        editor.apply();


                        try {
                            PackageManager pm = getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                            Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                            String selappName = (String) pm.getApplicationLabel(ai);

                            appIcon.setBounds(0, 0, 110, 110);
                            MeterWidgetConfigureActivity.this.app5Button.setCompoundDrawables(null, appIcon, null, null);
                            MeterWidgetConfigureActivity.this.app5Button.setText(selappName);
                            MeterWidgetConfigureActivity.this.app5Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder1.show();
                return true;
            }
        });

        // Slot 6 repeats the slot 1 flow, keyed on meter_btApp6Pref and updating app6Button.
        app6Button = findViewById(R.id.btApp6);
        app6Package = prefs.getString("meter_btApp6Pref", "");
        if (!app6Package.equals("")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(app6Package, 0);
                Drawable appIcon = pm.getApplicationIcon(app6Package);
                String appName = (String) pm.getApplicationLabel(ai);


                appIcon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, appIcon, null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 6: launch the stored app, or open the picker if the slot is empty.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app6Package = prefs.getString("meter_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(i);


                    } catch (Exception e) {

                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo installedApp : installedapps) {
                        if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                            // There is no launch intent, so we don't want this app
                            AppsToRemove.add(installedApp);
                        }
                    }
                    installedapps.removeAll(AppsToRemove);
                    Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo installedApp : installedapps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            String appName = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Select App");
                    ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            String selectedPackageName = installedapps.get(position).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp6Pref", selectedPackageName);
                            editor.apply();


                            try {
                                PackageManager pm = getPackageManager();
                                ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                                Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                                String selappName = (String) pm.getApplicationLabel(ai);

                                appIcon.setBounds(0, 0, 110, 110);
                                MeterWidgetConfigureActivity.this.app6Button.setCompoundDrawables(null, appIcon, null, null);
                                MeterWidgetConfigureActivity.this.app6Button.setText(selappName);
                                MeterWidgetConfigureActivity.this.app6Button.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder1.show();
                }
            }
        });

        // Long press for slot 6 reassigns it through the picker and consumes the event.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> AppsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo installedApp : installedapps) {
                    if (context.getPackageManager().getLaunchIntentForPackage(installedApp.packageName) == null) {
                        // There is no launch intent, so we don't want this app
                        AppsToRemove.add(installedApp);
                    }
                }
                installedapps.removeAll(AppsToRemove);

                Collections.sort(installedapps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo installedApp : installedapps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(installedApp.packageName, 0);

                        String appName = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select App");
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder1.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedPackageName = installedapps.get(position).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp6Pref", selectedPackageName);
                        editor.apply();


                        try {
                            PackageManager pm = getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(selectedPackageName, 0);
                            Drawable appIcon = pm.getApplicationIcon(selectedPackageName);
                            String selappName = (String) pm.getApplicationLabel(ai);

                            appIcon.setBounds(0, 0, 110, 110);
                            MeterWidgetConfigureActivity.this.app6Button.setCompoundDrawables(null, appIcon, null, null);
                            MeterWidgetConfigureActivity.this.app6Button.setText(selappName);
                            MeterWidgetConfigureActivity.this.app6Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder1.show();
                return true;
            }
        });

        // The saved text is restored before the watcher is attached, so this setText does not
        // write the same value back. After that, every edit stores the whole current text under
        // meter_perstext1; clearing the field stores an empty string, which reads the same as
        // never set.
        String personaltext1 = prefs.getString("meter_perstext1", "");
        personalText.setText(personaltext1);
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke; apply() keeps these writes off the UI thread, so
                // frequent edits do not block typing.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("meter_perstext1", s.toString());
                editor.apply();
            }
        });

        // The switch is restored before its listener is attached, so this setChecked causes no
        // write. Missing keys default to false, so a fresh install shows the switch off.
        if (prefs.getBoolean("meter_perspective", false) == true) {
            perspectiveSwitch.setChecked(true);
        } else {
            perspectiveSwitch.setChecked(false);
        }
        // Each change writes meter_perspective with the new state. The else-if is the exact
        // complement of the if, so every change takes one of the two branches.
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if (isChecked) {

                    SharedPreferences pref = getSharedPreferences("ACW", MODE_PRIVATE);// 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("meter_perspective", true);
                    editor.apply();


                } else if (!isChecked) {

                    SharedPreferences pref = getSharedPreferences("ACW", MODE_PRIVATE);// 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("meter_perspective", false);
                    editor.apply();

                }
            }
        });
        // Same pattern for the seconds switch under meter_secswitch: restore first, then attach
        // the listener, with off as the default.
        if (prefs.getBoolean("meter_secswitch", false) == true) {
            secondSwitch.setChecked(true);
        } else {
            secondSwitch.setChecked(false);
        }
        // Writes meter_secswitch on each toggle; the ACW handle opened here is the same instance
        // as prefs.
        secondSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if (isChecked) {

                    SharedPreferences pref = getSharedPreferences("ACW", MODE_PRIVATE);// 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("meter_secswitch", true);
                    editor.apply();


                } else if (!isChecked) {

                    SharedPreferences pref = getSharedPreferences("ACW", MODE_PRIVATE);// 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("meter_secswitch", false);
                    editor.apply();

                }
            }
        });

        // Same pattern for the 24-hour switch under meter_24h, defaulting to off.
        if (prefs.getBoolean("meter_24h", false) == true) {
            format24hSwitch.setChecked(true);
        } else {
            format24hSwitch.setChecked(false);
        }
        // Writes meter_24h on each toggle so the stored format always matches the switch.
        format24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    SharedPreferences pref = getSharedPreferences("ACW", MODE_PRIVATE);// 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("meter_24h", true);
                    editor.apply();


                } else if (!isChecked) {
                    SharedPreferences pref = getSharedPreferences("ACW", MODE_PRIVATE);// 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("meter_24h", false);
                    editor.apply();

                }
            }
        });

        // Make sure we pass back the original appWidgetId
        setResult(RESULT_OK, resultIntent);
        // The configured flag is written only for a real id; for example, id 42 gives the key
        // appwidget42_configured. Because the result has just been set to RESULT_OK, the host sees
        // success from this point on, even if the user leaves without pressing add.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String exampleConfigurePreferenceName = String.format("appwidget%d_configured",
                    widgetId);
            getSharedPreferences("ACW", MODE_PRIVATE).edit()
                    .putBoolean(exampleConfigurePreferenceName, true).apply();
        }


    }

    /**
     * Only defers to the superclass; it adds no behaviour.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();


    }

    /**
     * Order matters: the layout must be set before setupViews looks up views, and widgetId and
     * resultIntent must exist before setupViews, which returns them and keys the configured flag
     * on widgetId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled result is the default in the widget configure contract: if the activity ends
        // before reporting OK, the host discards the new widget. The cancellation is set again
        // once the widget id is known, so even a cancel reply carries the id.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_meter_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.meter_widget);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // When the activity is started without EXTRA_APPWIDGET_ID, widgetId stays
        // INVALID_APPWIDGET_ID and setupViews skips the configured flag.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // From Android O on, a service started while the app may be in the background must be
        // started with startForegroundService, and that service has to call startForeground within
        // a few seconds or the system stops the app. Older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        ForegroundPolicy.ensureStarted(context);

        // Runs last, after the result intent and services are in place, so its final setResult
        // sees a populated resultIntent.
        setupViews();

    }

    /**
     * Only logs around super.onDestroy; nothing is cancelled here, so the delayed widget refresh
     * queued by the add button still runs after destruction.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget",
                "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");

    }

    /**
     * Lowers mainActive each time the screen leaves the foreground, including when
     * PurchaseActivity opens on top of it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        mainActive=false;

    }


    /**
     * Logs whether mainActivity currently refers to a PurchaseActivity. instanceof yields false
     * for null, so a null field logs the NOT ACTIVE text.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");



        Log.println(Log.ASSERT, "clockwidget", ((mainActivity instanceof PurchaseActivity) ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE"));

    }

}
