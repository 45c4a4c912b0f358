package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdArrayUtils;

import java.util.Arrays;

/**
 * Growth helpers for int arrays; same contract as the char version.
 */
public abstract class IntArrayUtils extends CdArrayUtils {
    private static final int DEFAULT_CAPACITY = 10;

    private static final int[] EMPTY_ELEMENTDATA = {};

    /**
     * Default constructor.
     */
    private IntArrayUtils() {
    }

    /**
     * <p>
     * Creates a int[] with the supplied size.
     * </p>
     *
     * @param iSize the size of the array.
     */
    public static int[] create(int iSize) {
        return new int[iSize];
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
    public static int[] add(int[] items, int size, final int item) {
        // The caller must pass size no greater than items.length. The returned array may be new
        // and must replace the caller's reference.
        if (size == items.length) {
            items = grow(items, size + 1);
        }

        items[size] = item;

        return items;
    }

    private static int[] grow(int[] items, int minCapacity) {
        final int oldCapacity = items.length;

        if (oldCapacity > 0) {
            return Arrays.copyOf(items, newLength(oldCapacity, minCapacity));
        }

        // The first add to an empty array allocates at least DEFAULT_CAPACITY slots.
        return new int[Math.max(DEFAULT_CAPACITY, minCapacity)];
    }

    /**
     * A size of 0 yields the shared empty array. Since it is shared, it must not be written to.
     */
    public static int[] trimToSize(final int[] items, final int size) {
        return (size < items.length) ?
            (size == 0) ?
                EMPTY_ELEMENTDATA :
                Arrays.copyOf(items, size) : items;
    }
}
