package ui;

import android.content.Context;

/**
 * An activity's delegate; its context is the activity.
 */
public final class DelegateImpl extends BaseDelegate {
    public final Context context;

    public DelegateImpl(Context context) {
        this.context = context;
    }
}
