package state;

import android.os.Bundle;

import com.lorvero.server.MainActivity;

/**
 * The state MainActivity's delegate saves with the activity.
 */
public final class ActivityStateProvider {
    private final MainActivity activity;

    public ActivityStateProvider(MainActivity activity) {
        this.activity = activity;
    }

    public Bundle saveState() {
        // the delegate keeps no state of its own, so its Bundle is empty
        return new Bundle();
    }
}
