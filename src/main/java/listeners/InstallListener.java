package listeners;

import app.asset.LoadCallback;

/**
 * Receives the outcome of AssetInstaller.install.
 */
public interface InstallListener extends LoadCallback {
}
