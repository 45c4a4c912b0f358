package rallemex.common.concurrent.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Array of doubles stored as raw IEEE bits in an AtomicLongArray so each slot updates atomically.
 */
public class CdAtomicDoubleArray implements Serializable {
    private static final long serialVersionUID = -4313569665223679390L;

    protected static final long ZERO = toLong(0.0);

    protected final AtomicLongArray bits;

    public CdAtomicDoubleArray(int length) {
        super ();
        bits = new AtomicLongArray(length);
        // The bits of 0.0 are all zero, so this only restates the default value.
        for (int idx = 0; idx < length; idx++) {
            bits.set(idx, ZERO);
        }
    }

    /**
     * Copies slot by slot; the copy is not one atomic snapshot if other threads write meanwhile.
     */
    private CdAtomicDoubleArray(AtomicLongArray bits) {
	super ();
	int length = bits.length();
	this.bits = new AtomicLongArray(length);
	for (int idx = 0; idx < length; idx++) {
	    this.bits.set(idx, bits.get(idx));
	}
    }

    public CdAtomicDoubleArray duplicate() {
	return new CdAtomicDoubleArray(bits);
    }

    /**
     * New array with every slot negated; slots holding positive zero are left at positive zero
     * rather than turned into -0.0.
     */
    public CdAtomicDoubleArray opposite() {
	CdAtomicDoubleArray clone = new CdAtomicDoubleArray(bits.length());
	int len = bits.length();
	for (int idx = 0; idx < len; idx++) {
	    long bit = bits.get(idx);
	    if (bit != ZERO) {
		clone.set(idx, -toDouble(bit));
	    }
	}
	return clone;
    }

    public static long toLong(double v) {
	return Double.doubleToLongBits(v);
    }

    public static double toDouble(long v) {
	return Double.longBitsToDouble(v);
    }

    public final int length() {
	return bits.length();
    }

    /**
     * @return The current value at the given index.
     *   Returns 0.0 if none was stored.
     */
    public final double get(int idx) {
	return toDouble(bits.get(idx));
    }

    public final void set(int i, double newValue) {
	bits.set(i, toLong(newValue));
    }

    public final double getAndSet(int i, double newValue ) {
	return toDouble(bits.getAndSet(i, toLong(newValue)));
    }

    /**
     * Compares bit patterns, so 0.0 and -0.0 differ and identical NaN bits match.
     */
    public boolean compareAndSet(int i, double expect, double update) {
	return bits.compareAndSet(i, toLong(expect), toLong(update));
    }

    public boolean compareAndSetLongDouble(int i, long expect, double update) {
	return bits.compareAndSet(i, expect, toLong(update));
    }

    /**
     * Atomically adds the given value to the current value.
     * @param delta - The value to add
     * @return The previous value
     */
    public final double getAndAdd(int i, double delta) {
	// Retries until the slot is unchanged between read and swap; each failure recomputes from the
	// newly read value.
	while (true) {
            long currentAsLong = bits.get(i);
            double currentAsDouble = toDouble(currentAsLong);
            double next = currentAsDouble + delta;
            if (compareAndSetLongDouble(i, currentAsLong, next)) {
        	return currentAsDouble;
            }
        }
    }

    /**
     * Atomically adds the given value to the current value.
     * @param delta - The value to add
     */
    public void add(int idx, double delta) {
	while (true) {
            long currentAsLong = bits.get(idx);
            double currentAsDouble = toDouble(currentAsLong);
            if (compareAndSetLongDouble(idx, currentAsLong, currentAsDouble + delta)) {
        	return;
            }
        }
    }

    /**
     * Atomically adds the given value to the current value, treating NaN as no value:
     * a NaN delta is ignored and a NaN current value is replaced by the delta.
     * @param delta - The value to add
     */
    public void addWithNaNasNull(int idx, double delta) {
	if (Double.isNaN(delta)) return;

	while (true) {
            long currentAsLong = bits.get(idx);
            double currentAsDouble = toDouble(currentAsLong);
            // A NaN slot is treated as empty and takes the delta, e.g. NaN then 2.5 gives 2.5, not
            // NaN.
            if (compareAndSetLongDouble(idx, currentAsLong, Double.isNaN(currentAsDouble) ? delta : currentAsDouble + delta)) {
        	return;
            }
        }
    }

    /**
     * Atomically adds the given value to the current value.
     * @param delta - The value to add
     * @return The updated value
     */
    public double addAndGet(int i, double delta) {
	while (true) {
            long currentAsLong = bits.get(i);
            double currentAsDouble = toDouble(currentAsLong);
            double next = currentAsDouble + delta;
            if (compareAndSetLongDouble(i, currentAsLong, next)) {
        	return next;
            }
        }
    }

    public void clear() {
	int len = bits.length();
	// Each slot is reset on its own; the whole clear is not atomic against concurrent writers.
	for (int idx = 0; idx < len; idx++) {
	    bits.set(idx, ZERO);
	}
    }
}
