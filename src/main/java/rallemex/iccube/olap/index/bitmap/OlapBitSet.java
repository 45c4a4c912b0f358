package rallemex.iccube.olap.index.bitmap;

import java.util.Arrays;

/**
 * Growable set of non-negative ints held as 64-bit words; equality and hash depend only on the set
 * bits, so sets of different capacity compare equal when they hold the same bits.
 */
public class OlapBitSet {
    /**
     * A word holds 64 bits, so a bit's word is its index shifted right by 6: bit 130 lies in word
     * 2.
     */
    private static final int ADDRESS_BITS_PER_WORD = 6;

    private long[] words;
    /**
     * Number of words in use; the words above it are all zero.
     */
    protected int wordsInUse;

    public OlapBitSet() {
        this.words = new long[1];
        this.wordsInUse = 0;
    }

    /**
     * The words are copied; trailing zero words are not counted as in use.
     */
    public OlapBitSet(long[] words) {
        // An empty array is replaced by a single word, so the words array is never zero length.
        this.words = words.length == 0 ? new long[1] : words.clone();
        // The count starts at the full length so the scan below can walk down from the top: {5, 0,
        // 0} ends with one word in use.
        this.wordsInUse = words.length;
        recalculateWordsInUse();
    }

    public OlapBitSet(OlapBitSet other) {
        // Only the words in use are copied, with room for at least one word even when the source
        // set is empty.
        this.words = Arrays.copyOf(other.words, Math.max(1, other.wordsInUse));
        this.wordsInUse = other.wordsInUse;
    }

    /**
     * AND of the two sets as a new set; neither operand is changed.
     */
    public static OlapBitSet and(OlapBitSet set1, OlapBitSet set2) {
        OlapBitSet res = new OlapBitSet(set1);
        res.and(set2);
        return res;
    }

    private static int wordIndex(int bitIndex) {
        // Callers reject negative indexes first, because a negative index would shift to a
        // negative word index.
        return bitIndex >> ADDRESS_BITS_PER_WORD;
    }

    private void recalculateWordsInUse() {
        int ii;
        // Stops at the highest non-zero word. When every word is zero, the count becomes 0, which
        // isEmpty relies on.
        for (ii = wordsInUse - 1; ii >= 0; ii--) {
            if (words[ii] != 0) {
                break;
            }
        }
        wordsInUse = ii + 1;
    }

    private void expandTo(int wordIndex) {
        int wordsRequired = wordIndex + 1;
        if (words.length < wordsRequired) {
            // Capacity at least doubles, so setting rising indexes one by one copies the array
            // only a logarithmic number of times.
            words = Arrays.copyOf(words, Math.max(2 * words.length, wordsRequired));
        }
        // The count only grows here. The newly counted words are already zero, because words above
        // the count are always zero.
        if (wordsInUse < wordsRequired) {
            wordsInUse = wordsRequired;
        }
    }

    public void set(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);
        }
        int wordIndex = wordIndex(bitIndex);
        expandTo(wordIndex);
        // Java keeps only the low 6 bits of a long shift count, so 1L << 130 is 1L << 2, which is
        // bit 130 within word 2.
        words[wordIndex] |= (1L << bitIndex);
    }

    /**
     * Sets the bit and tells whether it was already set.
     */
    public boolean setX(int bitIndex) {
        // The bit is read before it is set, so the result reflects the state before this call.
        boolean wasSet = get(bitIndex);
        set(bitIndex);
        return wasSet;
    }

    public void clear(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);
        }
        int wordIndex = wordIndex(bitIndex);
        // Bits past the words in use are already clear, so nothing changes and the array is not
        // grown.
        if (wordIndex >= wordsInUse) {
            return;
        }
        words[wordIndex] &= ~(1L << bitIndex);
        // Clearing the last bit of the top word must shrink the count, or equals, isEmpty and
        // hashCode would see a trailing zero word.
        recalculateWordsInUse();
    }

    /**
     * Clears all the bits.
     */
    public void clear() {
        // Only the words in use need zeroing, since the ones above are already zero. The capacity
        // is kept.
        while (wordsInUse > 0) {
            words[--wordsInUse] = 0;
        }
    }

    public boolean get(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);
        }
        int wordIndex = wordIndex(bitIndex);
        // An index past the words in use reads as clear, and the array is not touched.
        return (wordIndex < wordsInUse) && ((words[wordIndex] & (1L << bitIndex)) != 0);
    }

    /**
     * Index of the first set bit at or after fromIndex, or -1 when there is none.
     */
    public int nextSetBit(int fromIndex) {
        if (fromIndex < 0) {
            throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);
        }
        int u = wordIndex(fromIndex);
        if (u >= wordsInUse) {
            return -1;
        }
        // The mask drops the bits below fromIndex in the first word; the shift count is again
        // taken mod 64. For example, fromIndex 67 scans word 1 from bit 3.
        long word = words[u] & (-1L << fromIndex);
        while (true) {
            if (word != 0) {
                return (u * 64) + Long.numberOfTrailingZeros(word);
            }
            if (++u == wordsInUse) {
                return -1;
            }
            word = words[u];
        }
    }

    public int cardinality() {
        int sum = 0;
        for (int ii = 0; ii < wordsInUse; ii++) {
            sum += Long.bitCount(words[ii]);
        }
        return sum;
    }

    public boolean isEmpty() {
        // This holds only because the top word in use is always non-zero.
        return wordsInUse == 0;
    }

    public boolean intersects(OlapBitSet set) {
        // Only words that both sets use can share a bit.
        for (int ii = Math.min(wordsInUse, set.wordsInUse) - 1; ii >= 0; ii--) {
            if ((words[ii] & set.words[ii]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every bit of the given set is also set here.
     */
    public boolean containsAll(OlapBitSet set) {
        return set.isIn(this);
    }

    /**
     * True when every bit of this set is also set in the given one.
     */
    public boolean isIn(OlapBitSet set) {
        // A set using more words has a bit in a word the other set lacks, since its top word is
        // non-zero.
        if (wordsInUse > set.wordsInUse) {
            return false;
        }
        for (int ii = 0; ii < wordsInUse; ii++) {
            if ((words[ii] & ~set.words[ii]) != 0) {
                return false;
            }
        }
        return true;
    }

    public void and(OlapBitSet set) {
        if (this == set) {
            return;
        }
        // Words past the other set's count would be ANDed with zero, so they are cleared and
        // dropped first. This also keeps the loop below within the other set's words.
        while (wordsInUse > set.wordsInUse) {
            words[--wordsInUse] = 0;
        }
        for (int ii = 0; ii < wordsInUse; ii++) {
            words[ii] &= set.words[ii];
        }
        // The AND may zero the top words, so the count is shrunk back.
        recalculateWordsInUse();
    }

    public void or(OlapBitSet set) {
        if (this == set) {
            return;
        }
        // This must be taken before expandTo, which raises wordsInUse to the other set's count.
        int wordsInCommon = Math.min(wordsInUse, set.wordsInUse);
        if (wordsInUse < set.wordsInUse) {
            expandTo(set.wordsInUse - 1);
        }
        for (int ii = 0; ii < wordsInCommon; ii++) {
            words[ii] |= set.words[ii];
        }
        if (wordsInCommon < set.wordsInUse) {
            // The words this set did not use were zero, so copying them equals ORing them. The
            // other set's top word is non-zero, so the count needs no recalculation.
            System.arraycopy(set.words, wordsInCommon, words, wordsInCommon, set.wordsInUse - wordsInCommon);
        }
    }

    /**
     * The words in use, as a copy; new OlapBitSet(getWords()) gives back an equal set.
     */
    public long[] getWords() {
        return Arrays.copyOf(words, wordsInUse);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OlapBitSet)) return false;

        OlapBitSet that = (OlapBitSet) obj;
        // Differing counts mean differing bits, because each top word is non-zero; spare capacity
        // is never compared.
        if (wordsInUse != that.wordsInUse) {
            return false;
        }
        for (int ii = 0; ii < wordsInUse; ii++) {
            if (words[ii] != that.words[ii]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        long h = 1234;
        for (int ii = wordsInUse; --ii >= 0; ) {
            // Weighting each word by its position keeps the same bit pattern in word 0 and in word
            // 1 from hashing alike.
            h ^= words[ii] * (ii + 1);
        }
        // Folds the high half into the low half, so all 64 bits reach the int hash.
        return (int) ((h >> 32) ^ h);
    }

    /**
     * For example {1, 3, 8}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Set bits are visited in ascending order, so the output is sorted.
        for (int ii = nextSetBit(0); ii >= 0; ii = nextSetBit(ii + 1)) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(ii);
        }
        return sb.append('}').toString();
    }
}
