package tasks;

import app.asset.AssetFileOpener;

import java.io.Serializable;

/**
 * A result of AssetFileOpener, run on its executor; kind 2 hands it to the opener's callback.
 */
public final class DispatchTask implements Runnable {
    public final AssetFileOpener opener;
    public final int code;
    public final Serializable data;
    public final int kind;

    public DispatchTask(AssetFileOpener opener, int code, Serializable data, int kind) {
        this.opener = opener;
        this.code = code;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            opener.callback.onResult(code, data);
        }
    }
}
