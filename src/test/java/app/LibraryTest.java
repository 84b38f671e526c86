/*
 * Robolectric tests of the bundled helpers: the profile installer's startup log, AssetFileOpener's
 * asset opening and result dispatch, the app-locale sync on first activity creation,
 * ListUtilsKt.toList over an IterableWrapper, and Chip's checked-change listener. The recorder
 * callback and the test executors append to the shared calls list, so each assertion checks both
 * what happened and in which order.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.LocaleList;
import android.widget.CompoundButton;

import app.asset.AssetFileOpener;
import app.asset.LoadCallback;
import app.collections.IterableWrapper;
import app.collections.ListUtilsKt;

import com.google.android.material.chip.Chip;
import com.lorvero.server.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import store.LocaleStore;
import ui.BaseDelegate;

/** The library pieces built into the app: profile installer, app-locale sync, list helper, Chip. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Application app;
    private final List<String> calls = new ArrayList<>();
    private final LoadCallback recorder = new LoadCallback() {
        @Override
        public void onResult(int resultCode, Serializable result) {
            calls.add("result " + resultCode + " " + result);
        }

        @Override
        public void onCompressedAsset() {
            calls.add("compressed");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void appStartReportsProfileInstallOutcome() throws Exception {
        // NasApp started LocaleSyncTask(0), which runs the installer on a background thread
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("AssetInstaller").isEmpty(); i++) {
            // Polls at most 100 times, 50 ms apart, about 5 s, until the installer's background
            // thread has logged.
            Thread.sleep(50);
        }
        // defaultListener's format: code 3, unsupported ART, with the SDK level 35 as the result.
        assertEquals("profile install result 3: 35", ShadowLog.getLogsForTag("AssetInstaller").get(0).msg);
    }

    @Test
    public void assetOpenerOpensReportsAndDispatches() throws Exception {
        AssetManager own = app.getAssets();
        // The executor records "executor" before running the task inline, so dispatch through it
        // shows up in calls.
        AssetFileOpener opener = new AssetFileOpener(own, task -> {
            calls.add("executor");
            task.run();
        }, recorder, "index.html", new File("unused"));
        try (FileInputStream page = opener.openAssetStream(own, "index.html")) {
            assertEquals('<', page.read());
        }
        assertNull(opener.openAssetStream(own, "missing.prof"));
        // Opening an asset, whether found or missing, calls neither the executor nor the callback.
        assertEquals(Collections.emptyList(), calls);

        // A fresh AssetManager, built through reflection, over an APK whose index.html entry is
        // stored compressed.
        AssetManager compressed = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(compressed, "target/compressed.apk");
        assertNull(opener.openAssetStream(compressed, "index.html"));
        // A compressed entry gives null and one onCompressedAsset call, with no result dispatched.
        assertEquals(Arrays.asList("compressed"), calls);

        // The result goes through the executor first, then reaches the callback with its code and
        // data.
        opener.dispatchResult(7, "data");
        assertEquals(Arrays.asList("compressed", "executor", "result 7 data"), calls);
    }

    /**
     * Writes the stored tags to the file LocaleStore reads, sets the system's per-app locales, and
     * enables or disables the AppCompat holder component, then creates MainActivity with the sync
     * flag reset. Whatever the inputs, the sync must set the flag and leave the component enabled.
     * The system's locales are returned for checking.
     */
    private LocaleList syncOnActivityStart(String stored, LocaleList system, boolean alreadySynced) throws Exception {
        Files.write(new File(app.getFilesDir(), LocaleStore.FILE_NAME).toPath(), stored.getBytes(StandardCharsets.UTF_8));
        LocaleManager localeManager = app.getSystemService(LocaleManager.class);
        localeManager.setApplicationLocales(system);
        ComponentName holder = new ComponentName(app, "androidx.appcompat.app.AppLocalesMetadataHolderService");
        app.getPackageManager().setComponentEnabledSetting(holder, alreadySynced
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Reset so the new activity's ContextAvailableHandler runs LocaleSyncTask again.
        BaseDelegate.localeSyncDone = false;
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(BaseDelegate.localeSyncDone);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(holder));
        return localeManager.getApplicationLocales();
    }

    @Test
    public void localeSyncHandsStoredLocalesToSystemOnce() throws Exception {
        // Stored fr-FR reaches an empty system list. A system list that already holds de is kept.
        // An enabled holder skips the copy, so the system list stays empty.
        assertEquals("fr-FR", syncOnActivityStart("fr-FR", LocaleList.getEmptyLocaleList(), false).toLanguageTags());
        assertEquals("de", syncOnActivityStart("fr-FR", LocaleList.forLanguageTags("de"), false).toLanguageTags());
        assertTrue(syncOnActivityStart("fr-FR", LocaleList.getEmptyLocaleList(), true).isEmpty());
    }

    @Test
    public void toListKeepsItemsInOrder() {
        // Zero, one and three items, each list in the iterator's order.
        assertTrue(ListUtilsKt.toList(new IterableWrapper(Collections.emptyIterator())).isEmpty());
        assertEquals(Arrays.asList("a"), ListUtilsKt.toList(new IterableWrapper(Arrays.asList("a").iterator())));
        assertEquals(Arrays.asList("a", "b", "c"), ListUtilsKt.toList(new IterableWrapper(Arrays.asList("a", "b", "c").iterator())));
    }

    @Test
    public void chipHandsCheckedChangeToItsListener() {
        Chip chip = new Chip(app);
        CompoundButton[] seen = new CompoundButton[1];
        chip.setOnCheckedChangeListener((button, checked) -> {
            seen[0] = button;
            calls.add("checked " + checked);
        });
        // Going from unchecked to checked fires the listener once, with the chip itself and true.
        chip.setChecked(true);
        assertEquals(chip, seen[0]);
        assertEquals(Arrays.asList("checked true"), calls);
    }
}
