package res;

import com.nornevan.androidclockwidgets.R;

/** Names of the app's layouts. */
public class Layouts {
    public static final int activityPermissions = R.layout.activity_permissions;
}
