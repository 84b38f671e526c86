package ui;

import android.os.LocaleList;

public final class LocaleLists {
    private LocaleLists() {
    }

    /** The LocaleList of comma-separated language tags; "" gives the empty list. */
    public static LocaleList forTags(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
