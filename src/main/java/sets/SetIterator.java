package sets;

import java.util.Iterator;

/**
 * The iterator of BaseDelegate.activeDelegates.
 */
public final class SetIterator<E> implements Iterator<E> {
    private final Iterator<E> source;

    public SetIterator(Iterator<E> source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public E next() {
        return source.next();
    }

    @Override
    public void remove() {
        source.remove();
    }
}
