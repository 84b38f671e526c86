package ui;

import android.app.LocaleManager;
import android.os.LocaleList;

/**
 * The app locales held by the system's LocaleManager (API 33 and up).
 */
public final class LocaleApi {
    private LocaleApi() {
    }

    public static LocaleList getLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
