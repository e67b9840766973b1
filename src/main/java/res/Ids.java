package res;

import com.nornevan.androidclockwidgets.R;

/** Names of the app's view ids. */
public class Ids {
    public static final int permissionList = R.id.permissionList;
    public static final int statusCard = R.id.statusCard;
    public static final int statusText = R.id.statusText;
}
