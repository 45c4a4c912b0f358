/*
 * An open-addressing hash index from keys of type T to non-negative ints that stores only the
 * ints: each slot holds the value plus one, and 0 marks an empty slot. Subclasses hash a key or a
 * stored value and decide whether a key matches a stored value, so keys are compared through what
 * the int refers to and are never kept in the table. Lookups probe linearly from the masked hash,
 * and the extra slot n holds the null key's entry.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import java.util.function.IntConsumer;

public abstract class CdObject2IntHollowMap<T> {
    protected static final int defRetValue = -1;
    static final int DEFAULT_INITIAL_SIZE = 16;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;
    static final float FAST_LOAD_FACTOR = 0.5f;
    static final float VERY_FAST_LOAD_FACTOR = 0.25f;
    private static final int INT_PHI = -1640531527;
    private static long SHALLOW_SIZE_OF = -1;
    /**
     * Slots 0 to n - 1 form the power-of-two table; slot n is reserved for the null key and is
     * never reached by hashing, since positions are masked with n - 1.
     */
    protected transient int[] key;
    protected final transient int minN;
    protected transient int mask;
    protected transient boolean containsNullKey;
    protected transient int n;
    protected transient int maxFill;
    protected final float f;
    protected int size;

    public CdObject2IntHollowMap(int expected, float f) {
        if (!(f <= (float) 0) && !(f > (float) 1)) {
            if (expected < 0) {
                throw new IllegalArgumentException("The expected number of elements must be nonnegative");
            } else {
                this.f = f;
                // With the defaults, 16 / 0.75 is 21.3, rounded up to 22 and then to the power of
                // two 32, so n is 32, mask 31 and maxFill 24.
                this.minN = this.n = arraySize(expected, f);
                this.mask = this.n - 1;
                this.maxFill = maxFill(this.n, f);
                this.key = new int[this.n + 1];
            }
        } else {
            throw new IllegalArgumentException("Load factor must be greater than 0 and smaller than or equal to 1");
        }
    }

    public CdObject2IntHollowMap() {
        this(DEFAULT_INITIAL_SIZE, DEFAULT_LOAD_FACTOR);
    }

    public CdObject2IntHollowMap(float f) {
        this(DEFAULT_INITIAL_SIZE, f);
    }

    public int get(T k) {
        if (size == 0) return defRetValue;
        if (k == null) {
            return this.containsNullKey ? this.key[this.n] - 1 : defRetValue;
        } else {
            int[] key = this.key;
            int pos;
            int curr;
            // A slot of 0 ends the probe: because entries are stored plus one, no stored entry is
            // ever 0.
            if ((curr = key[pos = hashOnKey(k) & this.mask]) == 0) {
                return defRetValue;
            } else if (_equals(k, curr)) {
                return key[pos] - 1;
            } else {
                while ((curr = key[pos = pos + 1 & this.mask]) != 0) {
                    if (_equals(k, curr)) {
                        return key[pos] - 1;
                    }
                }
                return defRetValue;
            }
        }
    }

    public int put(T k, int v) {
        // Values must be non-negative so that the stored value plus one is at least 1 and never
        // reads as an empty slot.
        if (v < 0)
            throw new IllegalArgumentException(Integer.toString(v));
        final int pos = find(k);
        // find encodes a missing key as minus (slot plus one), so free slot 0 comes back as -1 and
        // is turned back into 0 here.
        if (pos < 0) {
            insert(-pos - 1, v + 1);
            return defRetValue;
        } else {
            return this.key[pos];
        }
    }

    public int size() {
        return this.size;
    }

    private int _hashOnKey(int idx) {
        return hashOnKey(idx - 1);
    }

    protected abstract int hashOnKey(int idx);

    protected abstract int hashOnKey(T k);

    private boolean _equals(T k, int idx) {
        return equals(k, idx - 1);
    }

    protected abstract boolean equals(T k, int idx);

    private int find(T k) {
        if (k == null) {
            return this.containsNullKey ? this.n : -(this.n + 1);
        } else {
            int[] key = this.key;
            int pos;
            int curr;
            if ((curr = key[pos = hashOnKey(k) & this.mask]) == 0) {
                return -(pos + 1);
            } else if (_equals(k, curr)) {
                return pos;
            } else {
                while ((curr = key[pos = pos + 1 & this.mask]) != 0) {
                    if (_equals(k, curr)) {
                        return pos;
                    }
                }
                return -(pos + 1);
            }
        }
    }

    private void insert(int pos, int v) {
        if (pos == this.n) {
            this.containsNullKey = true;
        }
        this.key[pos] = v;
        // The size before incrementing is compared. With n 32 and maxFill 24, the 25th entry
        // triggers growth to arraySize(26), which is 64.
        if (this.size++ >= this.maxFill) {
            this.rehash(arraySize(this.size + 1, this.f));
        }
    }

    private void rehash(int newN) {
        int[] key = this.key;
        int mask = newN - 1;
        var newKey = new int[newN + 1];
        int i = this.n;
        // The null key lives outside the hashed range and is not moved here; it is copied to the
        // reserved slot of the new array after the loop.
        int j = this.realSize();
        // Walks the old table from the top down, skipping empty slots, until all realSize non-null
        // entries have moved. Each is rehashed through _hashOnKey and placed at the first free
        // slot found by linear probing.
        while (j-- != 0) {
            do {
                --i;
            } while (key[i] == 0);

            int pos;
            if (newKey[pos = _hashOnKey(key[i]) & mask] != 0) {
                while (newKey[pos = pos + 1 & mask] != 0) ;
            }

            newKey[pos] = key[i];
        }

        newKey[newN] = key[this.n];
        this.n = newN;
        this.mask = mask;
        this.maxFill = maxFill(this.n, this.f);
        this.key = newKey;
    }

    public void forEachKey(IntConsumer consumer) {
        if (containsNullKey) {
            consumer.accept(0);
        }
        for (int pos = n; pos-- != 0; ) {
            int key = this.key[pos];
            if (key != 0) {
                consumer.accept(key - 1);
            }
        }
    }

    private int realSize() {
        return this.containsNullKey ? this.size - 1 : this.size;
    }

    protected int secondHash(int hashcCode) {
        return mix(hashcCode);
    }

    public boolean trim() {
        int l = arraySize(this.size, this.f);
        // Nothing is done when the smallest fitting table is no smaller than the current one.
        // Because rehash allocates before changing any field, a failed allocation leaves the map
        // intact and returns false.
        if (l >= this.n || this.size > maxFill(l, this.f)) {
            return true;
        } else {
            try {
                rehash(l);
                return true;
            } catch (OutOfMemoryError cantDoIt) {
                return false;
            }
        }
    }

    private static long nextPowerOfTwo(long x) {
        if (x == 0L) {
            return 1L;
        } else {
            // Smears the highest set bit of x - 1 into every lower bit and adds one, so 22 becomes
            // 32 while 32 stays 32.
            --x;
            x |= x >> 1;
            x |= x >> 2;
            x |= x >> 4;
            x |= x >> 8;
            x |= x >> 16;
            return (x | x >> 32) + 1L;
        }
    }

    private static int arraySize(int expected, float f) {
        long s = Math.max(2L, nextPowerOfTwo((long) Math.ceil((double) ((float) expected / f))));
        if (s > 1073741824L) {
            throw new IllegalArgumentException("Too large (" + expected + " expected elements with load factor " + f + ")");
        } else {
            return (int) s;
        }
    }

    private static int maxFill(int n, float f) {
        // Capping at n - 1 keeps at least one slot empty so every probe loop ends; with f 1 and n
        // 16 this gives 15.
        return Math.min((int) Math.ceil((double) ((float) n * f)), n - 1);
    }

    public static int mix(int x) {
        // Multiplies by the same constant as INT_PHI and folds the high 16 bits into the low ones,
        // so masking with a small table still depends on the high bits.
        int h = x * -1640531527;
        return h ^ h >>> 16;
    }

    public long sizeOf() {
        // Measured once and cached in a static field shared by every subclass; only the key array
        // is measured on each call.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.sizeOf(key);
        return size;
    }
}
