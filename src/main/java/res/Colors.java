package res;

import com.nornevan.androidclockwidgets.R;

/** Names of the app's colours. */
public class Colors {
    public static final int statusMissing = R.color.statusMissing;
    public static final int statusGranted = R.color.statusGranted;
}
