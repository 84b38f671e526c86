package ui;

import locale.Locales;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the activities' delegates share: the live ones, the stored locales and whether the app
 * locales were synced.
 */
public abstract class BaseDelegate {
    /** Live delegates, held weakly so that a finished activity is not kept. */
    public static final Set<WeakReference<BaseDelegate>> activeDelegates = new LinkedHashSet<>();
    /** App locales kept by the app itself, read where the system has no per-app locales. */
    public static Locales storedLocales;
    public static volatile boolean localeSyncDone;
}
