/*
 * Configuration screen for the text clock home-screen widget. It loads saved settings from the
 * "ACW" preferences file into its controls and writes changes back under "textclock_" keys.
 * onCreate sets a cancelled result carrying the widget id, starts the foreground service, then
 * calls setupViews. setupViews finds every view, fills it from preferences and mostly attaches
 * listeners only afterwards, so loading does not write anything back. Six app buttons store a
 * chosen package, launch it on tap and reopen a picker on long tap; colour buttons hand off to
 * ColorPickerActivity, whose results onRestart reloads. The add button confirms, returns RESULT_OK
 * and finishes, leaving a widget update queued to run one second later.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;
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
 * Activity that configures one text clock widget instance, identified by appWidgetId. The
 * preference keys it reads and writes carry no widget id, so a second configuration session edits
 * the same stored values as the first. View references are held in fields because the anonymous
 * listeners created in setupViews reach them after that method returns.
 */
public class TextClockWidgetConfigureActivity extends AppCompatActivity implements ColorPicker.ColorChangeListener {
    /**
     * Built in onCreate with EXTRA_APPWIDGET_ID. It is passed to setResult twice: first with
     * RESULT_CANCELED, then with RESULT_OK at the end of setupViews.
     */
    public Intent resultIntent;
    /**
     * Read from the launching intent and falls back to AppWidgetManager.INVALID_APPWIDGET_ID (0)
     * when that extra is absent. With that value, setupViews skips writing the per-widget
     * configured flag.
     */
    public int appWidgetId;
    SeekBar fontSizeSeekBar;
    private EditText colorEdit1, colorEdit2, colorEdit3, colorEdit4, colorEdit5, textEdit;
    private Button colorButton1, colorButton2, colorButton3, colorButton4, colorButton5, addButton, mainButton, powerButton;
    /**
     * Package name loaded for each of the six app buttons. Each tap handler re-reads its
     * preference key into the field before using it, so a package saved from the picker dialog is
     * seen on the next tap.
     */
    private String app1Package, app2Package, app3Package, app4Package, app5Package, app6Package;
    private Button appButton1, appButton2, appButton3, appButton4, appButton5, appButton6;
    /**
     * Spinner labels. The entry at position p stands for stored font number p + 1, so these ten
     * entries cover stored values 1 to 10.
     */
    private static final String[] fontNames = {
            "Font 1",
            "Font 2",
            "Font 3",
            "Font 4",
            "Font 5",
            "Font 6",
            "Font 7",
            "Font 8",
            "Font 9",
            "Font 10"

    };
    private final int requestCode = 123;
    /**
     * Alias for this activity, assigned in the instance initializer below, so anonymous listeners
     * can pass it wherever a Context is needed.
     */
    Context context;
    Activity mainActivity;
    int counter = 0;
    /**
     * Captured from the switches right after lookup, before setupViews applies the saved
     * preferences. They therefore hold the checked state the layout inflated with, not the
     * restored state.
     */
    private Boolean perspectiveEnabled, secondsEnabled, smallSecondsEnabled, twentyFourHourEnabled;
    private Switch perspectiveSwitch, secondsSwitch, smallSecondsSwitch, twentyFourHourSwitch, smallDateSwitch;
    private Boolean smallDateEnabled;
    private Spinner fontSpinner;
    /**
     * Both are created in onCreate before setupViews runs. The add button's delayed task uses them
     * after the activity has already called finish().
     */
    private AppWidgetManager widgetManager;
    private RemoteViews remoteViews;

    {
        // Runs during construction, before onCreate. Every shown use of context comes after
        // super.onCreate, once the activity is attached.
        context = this;
    }


    private String configureTag = "textclockconfigure";

    /**
     * Cleared in onPause and when the main button opens PurchaseActivity.
     */
    Boolean active = true;


    /**
     * Wires the whole screen. It must run after setContentView, because every findViewById needs
     * the inflated layout. It must also run after onCreate has set widgetManager, remoteViews and
     * appWidgetId, because the add button's task and the final configured-flag step read them. For
     * each setting it reads the stored value, shows it, and then attaches the listener that writes
     * changes back under the same key.
     */
    private void setupViews() {
        // Replaces the cancelled result from onCreate with one that carries no data. That result
        // stays in force only until the RESULT_OK call at the end of this method.
        setResult(RESULT_CANCELED);
        textEdit = findViewById(R.id.ptext1);


        colorEdit1 = findViewById(R.id.ColorText01);
        colorEdit2 = findViewById(R.id.ColorText02);
        colorEdit3 = findViewById(R.id.ColorText03);
        colorEdit4 = findViewById(R.id.ColorText04);
        colorEdit5 = findViewById(R.id.ColorText05);


        perspectiveSwitch = findViewById(R.id.switch1);
        perspectiveEnabled = perspectiveSwitch.isChecked();
        secondsSwitch = findViewById(R.id.switch2);
        secondsEnabled = secondsSwitch.isChecked();
        twentyFourHourSwitch = findViewById(R.id.switch5);
        twentyFourHourEnabled = twentyFourHourSwitch.isChecked();
        smallDateSwitch = findViewById(R.id.switch4);
        smallDateEnabled = smallDateSwitch.isChecked();
        fontSpinner = findViewById(R.id.spinner1);
        // Adapter positions follow the order of fontNames. The spinner listener turns a position
        // into a stored font number by adding one.
        ArrayAdapter<String> fAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontNames);
        fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(fAdapter);
        smallSecondsSwitch = findViewById(R.id.switch3);
        smallSecondsEnabled = smallSecondsSwitch.isChecked();


        // The app-button listeners below use this instance; the
        // other listeners look the same file up again by name.
        SharedPreferences sharedPreferencesA = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        powerButton = findViewById(R.id.btPower);
        // Checks whether this package is already exempt from battery optimisation. If it is, a
        // toast confirms that; otherwise the user is sent to the system request screen for this
        // package.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);


                // PowerManager answers for the package name given, here this app's own
                // getPackageName().
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {

                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();

                } else {

                    // Queues the same long toast twice in a row before the system screen opens.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS names its target as a "package:"
                    // URI, built here as "package:" followed by this app's package name.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                }
            }
        });

        addButton = findViewById(R.id.btAdd);
        // Ends configuration. Once the confirm dialog calls back, a widget update is queued for
        // one second later. The activity then returns RESULT_OK and closes at once, without
        // waiting for that update.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Everything below runs inside the callback handed to
                // DialogHelper.showConfirmDialog, not directly on the button tap.
                DialogHelper.showConfirmDialog(TextClockWidgetConfigureActivity.this.getSupportFragmentManager(), (dialog, which) -> {

                    // new Handler() binds to the calling thread's Looper, the main thread in a
                    // dialog callback. The task therefore runs on the UI thread 1000 ms later,
                    // after finish() below has already been called, and reaches widgetManager and
                    // remoteViews through the activity fields.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {


                            // Two updates happen in order. First, this widget id gets the field
                            // remoteViews with imageView22 pointing at a view intent. Then every
                            // TextClockWidget instance gets a fresh textclock_widget layout whose
                            // imageView22 opens SplashActivity. Because the provider-wide update
                            // comes last, it replaces what the first update set for this id.
                            try {

                                Intent getAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                                PendingIntent appsPendingIntent = PendingIntent.getActivity(TextClockWidgetConfigureActivity.this, 0, getAppsIntent,
                                        PendingIntent.FLAG_IMMUTABLE);
                                // Here remoteViews still means the field created in onCreate. The
                                // local variable of the same name is declared a few statements
                                // later and is not in scope yet.
                                remoteViews.setOnClickPendingIntent(R.id.imageView22, appsPendingIntent);
                                widgetManager.updateAppWidget(TextClockWidgetConfigureActivity.this.appWidgetId, remoteViews);

                                
                                // Targets every instance of the TextClockWidget provider, not only
                                // appWidgetId.
                                ComponentName thisWidget = new ComponentName(context, TextClockWidget.class);
                                // A new local RemoteViews for the same layout. From here to the
                                // end of the block it shadows the field, so the field keeps the
                                // view-intent click set above.
                                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                        com.nornevan.androidclockwidgets.R.layout.textclock_widget);

                                
                                // The splash intent carries widget=true and show_relaunch=false,
                                // and IntentHelper records this configure activity's class as its
                                // target.
                                Intent splashIntent = new Intent(context, SplashActivity.class);
                                splashIntent.putExtra("widget", true);
                                splashIntent.putExtra("show_relaunch", false);
                                IntentHelper.putTargetActivity(splashIntent, TextClockWidgetConfigureActivity.class);
                                // Request code 0 with FLAG_IMMUTABLE. Apps targeting Android 12 or
                                // later must state a mutability flag on every PendingIntent they
                                // create.
                                PendingIntent splashPendingIntent = PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_IMMUTABLE);
                                remoteViews.setOnClickPendingIntent(R.id.imageView22, splashPendingIntent);

                                // updateAppWidget with a ComponentName replaces the views of every
                                // widget instance of that provider in one call.
                                widgetManager.updateAppWidget(thisWidget, remoteViews);

                            }
                            finally  {
                                Intent getAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                                PendingIntent appsPendingIntent = PendingIntent.getActivity(TextClockWidgetConfigureActivity.this, 0, getAppsIntent,
										PendingIntent.FLAG_IMMUTABLE);
                                remoteViews.setOnClickPendingIntent(R.id.imageView22, appsPendingIntent);
                                // As in the try block, this per-id update uses the field
                                // remoteViews, because the local of that name is declared below
                                // it.
                                widgetManager.updateAppWidget(TextClockWidgetConfigureActivity.this.appWidgetId, remoteViews);


                                // Same provider-wide target as in the try block, so the
                                // SplashActivity click again ends up on every instance.
                                ComponentName thisWidget = new ComponentName(context, TextClockWidget.class);
                                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                        com.nornevan.androidclockwidgets.R.layout.textclock_widget);

                                
                                Intent splashIntent = new Intent(context, SplashActivity.class);
                                splashIntent.putExtra("widget", true);
                                splashIntent.putExtra("show_relaunch", false);
                                IntentHelper.putTargetActivity(splashIntent, TextClockWidgetConfigureActivity.class);
                                PendingIntent splashPendingIntent = PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_IMMUTABLE);
                                remoteViews.setOnClickPendingIntent(R.id.imageView22, splashPendingIntent);

                                widgetManager.updateAppWidget(thisWidget, remoteViews);


                            }

                        }
                    }, 1000);
                    // Runs straight after scheduling, so the result is returned before the delayed
                    // update fires. The extra key "appWidgetId" is the string value of
                    // AppWidgetManager.EXTRA_APPWIDGET_ID, so the host reads back the id it passed
                    // in.
                    Intent resultValue = new Intent();
                    resultValue.putExtra("appWidgetId", appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    // Closing here makes the activity go through onPause, onStop and onDestroy.
                    // The posted task stays queued on the main looper and still runs.
                    finish();
                });
            }
        });

        mainButton = findViewById(R.id.btMain);
        // Opens PurchaseActivity on top of this screen without finishing it. When the user comes
        // back, onRestart runs.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TextClockWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                // Marks the screen inactive. onPause does the same as soon as the new activity
                // covers this one.
                active = false;

            }
        });
        // All six app slots follow one pattern. A package name is stored under
        // textclock_btApp1Pref through textclock_btApp6Pref, and a filled slot shows that app's
        // icon and label. A tap launches the stored app, or opens the picker when nothing is
        // stored. A long tap always opens the picker, so an assigned slot can be changed.
        appButton1 = findViewById(R.id.btApp1);
        // getString returns the default "" when this key has never been written. The check below
        // treats that as "no app chosen" and leaves the button as the layout defines it.
        app1Package = sharedPreferencesA.getString("textclock_btApp1Pref", "");

        if (!app1Package.equals("")) {
            try {
                // If the stored package has since been uninstalled, NameNotFoundException skips
                // the styling. The button keeps its layout appearance while the preference stays
                // stored.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app1Package);
                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                // setCompoundDrawables uses whatever bounds the drawable already has, so the icon
                // is given a 110 by 110 pixel box before being placed above the label.
                icon.setBounds(0, 0, 110, 110);
                appButton1.setCompoundDrawables(null, icon, null, null);
                appButton1.setText(appLabel);
                // Alpha 0 makes the background fully transparent, so only the icon and label
                // remain visible.
                appButton1.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Reads the preference again on each tap instead of relying on the field, because the
        // picker dialog saves its choice to preferences.
        appButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app1Package = sharedPreferencesA.getString("textclock_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        // Any exception thrown while resolving or starting the stored app is
                        // caught and discarded, so a failed launch does nothing visible.
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                    }
                } else {

                    // Builds the picker list. All installed applications are fetched, those
                    // without a launcher activity are dropped, and the rest are sorted by display
                    // name.
                    List<String> applist = new ArrayList<String>();
                    PackageManager manager = getPackageManager();
                    List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> tempList = new ArrayList<>();

                    // Non-launchable entries are collected in tempList and removed afterwards.
                    // Removing them inside this for-each loop would throw
                    // ConcurrentModificationException.
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // package has a launcher activity, keep it
                        } else {
                            // no launcher activity found in package
                            tempList.add(applicationInfo);
                        }
                    }

                    installedApplications.removeAll(tempList);
                    //Now sort the list.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                    //Now populate it into the list.
                    for (ApplicationInfo info : installedApplications) {
                        // Labels are appended in the sorted order, so dialog row i is read back
                        // below as installedApplications.get(i).
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }


                    // The dialog shows labels only. The chosen row's position is turned back into
                    // a package name in the click handler.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> sAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // installedApplications is the filtered, sorted list captured from the
                            // enclosing handler. Row i here therefore means the i-th launchable
                            // app by display name.
                            String name = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + name);
                            SharedPreferences.Editor editor = sharedPreferencesA.edit();
                            editor.putString("textclock_btApp1Pref", name);
                            // apply() updates the in-memory preferences immediately and writes to
                            // disk in the background, so the next tap on this button already sees
                            // the new package.
                            editor.apply();
                            try {
                                // Restyles the button from the newly chosen package straight away,
                                // the same way it is styled at startup.
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(name);
                                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0, 0, 110, 110);
                                appButton1.setCompoundDrawables(null, icon, null, null);
                                appButton1.setText(appLabel);
                                appButton1.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });

        // Long tap skips the launch path and always opens the picker, so an occupied slot can be
        // reassigned. It rebuilds the list from the apps installed at that moment.
        appButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager manager = getPackageManager();
                List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> tempList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        // package has a launcher activity, keep it
                    } else {
                        // no launcher activity found in package
                        tempList.add(applicationInfo);
                    }
                }

                installedApplications.removeAll(tempList);
                //Now sort the list.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                //Now populate it into the list.
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> sAdapter =
                        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Same lookup as the tap picker. The chosen package overwrites
                        // textclock_btApp1Pref whatever was stored before.
                        String name = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + name);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putString("textclock_btApp1Pref", name);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(name);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0, 0, 110, 110);
                            appButton1.setCompoundDrawables(null, icon, null, null);
                            appButton1.setText(appLabel);
                            appButton1.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();

                // Returning true marks the long press as consumed, so the ordinary click listener
                // is not also triggered when the finger lifts.
                return true;
            }
        });

        // Second slot, keyed textclock_btApp2Pref. Loading, tapping and long-tapping match the
        // first slot, with appButton2 and app2Package in place of the first slot's names.
        appButton2 = findViewById(R.id.btApp2);
        app2Package = sharedPreferencesA.getString("textclock_btApp2Pref", "");

        if (!app2Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app2Package);
                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0, 0, 110, 110);
                appButton2.setCompoundDrawables(null, icon, null, null);
                appButton2.setText(appLabel);
                appButton2.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A tap launches the package stored under textclock_btApp2Pref. If that key is empty, it
        // builds the launcher-app list and opens the picker instead.
        appButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app2Package = sharedPreferencesA.getString("textclock_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                    }
                } else {

                    List<String> applist = new ArrayList<String>();
                    PackageManager manager = getPackageManager();
                    List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> tempList = new ArrayList<>();

                    for (ApplicationInfo applicationInfo : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // package has a launcher activity, keep it
                        } else {
                            // no launcher activity found in package
                            tempList.add(applicationInfo);
                        }
                    }

                    // Drops packages with no launch intent, so every row offered in the picker can
                    // later be started with getLaunchIntentForPackage.
                    installedApplications.removeAll(tempList);
                    //Now sort the list.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                    //Now populate it into the list.
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> sAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Row i indexes the filtered, sorted list built by this tap, the same
                            // order in which the labels were added.
                            String name = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + name);
                            SharedPreferences.Editor editor = sharedPreferencesA.edit();
                            editor.putString("textclock_btApp2Pref", name);
                            editor.apply();


                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(name);
                                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0, 0, 110, 110);
                                appButton2.setCompoundDrawables(null, icon, null, null);
                                appButton2.setText(appLabel);
                                appButton2.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });

        // Long tap on the second slot always reopens the picker. Its selection replaces
        // textclock_btApp2Pref and restyles appButton2.
        appButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager manager = getPackageManager();
                List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> tempList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        // package has a launcher activity, keep it
                    } else {
                        // no launcher activity found in package
                        tempList.add(applicationInfo);
                    }
                }

                installedApplications.removeAll(tempList);
                //Now sort the list.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                //Now populate it into the list.
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> sAdapter =
                        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String name = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + name);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putString("textclock_btApp2Pref", name);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(name);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0, 0, 110, 110);
                            appButton2.setCompoundDrawables(null, icon, null, null);
                            appButton2.setText(appLabel);
                            appButton2.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press, as in the first slot.
                return true;
            }
        });

        // Third slot, keyed textclock_btApp3Pref. If the stored package resolves, appButton3 takes
        // that app's icon and label.
        appButton3 = findViewById(R.id.btApp3);
        app3Package = sharedPreferencesA.getString("textclock_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app3Package);
                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0, 0, 110, 110);
                appButton3.setCompoundDrawables(null, icon, null, null);
                appButton3.setText(appLabel);
                appButton3.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        // Tap on the third slot. It reads textclock_btApp3Pref afresh, then either launches that
        // app or lists launchable apps when the key is empty.
        appButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app3Package = sharedPreferencesA.getString("textclock_btApp3Pref", "");

                if (!app3Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                    }
                } else {

                    List<String> applist = new ArrayList<String>();
                    PackageManager manager = getPackageManager();
                    List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> tempList = new ArrayList<>();

                    for (ApplicationInfo applicationInfo : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // package has a launcher activity, keep it
                        } else {
                            // no launcher activity found in package
                            tempList.add(applicationInfo);
                        }
                    }

                    installedApplications.removeAll(tempList);
                    //Now sort the list.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                    //Now populate it into the list.
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> sAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String name = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + name);
                            SharedPreferences.Editor editor = sharedPreferencesA.edit();
                            // Storing the package is what makes later taps launch it instead of
                            // reopening this picker.
                            editor.putString("textclock_btApp3Pref", name);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(name);
                                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0, 0, 110, 110);
                                appButton3.setCompoundDrawables(null, icon, null, null);
                                appButton3.setText(appLabel);
                                appButton3.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long tap on the third slot rebuilds and shows the picker whether or not a package is
        // already stored.
        appButton3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager manager = getPackageManager();
                List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> tempList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        // package has a launcher activity, keep it
                    } else {
                        // no launcher activity found in package
                        tempList.add(applicationInfo);
                    }
                }

                installedApplications.removeAll(tempList);
                //Now sort the list.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                //Now populate it into the list.
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> sAdapter =
                        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String name = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + name);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putString("textclock_btApp3Pref", name);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(name);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0, 0, 110, 110);
                            appButton3.setCompoundDrawables(null, icon, null, null);
                            appButton3.setText(appLabel);
                            appButton3.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });

        // Fourth slot, keyed textclock_btApp4Pref, styled from the stored package when it can be
        // found.
        appButton4 = findViewById(R.id.btApp4);
        app4Package = sharedPreferencesA.getString("textclock_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app4Package);
                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0, 0, 110, 110);
                appButton4.setCompoundDrawables(null, icon, null, null);
                appButton4.setText(appLabel);
                appButton4.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        

        // Tap on the fourth slot: launch if textclock_btApp4Pref holds a package, otherwise pick
        // one.
        appButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4Package = sharedPreferencesA.getString("textclock_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                    }
                } else {

                    List<String> applist = new ArrayList<String>();
                    PackageManager manager = getPackageManager();
                    List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> tempList = new ArrayList<>();

                    for (ApplicationInfo applicationInfo : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // package has a launcher activity, keep it
                        } else {
                            // no launcher activity found in package
                            tempList.add(applicationInfo);
                        }
                    }

                    installedApplications.removeAll(tempList);
                    //Now sort the list.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                    //Now populate it into the list.
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> sAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String name = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + name);
                            SharedPreferences.Editor editor = sharedPreferencesA.edit();
                            editor.putString("textclock_btApp4Pref", name);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(name);
                                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0, 0, 110, 110);
                                appButton4.setCompoundDrawables(null, icon, null, null);
                                appButton4.setText(appLabel);
                                appButton4.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });

        // Long tap on the fourth slot always opens the picker and overwrites textclock_btApp4Pref
        // with the chosen package.
        appButton4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager manager = getPackageManager();
                List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> tempList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        // package has a launcher activity, keep it
                    } else {
                        // no launcher activity found in package
                        tempList.add(applicationInfo);
                    }
                }

                installedApplications.removeAll(tempList);
                //Now sort the list.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                //Now populate it into the list.
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> sAdapter =
                        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String name = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + name);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putString("textclock_btApp4Pref", name);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(name);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0, 0, 110, 110);
                            appButton4.setCompoundDrawables(null, icon, null, null);
                            appButton4.setText(appLabel);
                            appButton4.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });

        // Fifth slot, keyed textclock_btApp5Pref. An unknown stored package leaves appButton5
        // unstyled.
        appButton5 = findViewById(R.id.btApp5);
        app5Package = sharedPreferencesA.getString("textclock_btApp5Pref", "");
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app5Package);
                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0, 0, 110, 110);
                appButton5.setCompoundDrawables(null, icon, null, null);
                appButton5.setText(appLabel);
                appButton5.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        // Tap on the fifth slot: launch the app in textclock_btApp5Pref, or build the picker when
        // that key is empty.
        appButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = sharedPreferencesA.getString("textclock_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                    }
                } else {

                    List<String> applist = new ArrayList<String>();
                    PackageManager manager = getPackageManager();
                    List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> tempList = new ArrayList<>();

                    for (ApplicationInfo applicationInfo : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // package has a launcher activity, keep it
                        } else {
                            // no launcher activity found in package
                            tempList.add(applicationInfo);
                        }
                    }

                    installedApplications.removeAll(tempList);
                    //Now sort the list.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                    //Now populate it into the list.
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> sAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String name = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + name);
                            SharedPreferences.Editor editor = sharedPreferencesA.edit();
                            editor.putString("textclock_btApp5Pref", name);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(name);
                                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0, 0, 110, 110);
                                appButton5.setCompoundDrawables(null, icon, null, null);
                                appButton5.setText(appLabel);
                                appButton5.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });

        // Long tap on the fifth slot always reopens the picker, so a stored choice can be
        // replaced.
        appButton5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager manager = getPackageManager();
                List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> tempList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        // package has a launcher activity, keep it
                    } else {
                        // no launcher activity found in package
                        tempList.add(applicationInfo);
                    }
                }

                installedApplications.removeAll(tempList);
                //Now sort the list.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                //Now populate it into the list.
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> sAdapter =
                        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String name = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + name);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putString("textclock_btApp5Pref", name);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(name);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0, 0, 110, 110);
                            appButton5.setCompoundDrawables(null, icon, null, null);
                            appButton5.setText(appLabel);
                            appButton5.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });

        // Sixth and last slot, keyed textclock_btApp6Pref, following the same load-and-style
        // steps.
        appButton6 = findViewById(R.id.btApp6);
        app6Package = sharedPreferencesA.getString("textclock_btApp6Pref", "");
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app6Package);
                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                icon.setBounds(0, 0, 110, 110);
                appButton6.setCompoundDrawables(null, icon, null, null);
                appButton6.setText(appLabel);
                appButton6.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        // Tap on the sixth slot: launch the app in textclock_btApp6Pref, or show the picker when
        // that key is empty.
        appButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app6Package = sharedPreferencesA.getString("textclock_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                    }
                } else {

                    List<String> applist = new ArrayList<String>();
                    PackageManager manager = getPackageManager();
                    List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> tempList = new ArrayList<>();

                    for (ApplicationInfo applicationInfo : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // package has a launcher activity, keep it
                        } else {
                            // no launcher activity found in package
                            tempList.add(applicationInfo);
                        }
                    }

                    installedApplications.removeAll(tempList);
                    //Now sort the list.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                    //Now populate it into the list.
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            applist.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> sAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String name = installedApplications.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + name);
                            SharedPreferences.Editor editor = sharedPreferencesA.edit();
                            editor.putString("textclock_btApp6Pref", name);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(name);
                                String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                                icon.setBounds(0, 0, 110, 110);
                                appButton6.setCompoundDrawables(null, icon, null, null);
                                appButton6.setText(appLabel);
                                appButton6.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });

        // Long tap on the sixth slot always shows the picker and saves the choice to
        // textclock_btApp6Pref.
        appButton6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager manager = getPackageManager();
                List<ApplicationInfo> installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> tempList = new ArrayList<>();

                for (ApplicationInfo applicationInfo : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        // package has a launcher activity, keep it
                    } else {
                        // no launcher activity found in package
                        tempList.add(applicationInfo);
                    }
                }

                installedApplications.removeAll(tempList);
                //Now sort the list.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(manager));

                //Now populate it into the list.
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                        applist.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> sAdapter =
                        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(sAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String name = installedApplications.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + name);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putString("textclock_btApp6Pref", name);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(name, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(name);
                            String appLabel = (String) getPackageManager().getApplicationLabel(ai);
                            icon.setBounds(0, 0, 110, 110);
                            appButton6.setCompoundDrawables(null, icon, null, null);
                            appButton6.setText(appLabel);
                            appButton6.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });

        // Each colour button opens ColorPickerActivity and passes, as the "color" extra, the
        // preference key to edit: textclock_color1 here, up to textclock_color5 for the fifth
        // button. When this screen comes back from the picker, onRestart rereads all five keys
        // into the text fields.
        colorButton1 = findViewById(R.id.btColor);
        colorButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextClockWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "textclock_color1");
                startActivity(intent);
            }
        });

        colorButton2 = findViewById(R.id.btColor2);
        colorButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextClockWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "textclock_color2");
                startActivity(intent);
            }
        });

        colorButton3 = findViewById(R.id.btColor3);
        colorButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextClockWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "textclock_color3");
                startActivity(intent);
            }
        });

        colorButton4 = findViewById(R.id.btColor4);
        colorButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextClockWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "textclock_color4");
                startActivity(intent);
            }
        });

        colorButton5 = findViewById(R.id.btColor5);
        colorButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextClockWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "textclock_color5");
                startActivity(intent);
            }
        });



        // Colour 1 defaults to white and colour 4 to yellow. Colours 2, 3 and 5 use the literal
        // ints shown. onRestart repeats these same defaults.
        int color1 = sharedPreferencesA.getInt("textclock_color1", Color.WHITE);
        int color2 = sharedPreferencesA.getInt("textclock_color2", 0xFF808080);
        int color3 = sharedPreferencesA.getInt("textclock_color3", 0xFF808080);
        int color4 = sharedPreferencesA.getInt("textclock_color4", Color.YELLOW);
        int color5 = sharedPreferencesA.getInt("textclock_color5", -14540254);
        //                                                               A (FF)       R (FF)       G (FF)    B (FF)
        colorEdit1.setText(String.format("#%08X", color1));
        // "#%08X" zero-pads to eight uppercase hex digits, and Java prints a negative int in its
        // two's-complement form. Every colour therefore becomes a nine-character "#AARRGGBB"
        // string; for example, Color.YELLOW (0xFFFFFF00) prints as "#FFFFFF00".
        colorEdit2.setText(String.format("#%08X", color2));
        colorEdit3.setText(String.format("#%08X", color3));
        colorEdit4.setText(String.format("#%08X", color4));
        colorEdit5.setText(String.format("#%08X", color5));

        // The colour fields and this text field are filled before their watchers are attached
        // below, so restoring them does not write anything back.
        String text = sharedPreferencesA.getString("textclock_perstext1", "");
        textEdit.setText(text);


        // Saves only a complete nine-character value that starts with '#', matching the text
        // written above. Partial input while typing, such as "#FF00", is ignored without a
        // message.
        colorEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 9 && editable.charAt(0) == '#') {
                    try {
                        SharedPreferences sharedPreferencesA = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        // Color.parseColor throws IllegalArgumentException for a non-hex digit
                        // such as "#GG000000". The catch then shows a toast and the stored colour
                        // stays unchanged. Valid input such as "#FF00FF00" is stored as the int
                        // 0xFF00FF00.
                        editor.putInt("textclock_color1", Color.parseColor(editable.toString()));
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Same rule as the first field, writing textclock_color2.
        colorEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 9 && editable.charAt(0) == '#') {
                    try {
                        SharedPreferences sharedPreferencesA = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putInt("textclock_color2", Color.parseColor(editable.toString()));
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Same rule, writing textclock_color3.
        colorEdit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 9 && editable.charAt(0) == '#') {
                    try {
                        SharedPreferences sharedPreferencesA = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putInt("textclock_color3", Color.parseColor(editable.toString()));
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Same rule, writing textclock_color4.
        colorEdit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 9 && editable.charAt(0) == '#') {
                    try {
                        SharedPreferences sharedPreferencesA = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putInt("textclock_color4", Color.parseColor(editable.toString()));
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Same rule, writing textclock_color5.
        colorEdit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 9 && editable.charAt(0) == '#') {
                    try {
                        SharedPreferences sharedPreferencesA = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferencesA.edit();
                        editor.putInt("textclock_color5", Color.parseColor(editable.toString()));
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        


        // Get the SeekBar instance
        fontSizeSeekBar = findViewById(R.id.fontSizeSeekBar);

        // Find the saved font size from the SharedPreference
        SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
        // The size is stored as a float but shown as an int progress: the default 150.0f gives
        // progress 150, and a saved 72.0f gives 72. SeekBar clamps the value to its own range.
        // setProgress runs before the listener is attached, so restoring it writes nothing.
        float savedFontSize = sharedPreferencesB.getFloat("textclock_font_size", 150.0f);
        fontSizeSeekBar.setProgress((int) savedFontSize);

        // Seekbar Listener
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                SharedPreferences.Editor fonteditor = sharedPreferencesB.edit();
                // Every progress change, whether dragged or set in code, is written as a float;
                // progress 88 becomes 88.0f. fromUser is not checked.
                fonteditor.putFloat("textclock_font_size", progress);
                fonteditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Every edit stores the whole current text under textclock_perstext1, including an empty
        // string once the field is cleared.
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sharedPreferencesB.edit();
                editor2.putString("textclock_perstext1", editable.toString());
                editor2.apply();
            }
        });

        // Each switch is set from its saved key before its listener is attached, so restoring
        // state writes nothing. Defaults differ per key: perspective off, 24-hour on, seconds on,
        // small seconds on, small date off.
        if (sharedPreferencesA.getBoolean("textclock_perspective", false)) {
            perspectiveSwitch.setChecked(true);
        } else {
            perspectiveSwitch.setChecked(false);
        }

        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the new checked state. Both branches write it to textclock_perspective,
                // true when checked and false when not.
                if (b) {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_perspective", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_perspective", false);
                    editor.apply();
                }
            }
        });

        // Defaults to true, so the 24-hour switch starts checked until the user turns it off once.
        if (sharedPreferencesA.getBoolean("textclock_24h", true)) {
            twentyFourHourSwitch.setChecked(true);
        } else {
            twentyFourHourSwitch.setChecked(false);
        }

        twentyFourHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes the new state to textclock_24h under the same true/false rule as the
                // perspective switch.
                if (b) {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_24h", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_24h", false);
                    editor.apply();
                }
            }
        });

        // Seconds default to on when textclock_secswitch has never been saved.
        if (sharedPreferencesA.getBoolean("textclock_secswitch", true)) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }

        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps textclock_secswitch equal to the switch's current checked state.
                if (b) {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_secswitch", false);
                    editor.apply();
                }
            }
        });

        // Stored font numbers start at 1. The default 1 selects position 0, and a stored 4 selects
        // position 3, "Font 4".
        int font = sharedPreferencesA.getInt("textclock_font", 1);
        
        // Position equals the stored number minus one. With ten names, positions 0 to 9 exist.
        fontSpinner.setSelection(font-1);

        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                int font;
                // Turns position p into font number p + 1 for positions 0 to 10, and into 0 for
                // anything else. For example, choosing "Font 3" at position 2 stores 3, which the
                // restore step above turns back into position 2.
                switch (position) {
                    case 0:
                        font = 1;
                        break;
                    case 1:
                        font = 2;
                        break;
                    case 2:
                        font = 3;
                        break;
                    case 3:
                        font = 4;
                        break;
                    case 4:
                        font = 5;
                        break;
                    case 5:
                        font = 6;
                        break;
                    case 6:
                        font = 7;
                        break;
                    case 7:
                        font = 8;
                        break;
                    case 8:
                        font = 9;
                        break;
                    case 9:
                        font = 10;
                        break;
                    case 10:
                        font = 11;
                        break;
                    default:
                        font = 0;
                        break;
                }

                SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferencesB.edit();
                // Written on every selection, with no check against the value already stored.
                editor.putInt("textclock_font", font);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Small seconds default to on, unlike the small date below, which defaults to off.
        if (sharedPreferencesA.getBoolean("textclock_smallsec", true)) {
            smallSecondsSwitch.setChecked(true);
        } else {
            smallSecondsSwitch.setChecked(false);
        }


        smallSecondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirrors the checked state into textclock_smallsec.
                if (b) {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_smallsec", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_smallsec", false);
                    editor.apply();
                }
            }
        });

        if (sharedPreferencesA.getBoolean("textclock_smalldate", false)) {
            smallDateSwitch.setChecked(true);
        } else {
            smallDateSwitch.setChecked(false);
        }


        smallDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirrors the checked state into textclock_smalldate.
                if (b) {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_smalldate", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferencesB = getSharedPreferences("ACW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesB.edit();
                    editor.putBoolean("textclock_smalldate", false);
                    editor.apply();
                }
            }
        });

        // From this point the result is RESULT_OK with the widget id, so the host receives OK
        // however the activity finishes afterwards.
        setResult(RESULT_OK, resultIntent);

        // Only for a real id does this record that the widget was configured, under a key built
        // from the id; id 42 gives "appwidget42_configured".
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String configuredKey = String.format("appwidget%d_configured", appWidgetId);
            SharedPreferences prefs = getSharedPreferences("ACW", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(configuredKey, true).apply();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }




    /**
     * Order matters here. The cancelled result is set first, the layout is inflated before
     * setupViews looks up views, and widgetManager, remoteViews and appWidgetId are set before
     * setupViews, whose listeners and final step use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Under the app widget configuration contract, if the activity closes without an OK
        // result, the host discards the widget being added. Setting RESULT_CANCELED first covers
        // an early exit.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_textclock_widget_configure);
        widgetManager = AppWidgetManager.getInstance(this);
        // Created once here and later used by the add button's delayed task for the per-id update.
        remoteViews = new RemoteViews(getPackageName(), R.layout.textclock_widget);

        // Get the widget ID from the Intent that launched the Activity
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Create the result Intent and include the widget ID
        resultIntent = new Intent();
        // The host expects EXTRA_APPWIDGET_ID in the result. This same intent is passed again with
        // RESULT_OK at the end of setupViews.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set the result to CANCELED.
        setResult(RESULT_CANCELED, resultIntent);

        // From Android 8.0 (API 26), background service starts are restricted, so
        // startForegroundService is used there. A service started that way must call
        // startForeground soon after starting, or the system stops it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intentService = new Intent(context, ForegroundService.class);
            context.startForegroundService(intentService);
        } else {
            Intent intentService = new Intent(context, ForegroundService.class);
            context.startService(intentService);
        } 
        if ( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

        } else {
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        }
        ForegroundPolicy.ensureStarted(context);
        // Runs last, once every field it depends on has been set above.
        setupViews();
    }

    /**
     * Only logs. ASSERT is the highest Log priority, so these lines pass any logcat level filter.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");

        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");


    }


    /**
     * Runs whenever another activity covers this one, such as ColorPickerActivity or
     * PurchaseActivity, and clears active.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        active = false;
    }

    /**
     * Runs when the screen returns from being stopped, for example after ColorPickerActivity. All
     * five colours are reloaded, with the defaults that setupViews and the widget use.
     */
    @Override
    public void onRestart() {
        Log.println(Log.ASSERT, "clockwidget", "On Restart - Configure");

        // Read by name from the same "ACW" file that ColorPickerActivity was told to edit through
        // its "color" extra.
        SharedPreferences sharedPreferencesA = getSharedPreferences("ACW", Context.MODE_PRIVATE);
        int color1 = sharedPreferencesA.getInt("textclock_color1", Color.WHITE);
        int color2 = sharedPreferencesA.getInt("textclock_color2", 0xFF808080);
        int color3 = sharedPreferencesA.getInt("textclock_color3", 0xFF808080);
        int color4 = sharedPreferencesA.getInt("textclock_color4", Color.YELLOW);
        int color5 = sharedPreferencesA.getInt("textclock_color5", -14540254);
        // The watchers are attached by now, so each setText writes its parsed value back, with the
        // same defaults as in setupViews for an unset key.
        colorEdit1.setText(String.format("#%08X", color1));
        colorEdit2.setText(String.format("#%08X", color2));
        colorEdit3.setText(String.format("#%08X", color3));
        colorEdit4.setText(String.format("#%08X", color4));
        colorEdit5.setText(String.format("#%08X", color5));


        
        // The Activity contract requires calling super.onRestart. Here it is called after the
        // colour fields have been refreshed.
        super.onRestart();

    }


    /**
     * instanceof is false for null, so while mainActivity is unassigned, the NOT ACTIVE message is
     * the one logged.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        if (mainActivity instanceof PurchaseActivity) {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is ACTIVE");
        } else {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is NOT ACTIVE");
        }
    }


}
