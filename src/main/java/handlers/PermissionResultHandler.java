package handlers;

import com.lorvero.server.MainActivity;

import java.util.Map;

/**
 * Hands the answer to MainActivity's storage permission request to the activity.
 */
public final class PermissionResultHandler {
    private final MainActivity activity;

    public PermissionResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void onActivityResult(Map<String, Boolean> result) {
        MainActivity.handlePermissionResult(activity, result);
    }
}
