package rallemex.common.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the items of several iterators, one after the other. As an Iterable it can be
 * used once only (e.g., in a for-each loop).
 */
public class CdMultiIterator<T> implements Iterator<T>, Iterable<T> {

    private final Iterator<? extends T>[] iterators;
    private int current;

    @SafeVarargs
    public CdMultiIterator(Iterator<? extends T>... iterators) {
        this.iterators = iterators;
    }

    @Override
    public boolean hasNext() {
        // Skips exhausted iterators for good, so current always points at the one next() reads. No
        // iterators means no items.
        while (current < iterators.length) {
            if (iterators[current].hasNext()) {
                return true;
            }
            current++;
        }
        return false;
    }

    @Override
    public T next() {
        // Calling hasNext first positions current on a non-empty iterator.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return iterators[current].next();
    }

    @Override
    public Iterator<T> iterator() {
        // Returns itself, so a second loop finds nothing left.
        return this;
    }
}
