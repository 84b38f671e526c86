package result;

import android.app.Activity;

import handlers.PermissionResultHandler;

/**
 * Asks the system for permissions for one registration and hands the answer to its handler.
 */
public final class ResultLauncher {
    private final Activity activity;
    private final int requestCode;
    private final RequestMultiplePermissions contract;
    private final PermissionResultHandler handler;

    public ResultLauncher(Activity activity, int requestCode, RequestMultiplePermissions contract, PermissionResultHandler handler) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.handler = handler;
    }

    public void launch(String[] permissions) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** The system's answer to this launcher's request, from onRequestPermissionsResult. */
    public void deliver(String[] permissions, int[] grantResults) {
        handler.onActivityResult(contract.parseResult(permissions, grantResults));
    }
}
