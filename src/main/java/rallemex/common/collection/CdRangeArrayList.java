/*
 * Presents the inclusive integer range start..end as an int list, computing each value from its
 * index instead of storing it.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import java.util.function.Supplier;

public class CdRangeArrayList implements CdIIntArrayList {

    /**
     * Measured once when the class loads, from a throwaway instance; sizeOf() reports this for
     * every range.
     */
    protected static long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new CdRangeArrayList(1, 1));

    final int start;
    final int end;

    public CdRangeArrayList(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int getInt(int idx) {
        // Example: for [3:5], idx 0, 1 and 2 give 3, 4 and 5.
        return start + idx;
    }

    @Override
    public int size() {
        // Both ends count, so [3:5] has 3 elements and start == end has one.
        return end - start + 1;
    }

    @Override
    public long sizeOf() {
        return SHALLOW_SIZE_OF;
    }

    @Override
    public void trimToSize() {

    }

    @Override
    public CdIIntArrayList toMutable(Supplier<CdIIntArrayList> constructor) {
        // Fills a new list from the supplier with this range's values through pushAllValues and
        // returns what that call gives back.
        return pushAllValues(constructor.get());
    }

    @Override
    public String toString() {
        return "[" + start + ":" + end + "]";
    }
}
