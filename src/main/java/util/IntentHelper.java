package util;

import android.content.Intent;

public class IntentHelper {

    /**
     * Puts the "Destination" extra that SplashActivity reads: the activity it opens instead of the
     * main screen.
     */
    public static void putTargetActivity(Intent intent, Class<?> activity) {
        intent.putExtra("Destination", activity.getName());
    }
}
