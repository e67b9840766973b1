package permissionrequest;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import java.util.Map;

/**
 * Requests runtime permissions through the activity result API. It registers when made, so it is
 * made before the activity is started.
 */
public class PermissionRequester {

    private final ActivityResultLauncher<String[]> launcher;
    private Runnable onResult;

    public PermissionRequester(ComponentActivity activity, ActivityResultContract<String[], Map<String, Boolean>> contract) {
        launcher = activity.registerForActivityResult(contract, result -> {
            if (onResult != null) {
                onResult.run();
            }
        });
    }

    /** Asks for the permissions; onResult runs when the user has answered. */
    public void request(String[] permissions, ActivityOptionsCompat options, Runnable onResult) {
        this.onResult = onResult;
        launcher.launch(permissions, options);
    }
}
