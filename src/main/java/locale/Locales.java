package locale;

import android.os.LocaleList;

/**
 * A list of locales; EMPTY holds none.
 */
public final class Locales {
    public static final Locales EMPTY = new Locales(new LocaleListHolder(LocaleList.getEmptyLocaleList()));
    public final LocaleListHolder wrapper;

    public Locales(LocaleListHolder wrapper) {
        this.wrapper = wrapper;
    }
}
