/*
 * Fixed list of exactly one element, reading its item through get(), contains() and an iterator
 * that yields it once; asList() turns null into an empty list instead.
 */
package rallemex.common.collection;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

public class CdSingleItemList<T> extends AbstractList<T> {
    private final T item;

    public static <T> List<T> asList(@Nullable T t) {
        // A null argument gives the shared empty list rather than a one-element list holding null;
        // the constructor itself still accepts null, which contains() handles.
        return t == null ? Collections.emptyList() : new CdSingleItemList<T>(t);
    }

    public CdSingleItemList(T item) {
        this.item = item;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean contains(Object o) {
        return item == null ? o == null : item.equals(o);
    }

    @Override
    public T get(int index) {
        if (index != 0) {
            // Only index 0 exists.
            throw new IndexOutOfBoundsException();
        }
        return item;
    }

    @Override
    public Iterator<T> iterator() {
        // Yields item once: first turns false on the first next(), after which hasNext() is false
        // and next() throws.
        return new Iterator<T>() {
            boolean first = true;

            @Override
            public boolean hasNext() {
                return first;
            }

            @Override
            public T next() {
                if (!first) {
                    throw new NoSuchElementException();
                }
                first = false;
                return item;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
