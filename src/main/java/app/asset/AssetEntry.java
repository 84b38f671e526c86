package app.asset;

/**
 * One entry of a profile that AssetFileOpener reads; the plain installer keeps none.
 */
public final class AssetEntry {
}
