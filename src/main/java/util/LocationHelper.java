package util;

import android.content.Context;

// SKELETON: to be written (issue 5)
public class LocationHelper {
    public static void requestWeatherUpdate(Context context) {
    }

    public static void requestLocation(Context context) {
    }
}
