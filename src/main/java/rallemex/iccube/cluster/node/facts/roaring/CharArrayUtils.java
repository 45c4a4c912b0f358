package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdArrayUtils;

import java.util.Arrays;

/**
 * Growth helpers for char arrays, in the style of ArrayList, where the caller tracks the used
 * size.
 */
public abstract class CharArrayUtils extends CdArrayUtils {
    private static final int DEFAULT_CAPACITY = 10;

    private static final char[] EMPTY_ELEMENTDATA = {};

    /**
     * Default constructor.
     */
    private CharArrayUtils() {
    }

    /**
     * <p>
     * Creates a char[] with the supplied size.
     * </p>
     *
     * @param iSize the size of the array.
     */
    public static char[] create(int iSize) {
        return new char[iSize];
    }

    /**
     * <p>
     * Stores the item at position size, growing the array when it is full.
     * </p>
     *
     * @param items the array.
     * @param size  the number of items in use.
     * @param item  the item to store.
     *
     * @return the array holding the item.
     */
    public static char[] add(char[] items, int size, final char item) {
        // Growth happens only when size equals the length. The caller must therefore pass size no
        // greater than items.length; a larger size fails on the store.
        if (size == items.length) {
            items = grow(items, size + 1);
        }

        items[size] = item;

        // The returned array may be a new one, so callers must keep the result.
        return items;
    }

    private static char[] grow(char[] items, int minCapacity) {
        final int oldCapacity = items.length;

        if (oldCapacity > 0) {
            return Arrays.copyOf(items, newLength(oldCapacity, minCapacity));
        }

        // An empty array jumps straight to at least DEFAULT_CAPACITY, for example 10 for the first
        // add, instead of growing one slot at a time.
        return new char[Math.max(DEFAULT_CAPACITY, minCapacity)];
    }

    /**
     * Returns the shared empty array when size is 0, the input itself when it is already exact,
     * and otherwise a copy.
     */
    public static char[] trimToSize(final char[] items, final int size) {
        return (size < items.length) ?
            (size == 0) ?
                EMPTY_ELEMENTDATA :
                Arrays.copyOf(items, size) : items;
    }
}
