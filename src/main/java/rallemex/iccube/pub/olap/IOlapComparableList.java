/*
 * Indexed, read-only view of comparable values in which any element may be null. Only size and get
 * are abstract; the defaults add typed access by casting, iteration, and a single-pass statistics
 * summary.
 */
package rallemex.iccube.pub.olap;

import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public interface IOlapComparableList<T extends Comparable> extends IOlapScalar {
    int size();

    /**
     * Alias for size, so both names always give the same count.
     */
    default int length() {
        return size();
    }

    @Nullable
    T get(int index);

    /**
     * A plain cast: an element of another type, such as an Integer, throws ClassCastException,
     * while null passes through as null.
     */
    default @Nullable Double getAsDouble(int index) {
        T value = get(index);
        return (Double) value;
    }

    default @Nullable String getAsString(int index) {
        T value = get(index);
        return (String) value;
    }

    default @Nullable LocalDate getAsDate(int index) {
        T value = get(index);
        return (LocalDate) value;
    }

    default @Nullable LocalDateTime getAsDateTime(int index) {
        T value = get(index);
        return (LocalDateTime) value;
    }

    default void forEach(final Consumer<? super T> action) {
        // Checks the action before any element is read; null elements are still passed to the
        // action.
        Objects.requireNonNull(action);
        int sz = size();
        for (int i = 0; i < sz; i++) {
            T value = get(i);
            action.accept(value);
        }
    }

    /**
     * Null elements are skipped and are not counted. On a tie the first element found is kept as
     * min or max. sum stays null when no element is a Number. Example with Integers [3, null, 1,
     * 2]: count 3, min 1, max 3, sum Integer 6, sum2 14.0.
     */
    default Stats<T> stats() {
        T min = null;
        T max = null;
        int sz = size();
        int count = 0;
        Number sum = null;
        double sum2 = 0;
        for (int i = 0; i < sz; i++) {
            T t = get(i);
            if (t != null) {
                count++;
                min = min == null ? t : (t.compareTo(min) > 0 ? min : t);
                max = max == null ? t : (t.compareTo(max) < 0 ? max : t);

                if (t instanceof Number n) {
                    sum = (sum == null) ? n : addNumbers(sum, n);
                    sum2 += n.doubleValue()*n.doubleValue();
                }
            }
        }
        return new Stats<>(min, max, count, sum, sum2);
    }

    /**
     * The result widens to the widest operand type, so Integer plus Long gives a Long. Any other
     * Number type, such as Short, goes through intValue, and int addition wraps, so
     * Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
     */
    private static Number addNumbers(Number a, Number b) {
        if (a instanceof Double || b instanceof Double) {
            return a.doubleValue() + b.doubleValue();
        }
        if (a instanceof Float || b instanceof Float) {
            return a.floatValue() + b.floatValue();
        }
        if (a instanceof Long || b instanceof Long) {
            return a.longValue() + b.longValue();
        }
        return a.intValue() + b.intValue();
    }

    /**
     * Result of stats(): sum may be null when no element is a Number, and sum2 is always a double
     * sum of squares.
     */
    record Stats<T>(T min, T max, int count, Number sum, double sum2) {

    }
}
