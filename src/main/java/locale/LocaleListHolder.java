/*
 * Wraps one LocaleList, which Locales keeps in its wrapper field.
 */
package locale;

import android.os.LocaleList;

public final class LocaleListHolder {
    public final LocaleList localeList;

    public LocaleListHolder(LocaleList localeList) {
        this.localeList = localeList;
    }
}
