package lists;

import java.util.Collections;
import java.util.List;

public final class Empty {
    /** The shared empty list. */
    public static final List LIST = Collections.emptyList();

    private Empty() {
    }
}
