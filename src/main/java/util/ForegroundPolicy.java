package util;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.nornevan.androidclockwidgets.ForegroundService;

public class ForegroundPolicy {

    /**
     * From API 31 an app in the background may start a foreground service only when it is exempt
     * from battery optimization.
     */
    public static boolean canStartForegroundService(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Starts ForegroundService unless its work is already running. */
    public static void ensureStarted(Context context) {
        if (!ForegroundService.workStarted) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        }
    }
}
