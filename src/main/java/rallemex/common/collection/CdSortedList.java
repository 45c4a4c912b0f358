/*
 * Keeps an ArrayList in the order its comparator gives, so lookups can use binary search instead
 * of a scan. Each insert finds its slot with Collections.binarySearch, then steps past any
 * elements the comparator ranks equal, so equal items stay in arrival order. contains, containsAll
 * and indexOf count an element as a match when the comparator returns zero, not when equals()
 * holds. Removal throws except for the last item.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdNotImplementedProgrammingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class CdSortedList<T> extends ArrayList<T> implements CdISortedList<T> {
    private final Comparator<T> comparator;

    private static final long serialVersionUID = 4418477650577223943L;

    public CdSortedList(CdSortedList<T> other) {
        super(other);
        this.comparator = other.comparator;
    }

    public CdSortedList(Comparator<T> comparator) {
        super();
        this.comparator = comparator;
    }

    public CdSortedList(Comparator<T> comparator, int size) {
        super(size);
        this.comparator = comparator;
    }

    @Override
    public @Nullable T last() {
        return isEmpty() ? null : get(size() - 1);
    }

    @Override
    public boolean add(T t) {
        // Example: in [1,3,3,5], adding 4 gives val -4, so the slot is 3. Adding 3 may land on
        // index 1 or 2, and addInternal moves past both to index 3.
        final int val = Collections.binarySearch(this, t, comparator);
        if (val >= 0) {
            addInternal(val + 1, t);
        } else {
            addInternal(-val - 1, t);
        }
        return true;
    }

    @Override
    public boolean addIfMissing(T t) {
        // An item the comparator ranks equal counts as present even when equals() differs.
        final int val = Collections.binarySearch(this, t, comparator);
        if (val >= 0) {
            return false;
        } else {
            addInternal(-val - 1, t);
            return true;
        }
    }
    /**
     * Returns the index where t landed, and appends when the walk reaches the end. Example: adding
     * 6 to [1,3,5] starts at 3 and appends.
     */
    private int addInternal(int pos, T t) {
        for (; pos < size() && comparator.compare(t, get(pos)) == 0; pos++);
        if (pos >= size()) {
            super.add(t);
            return size() - 1;
        } else {
            super.add(pos, t);
            return pos;
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        for (T item : c) {
            add(item);
        }
        // Returns true for any non-empty input, since each add always inserts.
        return !c.isEmpty();
    }

    /**
     * Linear scan by equals(), unlike contains, which only checks comparator order.
     */
    public boolean containsSlow(Object o) {
        return super.indexOf(o) >= 0;
    }

    @Override
    public boolean contains(Object o) {
        return Collections.binarySearch(this, o, (Comparator<? super Object>) comparator) >= 0;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean remove(Object o) {
        throw new CdNotImplementedProgrammingException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new CdNotImplementedProgrammingException();
    }

    @Override
    public boolean removeLastItem() {
        return !isEmpty() && super.remove(size() - 1) != null;
    }

    @Override
    public long getLongSize() {
        return size();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new CdNotImplementedProgrammingException();
    }

    /**
     * With duplicates, this is whichever match the search hits, not necessarily the first.
     */
    @Override
    public int indexOf(Object o) {
        final int pos = Collections.binarySearch(this, o, (Comparator<? super Object>) comparator);
        return pos < 0 ? -1 : pos;
    }

    public ArrayList<T> asArrayList() {
        return new ArrayList<>(this);
    }
}
