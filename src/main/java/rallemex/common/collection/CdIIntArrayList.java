package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdPackedBitList;

import java.util.Comparator;
import java.util.function.Supplier;

public interface CdIIntArrayList {
    int getInt(int idx);

    /**
     * Read-only by default; mutable implementations override this and add.
     */
    default int set(int idx, int value) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    int size();

    /***
     *
     * @return estimation of consumed bytes space by the list
     */
    long sizeOf();

    void trimToSize();

    /***
     * Create a mutable version of the object with actual data pushed to it.
     * In case where the implementation is mutable then same object is returned, else a mutable object is created
     */
    default CdIIntArrayList toMutable(Supplier<CdIIntArrayList> constructor) {
        return this;
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    default boolean add(int value) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    default int indexOf(int value) {
        int size = size();

        for (int i = 0; i < size; i++) {
            if (getInt(i) == value)
                return i;
        }

        return -1;
    }

    /**
     * Binary search over the sorted values, reading them through getInt
     */
    default int binarySearch(Integer key, Comparator<Integer> c) {
        int low = 0;
        int high = size() - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = getInt(mid);
            int cmp = c.compare(midVal, key);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // A miss encodes the insertion point as -(point) - 1, matching Collections.binarySearch.
        return -(low + 1);  // key not found.
    }

    /*********************************
     * Add the entire list to the given one
     *
     * @return listToAdd
     **********************************/
    default CdIIntArrayList pushAllValues(CdIIntArrayList listToAdd) {
        for (int i = 0; i < size(); i++) {
            listToAdd.add(getInt(i));
        }

        return listToAdd;
    }

    /***
     * Returns the most compact form of the list: empty, a consecutive range, the trimmed list or a packed bit list
     */
    static CdIIntArrayList trimAndCompress(CdIIntArrayList intList) {
        int size = intList.size();
        if (size == 0) {
            return CdIntEmptyArrayList.INSTANCE;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int former = -1;
        boolean isRange = true;
        for (int i = 0; i < size; i++) {
            int value = intList.getInt(i);
            // A range means strictly ascending by one each step: 5,6,7 qualifies, while 7,6,5 and
            // 5,7 do not.
            if (isRange && i != 0)
                isRange = (former == (value - 1));
            former = value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        if (isRange) {
            // Only the first and last values are kept, since the run is fully defined by them.
            return new CdRangeArrayList(intList.getInt(0), intList.getInt(intList.size() - 1));
        }
        // Trimmed before comparing, so the packed-size estimate is weighed against the real
        // storage.
        intList.trimToSize();
        // Keeps the plain list when packing would not be smaller; otherwise the input list is no
        // longer referenced from the result.
        if (CdPackedBitList.estimatedSizeBytes(size, min, max) > intList.sizeOf()) {
            return intList;
        }
        CdPackedBitList packed = new CdPackedBitList(size, min, max);
        for (int i = 0; i < size; i++)
            packed.set(i, intList.getInt(i));
        return packed;
    }

}
