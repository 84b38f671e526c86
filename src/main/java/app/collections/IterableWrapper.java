/*
 * Wraps one Iterator as an ItemSource; iterator() returns that same object each time, so the
 * source can be walked only once.
 */
package app.collections;

import java.util.Iterator;

public final class IterableWrapper implements ItemSource {
    public final Iterator source;

    public IterableWrapper(Iterator iterator) {
        this.source = iterator;
    }

    @Override
    public final Iterator iterator() {
        return this.source;
    }
}
