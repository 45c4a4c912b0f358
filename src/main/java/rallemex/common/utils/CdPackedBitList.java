/*
 * Stores a fixed number of ints in a long array at a fixed bit width, each entry held as its
 * offset from minValue. The width is the bit length of maxValue minus minValue, and an entry may
 * straddle two adjacent longs. buildIfCompressing scans another list for its range and returns a
 * packed copy only when the estimated size is not larger than that list's own measured size.
 * Positions that were never set read back as minValue.
 */
package rallemex.common.utils;

import rallemex.common.collection.CdIIntArrayList;
import rallemex.common.system.CdRamUsageEstimator;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class CdPackedBitList implements CdIIntArrayList {
    /**
     * This is the fixed per-instance cost, which sizeOf and estimatedSizeBytes add to the size of
     * the data array.
     */
    private static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(
            new CdPackedBitList(1, 1, 10) // needs to be sth non-degenerate to have the valid bitWidth! -> 10
    );

    protected final long[] data;
    protected final int bitWidth;
    protected final int size;
    protected final int minValue;

    // minValue has to be <= maxValue
    public CdPackedBitList(int size, int maxValue) {
        this(size, 0, maxValue);
    }

    public CdPackedBitList(int size, int minValue, int maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Min/Max mismatch : " + minValue + "/" + maxValue);
        }
        // if there is only one possible value, widen the range so that it can still be stored.
        this.minValue = maxValue == minValue ? (minValue - 1) : minValue;
        // Example: minValue 3 and maxValue 10 give a range of 7, which needs 3 bits; a single
        // value such as 5 becomes minValue 4, with a range of 1 and a width of 1 bit.
        this.bitWidth = 32 - Integer.numberOfLeadingZeros(maxValue - this.minValue);

        this.size = size;

        final long numLongs = getArraySize(size, bitWidth);

        if (isOverSized(numLongs)) {
            throw new IllegalArgumentException(String.format("Requested packed bit list too large: %d elements \u00d7 %d bits", size, bitWidth));
        }

        data = new long[(int) numLongs];

    }

    protected CdPackedBitList(long[] data, int minValue, int bitWidth, int size) {
        this.data = data;
        this.minValue = minValue;
        this.bitWidth = bitWidth;
        this.size = size;
    }


    private static long getArraySize(long size, int bitWidth) {
        // size is a long here, so the product cannot overflow int.
        long totalBits = size * bitWidth;
        // Adding 63 before dividing by 64 rounds up to whole longs: 100 entries of 3 bits take 300
        // bits, which need 5 longs.
        return (totalBits + 63) >> 6;
    }

    private static boolean isOverSized(long numLongs) {
        // The long count must stay within int range, with a margin of 8, so the cast in the
        // constructor loses nothing.
        return numLongs > Integer.MAX_VALUE - 8;
    }

    /**
     * Returns a zeroed list with the same size, range and width, so every entry reads as minValue
     * until it is set.
     */
    public CdPackedBitList newEmpty() {
        return new CdPackedBitList(new long[data.length], minValue, bitWidth, size);
    }

    public static long estimatedSizeBytes(int size, int minValue, int maxValue) {
        // Follows the constructor's width rule: a single-value range costs 1 bit, as the widened
        // range does there.
        int bitWidth = maxValue == minValue ? 1 : 32 - Integer.numberOfLeadingZeros(maxValue - minValue);
        long numLongs = getArraySize(size, bitWidth);
        if (isOverSized(numLongs)) {
            // Long.MAX_VALUE means the list could not be built, so any size comparison rejects it.
            return Long.MAX_VALUE;
        }
        return SHALLOW_SIZE_OF + numLongs * Long.BYTES;
    }

    @Override
    public int set(int index, int value) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }

        if (value < minValue) {
            throw new IllegalArgumentException("Value below expected min value: " + minValue);
        }

        // The mask has the low bitWidth bits set, for example 0b111 for a width of 3.
        final long mask = (-1L) >>> (64 - bitWidth);
        final long deltaValue = value - minValue;
        // checkConsistency
        if ((deltaValue & ~mask) != 0) {
            // A delta above 2^bitWidth - 1 is rejected here rather than silently truncated.
            throw new IllegalArgumentException("Value too large for bit width");
        }

        // long arithmetic; the constructor's size limit keeps total bits under about 2^37, which
        // exceeds the int range.
        final long bitIndex = (long) index * bitWidth;
        final int longIndex = (int) (bitIndex >>> 6);
        final int bitOffset = (int) (bitIndex & 63);
        final long val = deltaValue & mask;

        // cleaning target bits first
        data[longIndex] = (data[longIndex] & ~((( 1L << bitWidth) - 1) << bitOffset )) | val << bitOffset;

        // number of bits crossing the boundary
        int remainingBits = (bitOffset + bitWidth) - 64;
        // Example: with width 3, index 21 starts at bit 63, so the low bit of the entry goes into
        // bit 63 of this long and its upper 2 bits go into the low bits of the next long.
        if (remainingBits > 0) {
            data[longIndex + 1] = ((data[longIndex + 1] & ~maskL(remainingBits)) | (val >>> (bitWidth - remainingBits)));
        }

        // Always returns -1 rather than the previous value.
        return -1;
    }

    @Override
    public int getInt(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }

        // An index past the end reads as 0, not as minValue, instead of throwing.
        if (index >= size) {
            return 0;
        }

        long bitIndex = (long) index * bitWidth;
        int longIndex = (int) (bitIndex >>> (6));
        int bitOffset = (int) (bitIndex & (63));

        long value = data[longIndex] >>> bitOffset;

        // number of bits crossing the boundary
        int remainingBits = (bitOffset + bitWidth) - 64;
        if (remainingBits > 0) {
            // Shifting the next long left by the number of bits already taken puts its low bits
            // directly above them; the mask below then drops anything beyond bitWidth.
            value |= data[longIndex + 1] << (bitWidth - remainingBits);
        }

        final long mask = (-1L) >>> (64 - bitWidth);

        return minValue + (int) (value & mask);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public long sizeOf() {
        return SHALLOW_SIZE_OF + CdRamUsageEstimator.sizeOf(data);
    }

    @Override
    public void trimToSize() {
    }

    /**
     * The mask is capped at bitWidth, so it never clears more of the next long than the entry
     * occupies. A width of 64 is handled separately because Java treats a shift by 64 as a shift
     * by 0.
     */
    private long maskL(int bits) {
        if (bits == 64) {
            return -1L;
        }

        return (1L << Math.min(bits, bitWidth)) - 1L;
    }

    @Nullable
    public static CdPackedBitList buildIfCompressing(CdIIntArrayList intList) {

        int size = intList.size();

        // An empty list would leave min above max; this early exit covers it.
        if (size <= 4 || intList instanceof CdPackedBitList) {
            // Lists of four or fewer entries, and lists that are already packed, are not repacked.
            return null;
        }

        // scan the list for its min / max values.

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int i = 0; i < size; i++) {
            int value = intList.getInt(i);
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        // The list is packed only if the estimate does not exceed the source's measured size;
        // equal sizes still pack.
        if (estimatedSizeBytes(size, min, max) > intList.sizeOf()) {
            return null;
        }

        // if we are here, compression is a gain
        CdPackedBitList packed = new CdPackedBitList(size, min, max);

        for (int i = 0; i < size; i++) {
            packed.set(i, intList.getInt(i));
        }

        return packed;
    }

    @Override
    public CdIIntArrayList toMutable(Supplier<CdIIntArrayList> constructor) {
        CdIIntArrayList list = constructor.get();
        // Fills a fresh list from the supplier with this list's values through pushAllValues.
        return pushAllValues(list);
    }

}
