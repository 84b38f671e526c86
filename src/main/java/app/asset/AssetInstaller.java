/*
 * Copies the baseline profile asset into the app's ART profile file, behind the version bytes the
 * opener chose, and reports exactly one result code through the opener. install makes an
 * AssetFileOpener for the asset and the target file, then checks three things in turn: a supported
 * ART version (non-null keyBytes), a writable file, and, unless forced, an empty file. The first
 * check that fails dispatches its code and returns. Otherwise the asset is read whole into the
 * opener's cacheBuffer and written after keyBytes, then the opener is marked ready and success is
 * dispatched. An IOException is reported with the exception as its result.
 */
package app.asset;

import android.content.Context;
import android.util.Log;

import listeners.InstallListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * Writes the app's baseline profile (asset dexopt/baseline.prof) where ART reads it, and reports
 * the outcome to an InstallListener.
 */
public final class AssetInstaller {
    private static final String TAG = "AssetInstaller";
    public static final String PROFILE_ASSET = "dexopt/baseline.prof";

    public static final int RESULT_INSTALL_SUCCESS = 1;
    public static final int RESULT_ALREADY_INSTALLED = 2;
    public static final int RESULT_UNSUPPORTED_ART_VERSION = 3;
    public static final int RESULT_NOT_WRITABLE = 4;
    public static final int RESULT_BASELINE_PROFILE_NOT_FOUND = 6;
    public static final int RESULT_IO_EXCEPTION = 7;

    // profile version bytes that ART of each release reads
    public static final byte[] sdk26Bytes = {'0', '0', '5', 0};
    public static final byte[] sdk27Bytes = {'0', '0', '9', 0};
    public static final byte[] sdk28Bytes = {'0', '1', '0', 0};
    public static final byte[] sdk31Bytes = {'0', '1', '5', 0};

    /** Logs each result. */
    public static final InstallListener defaultListener = new InstallListener() {
        @Override
        public void onResult(int resultCode, Serializable result) {
            Log.d(TAG, "profile install result " + resultCode + (result != null ? ": " + result : ""));
        }

        @Override
        public void onCompressedAsset() {
            Log.d(TAG, "baseline profile asset is compressed");
        }
    };

    private AssetInstaller() {
    }

    /**
     * Writes the profile unless the device's ART is not supported or the profile file cannot be
     * written; without forceWrite an existing profile is left as it is.
     */
    public static void install(Context context, Executor executor, InstallListener listener, boolean forceWrite) {
        // The current-profile path for user 0 under this package's name; the file is always
        // primary.prof.
        File file = new File("/data/misc/profiles/cur/0/" + context.getPackageName(), "primary.prof");
        AssetFileOpener opener = new AssetFileOpener(context.getAssets(), executor, listener, PROFILE_ASSET, file);
        if (opener.keyBytes == null) {
            // The device's SDK level travels as the result, so the listener sees which release was
            // refused.
            opener.dispatchResult(RESULT_UNSUPPORTED_ART_VERSION, android.os.Build.VERSION.SDK_INT);
            return;
        }
        if (!file.canWrite()) {
            opener.dispatchResult(RESULT_NOT_WRITABLE, null);
            return;
        }
        // Only a non-empty file counts as installed, so a zero-length profile is written over.
        if (!forceWrite && file.length() > 0) {
            opener.dispatchResult(RESULT_ALREADY_INSTALLED, null);
            return;
        }
        // A null stream covers both a missing asset and one the opener rejects, such as a
        // compressed entry; either is reported as not found.
        try (FileInputStream input = opener.openAssetStream(context.getAssets(), opener.name)) {
            if (input == null) {
                opener.dispatchResult(RESULT_BASELINE_PROFILE_NOT_FOUND, null);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end; every chunk before that, however short, is appended
            // whole.
            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            opener.cacheBuffer = bytes.toByteArray();
            try (FileOutputStream output = new FileOutputStream(file)) {
                // The version bytes must come first, followed by the asset's bytes unchanged.
                output.write(opener.keyBytes);
                output.write(opener.cacheBuffer);
            }
            // ready becomes true only after both writes finished without an exception.
            opener.ready = true;
            opener.dispatchResult(RESULT_INSTALL_SUCCESS, null);
        } catch (IOException e) {
            // Any IOException, from reading the asset or writing the file, ends the install with
            // the exception as its result.
            opener.dispatchResult(RESULT_IO_EXCEPTION, e);
        }
    }
}
