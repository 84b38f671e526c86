package util;

import android.content.Context;
import android.os.Process;

import java.util.Collections;
import java.util.List;

public final class Compat {
    private Compat() {
    }

    /** 0 (PERMISSION_GRANTED) when this process holds the permission, else -1. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static List singleItemList(Object item) {
        return Collections.singletonList(item);
    }
}
