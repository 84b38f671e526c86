package app.asset;

import java.io.Serializable;

/**
 * Interface for loading assets.
 */
public interface LoadCallback {
    /**
     * Receives a result code and its data.
     *
     * @param resultCode The type of result code.
     * @param result     The data associated with the result.
     */
    void onResult(int resultCode, Serializable result);

    /**
     * Called when a compressed asset is detected.
     */
    void onCompressedAsset();
}
