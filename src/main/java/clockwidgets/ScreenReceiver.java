package clockwidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Registered by ForegroundService for screen on and off; keeps the state the service reads. */
public class ScreenReceiver extends BroadcastReceiver {

    public static boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
        }
    }
}
