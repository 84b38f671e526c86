package app.collections;

import java.util.Iterator;

/**
 * A source of items that ListUtilsKt.toList reads once.
 */
public interface ItemSource {
    Iterator iterator();
}
