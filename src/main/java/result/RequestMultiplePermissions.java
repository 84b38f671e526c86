package result;

import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The permission-request contract; kind 1 asks for several permissions at once.
 */
public final class RequestMultiplePermissions {
    public final int kind;

    public RequestMultiplePermissions(int kind) {
        this.kind = kind;
    }

    /** The answer as permission -> granted; a cancelled request gives an empty map. */
    public Map<String, Boolean> parseResult(String[] permissions, int[] grantResults) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }
}
