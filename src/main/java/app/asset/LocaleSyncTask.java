/*
 * Runs one of three jobs, chosen by taskId. Task 0 only hands a task-1 copy, with the same
 * context, to a fresh single-thread executor, so the work leaves the caller's thread. Task 1 runs
 * AssetInstaller.install on that thread. Any other id syncs the app locales on Android 13 and
 * later: it reads the app's current locales through the locale service of the first live
 * delegate's context, and if that list is empty it applies the tags kept by LocaleStore. It then
 * enables a component as a done marker. Every run of this last branch ends by setting
 * BaseDelegate.localeSyncDone.
 */
package app.asset;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import listeners.InstallListener;

import locale.LocaleListHolder;
import locale.Locales;

import store.LocaleStore;

import ui.BaseDelegate;
import ui.DelegateImpl;
import ui.LocaleApi;
import ui.LocaleLists;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleSyncTask implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 are handled specially, and every other value means the
     * locale sync.
     */
    public final int taskId;
    public final Context context;

    public LocaleSyncTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    // 0: reschedule as task 1 on a background thread, 1: run the installer, otherwise: sync the app locales
    @Override
    public final void run() {
        Locales locales;
        switch (this.taskId) {
            case 0:
                // Core size 0, at most one thread and a zero keep-alive, so a single thread runs
                // the task-1 copy and is free to end once the queue is drained.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new LocaleSyncTask(this.context, 1));
                return;
            case 1:
                InlineRunner runner = new InlineRunner();
                InstallListener provider = AssetInstaller.defaultListener;
                // The install runs on the current thread, since task 0 already moved it off the
                // caller, and reports to AssetInstaller's default listener.
                AssetInstaller.install(this.context, runner, provider, false);
                return;
            default:
                // The per-app locale service exists only from API 33 (TIRAMISU); on older releases
                // this branch does nothing but set localeSyncDone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager packageManager = context.getPackageManager();
                    // An enabled component marks the sync as already done, so the work is skipped
                    // until the component is disabled.
                    if (packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleList localeList;
                        Object systemService;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // activeDelegates holds weak references, so entries whose delegate has
                            // been collected give null and are skipped; each live entry is cast to
                            // DelegateImpl.
                            Iterator<WeakReference<BaseDelegate>> it = BaseDelegate.activeDelegates.iterator();
                            // Use the locale service of the first live delegate that has a context
                            while (true) {
                                if (!it.hasNext()) {
                                    // With no live delegate that has a context, systemService
                                    // stays null, locales become EMPTY, and the stored tags are
                                    // restored below.
                                    systemService = null;
                                    break;
                                }
                                BaseDelegate delegate = it.next().get();
                                if (delegate != null) {
                                    DelegateImpl delegateImpl = (DelegateImpl) delegate;
                                    Context delegateContext = delegateImpl.context;
                                    if (delegateContext != null) {
                                        // "locale" is the system service name that
                                        // Context.LOCALE_SERVICE stands for.
                                        systemService = delegateContext.getSystemService("locale");
                                        break;
                                    }
                                }
                            }
                            if (systemService != null) {
                                localeList = LocaleApi.getLocales(systemService);
                                locales = new Locales(new LocaleListHolder(localeList));
                            } else {
                                locales = Locales.EMPTY;
                            }
                        } else {
                            locales = BaseDelegate.storedLocales;
                            if (locales == null) {
                                locales = Locales.EMPTY;
                            }
                        }
                        // Stored tags are applied only when the app has no locales set, so a
                        // locale choice already held by the system is kept.
                        if (locales.wrapper.localeList.isEmpty()) {
                            String tags = LocaleStore.readLocaleTags(context);
                            // This uses the task's own context, not the delegate's. If the service
                            // is null nothing is written, but the component is still enabled
                            // below.
                            Object systemService2 = context.getSystemService("locale");
                            if (systemService2 != null) {
                                localeList = LocaleLists.forTags(tags);
                                LocaleApi.setLocales(systemService2, localeList);
                            }
                        }
                        // Enabling the component makes later runs skip the sync; DONT_KILL_APP keeps
                        // the process alive through the change.
                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // Set on every exit from the default branch: below API 33, when the component is
                // already enabled, and after a sync.
                BaseDelegate.localeSyncDone = true;
                return;
        }
    }
}
