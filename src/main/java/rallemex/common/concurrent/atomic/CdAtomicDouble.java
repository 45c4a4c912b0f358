package rallemex.common.concurrent.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Double stored as raw IEEE bits in an AtomicLong so updates are atomic without locking.
 */
public class CdAtomicDouble implements Serializable {
    private static final long serialVersionUID = -506228726867480030L;

    protected static final long ZERO = toLong(0.0);

    protected final AtomicLong bits;

    public CdAtomicDouble() {
	this(0.0);
    }

    public CdAtomicDouble(double value) {
        super ();
        bits = new AtomicLong(toLong(value));
    }

    public static long toLong(double v) {
	return Double.doubleToLongBits(v);
    }

    public static double toDouble(long v) {
	return Double.longBitsToDouble(v);
    }

    /**
     * @return The last value successfully stored by calling set or the value passed as an argument to the constructor.
     *   Returns 0.0 if none.
     */
    public final double get() {
	return toDouble(bits.get());
    }

    public final void set(double newValue) {
	bits.set(toLong(newValue));
    }

    public final double getAndSet(double newValue ) {
	return toDouble(bits.getAndSet(toLong(newValue)));
    }

    /**
     * Compares bit patterns, not numeric values: 0.0 does not match -0.0, while a NaN matches the
     * identical NaN bits.
     */
    public boolean compareAndSet(double expect, double update) {
	return bits.compareAndSet(toLong(expect), toLong(update));
    }

    private boolean compareAndSetLongDouble(long expect, double update) {
	return bits.compareAndSet(expect, toLong(update));
    }

    /**
     * Atomically adds the given value to the current value.
     * @param delta - The value to add
     * @return The previous value
     */
    public final double getAndAdd(double delta) {
	// Retries until no other thread changed the bits between the read and the swap; each failure
	// recomputes from the newly read value.
	while (true) {
            long currentAsLong = bits.get();
            double currentAsDouble = toDouble(currentAsLong);
            double next = currentAsDouble + delta;
            // Compares against the bits actually read, so NaN and -0.0 current values still
            // succeed.
            if (compareAndSetLongDouble(currentAsLong, next)) {
        	return currentAsDouble;
            }
        }
    }

    /**
     * Atomically adds the given value to the current value.
     * @param delta - The value to add
     */
    public void add(double delta) {
	while (true) {
            long currentAsLong = bits.get();
            double currentAsDouble = toDouble(currentAsLong);
            if (compareAndSetLongDouble(currentAsLong, currentAsDouble + delta)) {
        	return;
            }
        }
    }

    /**
     * Atomically adds the given value to the current value.
     * @param delta - The value to add
     * @return The updated value
     */
    public double addAndGet(double delta) {
	while (true) {
            long currentAsLong = bits.get();
            double currentAsDouble = toDouble(currentAsLong);
            double next = currentAsDouble + delta;
            if (compareAndSetLongDouble(currentAsLong, next)) {
        	return next;
            }
        }
    }

    /**
     * Stores the bits of positive zero.
     */
    public final void clear() {
	bits.set(ZERO);
    }
}
