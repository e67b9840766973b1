package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import permissionrequest.PermissionRequester;

import java.util.Map;

/** The permissions screen's requests. */
public class PermissionRequests {

    /** The contract PermissionRequester registers: runtime permissions, answered per permission. */
    public static ActivityResultContract<String[], Map<String, Boolean>> requesterOptions() {
        return new ActivityResultContracts.RequestMultiplePermissions();
    }

    public static void requestLocationPermission(Activity activity, PermissionRequester requester, Runnable onResult,
            String[] permissions, ActivityOptionsCompat options) {
        requester.request(permissions, options, onResult);
    }

    /** The system screen that allows exact alarms for this app (Android 12 and later). */
    public static void requestExactAlarmPermission(ActivityResultLauncher<Intent> launcher, Activity activity) {
        launcher.launch(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(activity)));
    }

    /** The system dialog that exempts this app from battery optimisation. */
    public static void requestBatteryOptimizationExemption(ActivityResultLauncher<Intent> launcher, Activity activity,
            Runnable onResult) {
        try {
            launcher.launch(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(activity)));
        } catch (ActivityNotFoundException e) {
            // Some devices have no such dialog: re-read the state.
            onResult.run();
        }
    }

    private static Uri packageUri(Activity activity) {
        return Uri.parse("package:" + activity.getPackageName());
    }
}
