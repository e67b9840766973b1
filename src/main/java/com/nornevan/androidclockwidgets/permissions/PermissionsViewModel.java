/*
 * Holds the permission list as LiveData for a screen to observe. refreshPermissions reads the
 * current state from the activity and publishes three items in a fixed order: LOCATION,
 * EXACT_ALARM, BATTERY_OPTIMIZATION. Until the first refresh the LiveData holds null. Only
 * LOCATION carries runtime permissions to request; the other two carry empty arrays.
 */
package com.nornevan.androidclockwidgets.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.nornevan.androidclockwidgets.R;

import java.util.Arrays;
import java.util.List;

public class PermissionsViewModel extends ViewModel {

    /**
     * It stays private and is exposed as LiveData, so only this class publishes lists.
     */
    private final MutableLiveData<List<PermissionItem>> permissions = new MutableLiveData<>();

    public LiveData<List<PermissionItem>> getPermissions() {
        return permissions;
    }

    /** Reads the current state of each permission and publishes the list. */
    public void refreshPermissions(Activity activity) {
        // A fine or a coarse grant is enough to count location as granted.
        boolean location = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Before Android 12 exact alarms need no grant.
        boolean exactAlarm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || activity.getSystemService(AlarmManager.class).canScheduleExactAlarms();
        // True when the app is exempt from battery optimization.
        boolean battery = activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName());
        // setValue must run on the main thread. Observers receive a new fixed-size list on each
        // refresh.
        permissions.setValue(Arrays.asList(
                new PermissionItem(PermissionType.LOCATION, activity.getString(R.string.permission_location), location,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
                new PermissionItem(PermissionType.EXACT_ALARM, activity.getString(R.string.permission_exact_alarm), exactAlarm,
                        new String[0]),
                new PermissionItem(PermissionType.BATTERY_OPTIMIZATION, activity.getString(R.string.permission_battery), battery,
                        new String[0])));
    }
}
