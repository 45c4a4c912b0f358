package rallemex.common.collection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/*********************************
 *A special helper ArrayList for common using
 *********************************/
public class CdArrayList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1609218840809456034L;

    public CdArrayList() {
        super();
    }

    public CdArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /*********************************
     * Sets the specified element at the specified position in this list, expanding the list with NULL items
     * when the index is beyond its size. Operation is not atomically thread safe.
     **********************************/
    @Override
    public T set(int index, T element) {
        // An index past the end grows the list instead of throwing: set(5, x) on a 3-item list
        // adds nulls at 3 and 4, then x at 5.
        if (index >= size()) {
            // Automatically expand the list
            ensureCapacity(index + 1);
            int itemsToAdd = index - size();
            for (int ii = 0; ii < itemsToAdd; ii++) {
                add(null);
            }
            // The element is appended at exactly the requested index, so the return value is the
            // new element rather than a previous one.
            add(element);
            return element;
        } else {
            return super.set(index, element);
        }
    }

    /*********************************
     *
     * @return The element at the specified position in this list, or null if not present
     **********************************/
    @Nullable
    public T getExtra(int index) {
        return getExtra(index, null);
    }

    /*********************************
     *
     * @param offSizeValue the value to be returned when the index is off size
     * @return The element at the specified position in this list, or offSizeValue if not present
     **********************************/
    @Nullable
    public T getExtra(int index, @Nullable T offSizeValue) {
        // Negative indexes are not checked here; they reach super.get and are turned into
        // offSizeValue by the catch below.
        if (index >= size())
            return offSizeValue;
        else
            try {
                return super.get(index);
            } catch (IndexOutOfBoundsException ex) {
                return offSizeValue;
            }
    }

    /*********************************
     * Special add always checks first if this member already in the list, and it'll not add the item if already there
     **********************************/
    public void addIfNotPresent(T member) {
        // Uses equals through contains, so this is a linear scan on every call.
        if (!contains(member)) {
            add(member);
        }
    }

    /**
     * Lists of this size or smaller are sorted with the regular sort.
     */
    private static final int MIN_ARRAY_SORT_GRAN = 1 << 13;

        /*********************************
         * Using Parallel sort of the backing array in place, falling back to the regular sort
        **********************************/
    public void parallelSort(Comparator<? super T> cmp) {
        boolean doSort = false;
        if (size() > MIN_ARRAY_SORT_GRAN) {
            try {
                // Reads ArrayList's private backing array by reflection so the parallel sort
                // happens in place; only the first size() slots are sorted.
                Field unsafeField = ArrayList.class.getDeclaredField("elementData");
                unsafeField.setAccessible(true);
                T[] elementData = (T[]) unsafeField.get(this);
                Arrays.parallelSort(elementData, 0, size(), cmp);
                doSort = true;
            } catch (Exception e) {
                doSort = false;
            }
        }
        if (!doSort) sort(cmp);
    }

    /***
     * Iterate over elements safely by skipping null elements
     */
    @Override
    public void forEach(Consumer<? super T> action) {
        // Nulls are skipped, so the action never receives null; the inherited iterator still fails
        // fast on concurrent modification.
        for (T t : this) {
            if (t != null) {
                action.accept(t);
            }
        }
    }

}
