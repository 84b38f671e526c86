/*
 * Adds three hooks on top of a plain Activity. Listeners run at the start of onCreate. Saved-state
 * providers put their Bundles into the outgoing state under their keys. Permission launchers use
 * their list index as their request code, and onRequestPermissionsResult routes the system's
 * answer back to the launcher with that index.
 */
package ui;

import android.app.Activity;
import android.os.Bundle;

import handlers.PermissionResultHandler;

import result.RequestMultiplePermissions;
import result.ResultLauncher;

import state.ActivityStateProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity base MainActivity builds on: saved-state providers, context-available listeners
 * and permission-request launchers, on android.app.Activity.
 */
public abstract class BaseActivity extends Activity {
    private final StateRegistry savedStateRegistry = new StateRegistry();
    private final List<ContextAvailableHandler> contextAvailableListeners = new ArrayList<>();
    // a launcher's index here is the request code it asks with
    private final List<ResultLauncher> launchers = new ArrayList<>();
    /** The activity's delegate, made when its context is available. */
    public DelegateImpl delegate;

    public StateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    public void addOnContextAvailableListener(ContextAvailableHandler listener) {
        contextAvailableListeners.add(listener);
    }

    public ResultLauncher registerForActivityResult(RequestMultiplePermissions contract, PermissionResultHandler handler) {
        // The index is taken before the add, so the first launcher asks with code 0, the second
        // with 1, and so on.
        ResultLauncher launcher = new ResultLauncher(this, launchers.size(), contract, handler);
        launchers.add(launcher);
        return launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only listeners added before onCreate, for example in a constructor, run, and they run
        // before super.onCreate.
        for (ContextAvailableHandler listener : contextAvailableListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs first, so the providers' Bundles are added next to the platform's own saved
        // state.
        super.onSaveInstanceState(outState);
        for (Map.Entry<String, ActivityStateProvider> entry : savedStateRegistry.providers.entrySet()) {
            outState.putBundle(entry.getKey(), entry.getValue().saveState());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes outside the list, such as requests made without a launcher, are ignored.
        if (requestCode >= 0 && requestCode < launchers.size()) {
            launchers.get(requestCode).deliver(permissions, grantResults);
        }
    }

    /** Providers whose Bundles are saved with the activity, each under its key. */
    public static final class StateRegistry {
        /**
         * Keeps registration order; registering a key again replaces its earlier provider.
         */
        final Map<String, ActivityStateProvider> providers = new LinkedHashMap<>();

        public void registerSavedStateProvider(String key, ActivityStateProvider provider) {
            providers.put(key, provider);
        }
    }
}
