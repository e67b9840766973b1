package util;

import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    /**
     * Puts the "Destination" extra that SplashActivity reads: the activity it opens instead of the
     * main screen. The data makes each destination's intent distinct, so that the widgets'
     * PendingIntents (all request code 0) don't all resolve to the first one created.
     */
    public static void putTargetActivity(Intent intent, Class<?> activity) {
        intent.putExtra("Destination", activity.getName());
        intent.setData(Uri.fromParts("destination", activity.getName(), null));
    }
}
