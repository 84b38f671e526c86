package ui;

import android.content.Context;

import app.asset.LocaleSyncTask;

import com.lorvero.server.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Runs when MainActivity's context is available: makes its delegate and, once per process, syncs
 * the app locales.
 */
public final class ContextAvailableHandler {
    private final MainActivity activity;

    public ContextAvailableHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
        DelegateImpl delegate = new DelegateImpl(activity);
        activity.delegate = delegate;
        synchronized (BaseDelegate.activeDelegates) {
            BaseDelegate.activeDelegates.add(new WeakReference<>(delegate));
        }
        if (!BaseDelegate.localeSyncDone) {
            new LocaleSyncTask(activity, 2).run();
        }
    }
}
