package app.asset;

import android.content.res.AssetManager;
import android.os.Build;

import tasks.DispatchTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * Holds the executor, callback and version-chosen bytes used to open assets and report results.
 */
public final class AssetFileOpener {
    public AssetEntry[] entries;
    public final Executor executor;
    public final LoadCallback callback;
    public final byte[] keyBytes;
    public byte[] cacheBuffer;
    public final String name;
    public final File file;

    public boolean ready = false;

    /**
     * Constructor for AssetFileOpener
     */
    public AssetFileOpener(AssetManager assetManager, Executor executor, LoadCallback callback, String name, File file) {
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = file;

        // Pick the version bytes for the current Android version
        byte[] keys = null;
        // keyBytes stays null below API 26 and above API 34, so code that reads it must handle
        // null.
        int osVersion = Build.VERSION.SDK_INT;
        if (osVersion <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (osVersion >= Build.VERSION_CODES.S) {
                keys = AssetInstaller.sdk31Bytes;
            } else if (osVersion >= Build.VERSION_CODES.P) {
                keys = AssetInstaller.sdk28Bytes;
            } else if (osVersion >= Build.VERSION_CODES.O_MR1) {
                keys = AssetInstaller.sdk27Bytes;
            } else if (osVersion == Build.VERSION_CODES.O) {
                keys = AssetInstaller.sdk26Bytes;
            }
        }
        this.keyBytes = keys;
    }

    /**
     * Opens an AssetFileDescriptor and returns a FileInputStream to read from it.
     * Returns null if the asset is not found; a compressed asset is also
     * reported to the callback.
     *
     * @param assetManager The AssetManager to use
     * @param assetName    The name of the asset to open
     * @return FileInputStream or null if not found or compressed
     * @throws IOException if the asset could not be opened for another reason
     */
    public final FileInputStream openAssetStream(AssetManager assetManager, String assetName) throws IOException {
        try {
            // openFd only works for assets stored uncompressed in the package; a compressed one
            // fails with FileNotFoundException, and only the message text tells it apart.
            return assetManager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                callback.onCompressedAsset();
            }
            // Missing and compressed assets both return null, so the return value alone cannot
            // tell them apart.
            return null;
        }
    }

    /**
     * Dispatch a result to the callback on the executor.
     *
     * @param resultCode The type of result code.
     * @param data       The data associated with the result.
     */
    public final void dispatchResult(int resultCode, Serializable data) {
        // The callback runs on whatever thread the executor uses, never directly on the calling
        // thread.
        executor.execute(new DispatchTask(this, resultCode, data, 2));
    }
}
