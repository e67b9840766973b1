package res;

import com.nornevan.androidclockwidgets.R;

/** Names of the app's strings. */
public class Strings {
    public static final int permissionMissing = R.string.permissionMissing;
    public static final int allPermissionsGranted = R.string.allPermissionsGranted;
}
