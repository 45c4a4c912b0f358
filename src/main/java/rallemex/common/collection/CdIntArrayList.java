/*
 * An int list on top of fastutil's IntArrayList. Reads at or past the end return 0, writes past
 * the end grow the list, and memory is reported as the object's shallow size plus its backing
 * array a.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class CdIntArrayList extends IntArrayList implements CdIIntArrayList {
    protected static long SHALLOW_SIZE_OF = -1;

    public CdIntArrayList() {
    }

    public CdIntArrayList(int capacity) {
        super(capacity);
    }

    @Override
    public long sizeOf() {
        // The shallow size is measured once and kept in the static field, which every instance
        // shares; only the array a is measured on each call.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.sizeOf(a);
        return size;
    }

    @Override
    public void trimToSize() {
        super.trim();
    }

    @Override
    public int getInt(int offset) {
        if (offset >= size()) {
            return 0;
        }
        return super.getInt(offset);
    }

    @Override
    public int set(int offset, int val) {
        // Writing past the end extends the list; the gap between the old size and offset is
        // filled with 0.
        if (offset >= size()) {
            ensureCapacity(offset + 1);
            java.util.Arrays.fill(a, size, offset + 1, 0);
            size = offset + 1;
        }
        return super.set(offset, val);
    }

    @Override
    public void ensureCapacity(int capacity) {
        if (capacity > a.length) {
            final int[] tmp = new int[ensureNewSize(a.length, capacity)];
            System.arraycopy(a, 0, tmp, 0, a.length);
            a = tmp;
        }
    }

    public static int ensureNewSize(int size, int newSize) {
        // Grows by half plus one, capped at Integer.MAX_VALUE - 8, but never below the requested
        // size: going from 10 and asking for 12 gives 16, while asking for 40 gives 40.
        return Math.max((int) Math.min(Integer.MAX_VALUE - 8, ((long) size) * 3 / 2 + 1), newSize);
    }
}
