/*
 * Gives screens one static call that starts PurchaseActivity on top of the calling activity.
 */
package util;

import android.app.Activity;
import android.content.Intent;

import com.nornevan.androidclockwidgets.PurchaseActivity;

public class Navigation {

    /** Opens the app's main screen. */
    public static void showMain(Activity activity) {
        // The intent names its target class, so no intent filter is needed to reach the screen.
        activity.startActivity(new Intent(activity, PurchaseActivity.class));
    }
}
