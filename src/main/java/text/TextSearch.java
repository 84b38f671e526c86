package text;

import kotlin.text.StringsKt;

public final class TextSearch {
    private TextSearch() {
    }

    /**
     * Index of c in text, or -1. mask is kotlin's default-argument mask: 2 says the start index was
     * left out, so the search starts at 0, the only start this form takes.
     */
    public static int indexOf(CharSequence text, char c, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, c, 0, ignoreCase);
    }
}
