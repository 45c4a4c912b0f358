package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Array helpers missing from java.util.Arrays.
 */
public abstract class CdArrays {

    /**
     * Abstract with a private constructor, so it can be neither instantiated nor subclassed.
     */
    private CdArrays() {
    }

    /**
     * Lexicographic order: the first differing item decides, and a shorter array that is a prefix
     * of the other comes first. Null items come first.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int compareTo(Comparable[] a1, Comparable[] a2) {
        final int length = Math.min(a1.length, a2.length);
        for (int ii = 0; ii < length; ii++) {
            final Comparable c1 = a1[ii];
            final Comparable c2 = a2[ii];
            // Also skips a position where both items are null, so two nulls count as equal.
            if (c1 == c2) {
                continue;
            }
            if (c1 == null) {
                return -1;
            }
            if (c2 == null) {
                return 1;
            }
            final int cmp = c1.compareTo(c2);
            if (cmp != 0) {
                return cmp;
            }
        }
        // All shared positions are equal, so length decides: [a] comes before [a, b].
        return Integer.compare(a1.length, a2.length);
    }

    /**
     * Both argument orders give the same result.
     */
    public static boolean contains(Object[] array, @Nullable Object item) {
        return indexOf(array, item) != -1;
    }

    public static boolean contains(@Nullable Object item, Object[] array) {
        return indexOf(array, item) != -1;
    }

    /**
     * Index of the first item equal to the given one, or -1.
     */
    public static int indexOf(Object[] array, @Nullable Object item) {
        for (int ii = 0; ii < array.length; ii++) {
            // The given item's equals is used, with array items as its argument.
            if (item == null ? array[ii] == null : item.equals(array[ii])) {
                return ii;
            }
        }
        return -1;
    }

    public static int indexOf(int[] array, int item) {
        for (int ii = 0; ii < array.length; ii++) {
            if (array[ii] == item) {
                return ii;
            }
        }
        return -1;
    }

    public static int indexOf(double[] array, double item) {
        for (int ii = 0; ii < array.length; ii++) {
            // Double.compare finds NaN and tells 0.0 from -0.0, which == would not.
            if (Double.compare(array[ii], item) == 0) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Returns the item at the index, or null when the index is outside of the array.
     */
    @Nullable
    public static <T> T getNullable(T[] array, int index) {
        // A negative index also gives null instead of throwing.
        return index >= 0 && index < array.length ? array[index] : null;
    }

    public static <T> void swap(T[] array, int i, int j) {
        final T tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

    /**
     * A modifiable list holding the items of the array; a null array gives an empty list.
     */
    public static <T> List<T> asList(@Nullable T[] array) {
        // Copied into an ArrayList so add and remove work, unlike the fixed-size view of
        // Arrays.asList.
        return array != null ? new ArrayList<>(Arrays.asList(array)) : new ArrayList<>();
    }

    /**
     * Element-wise equality of two lists; two nulls are equal.
     */
    public static boolean equals(@Nullable List<?> l1, @Nullable List<?> l2) {
        if (l1 == l2) {
            return true;
        }
        if (l1 == null || l2 == null || l1.size() != l2.size()) {
            return false;
        }
        for (int ii = 0; ii < l1.size(); ii++) {
            final Object o1 = l1.get(ii);
            final Object o2 = l2.get(ii);
            if (o1 == null ? o2 != null : !o1.equals(o2)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(double[][] a1, double[][] a2) {
        return Arrays.deepEquals(a1, a2);
    }

    public static double[][] copy(double[][] array) {
        final double[][] copy = new double[array.length][];
        for (int ii = 0; ii < array.length; ii++) {
            // Rows are cloned one level deep; null rows stay null.
            copy[ii] = array[ii] != null ? array[ii].clone() : null;
        }
        return copy;
    }

    public static float[][] copy(float[][] array) {
        final float[][] copy = new float[array.length][];
        for (int ii = 0; ii < array.length; ii++) {
            copy[ii] = array[ii] != null ? array[ii].clone() : null;
        }
        return copy;
    }

    /**
     * Binary search of the key in the sorted range [fromIndex, toIndex) of the array, comparing
     * with comparator.compare(item, key). Returns the index of the key when found, else
     * -(insertion point) - 1, as Arrays.binarySearch does.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int binarySearch(int[] array, int fromIndex, int toIndex, Object key, Comparator comparator) {
        int low = fromIndex;
        // toIndex is exclusive; an empty range returns -(fromIndex + 1).
        int high = toIndex - 1;
        while (low <= high) {
            // The unsigned shift keeps mid correct even when low + high overflows int.
            final int mid = (low + high) >>> 1;
            final int cmp = comparator.compare(array[mid], key);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // E.g., a key above every item of [0, 3) gives -4.
        return -(low + 1);
    }

    /**
     * Returns the positions 0 .. size-1 sorted with the comparator of positions; the sort is
     * stable, so positions that compare equal keep their order. For example, sizes [4, 1, 2]
     * compared by size give [1, 2, 0].
     */
    public static int[] sortedBubblePositions(int size, IntBinaryOperator comparator) {
        // A size of 0 gives an empty array; the comparator is never called.
        final int[] positions = new int[size];
        for (int ii = 0; ii < size; ii++) {
            positions[ii] = ii;
        }
        boolean swapped;
        do {
            swapped = false;
            for (int ii = 0; ii < size - 1; ii++) {
                // Only strictly greater pairs swap, which keeps equal positions in order. The cost
                // grows with the square of size.
                if (comparator.applyAsInt(positions[ii], positions[ii + 1]) > 0) {
                    final int tmp = positions[ii];
                    positions[ii] = positions[ii + 1];
                    positions[ii + 1] = tmp;
                    swapped = true;
                }
            }
        } while (swapped);
        return positions;
    }

    public static String toString(double[][] array) {
        return Arrays.deepToString(array);
    }

    /**
     * Same as Arrays.deepToString, but the text stops with "..." once it is longer than maxSize.
     */
    public static String toString(double[][] array, int maxSize) {
        final StringBuilder sb = new StringBuilder("[");
        for (int ii = 0; ii < array.length; ii++) {
            if (ii > 0) {
                sb.append(", ");
            }
            // Checked before each item, so the text can run past maxSize by the last item
            // appended.
            if (sb.length() > maxSize) {
                return sb.append("...]").toString();
            }
            // The nested array gets only the remaining budget; once none is left it prints as
            // "[...]". A null row prints as "null".
            sb.append(toString(array[ii], maxSize - sb.length()));
        }
        return sb.append("]").toString();
    }

    public static String toString(@Nullable double[] array, int maxSize) {
        return array == null ? "null" : toString(array.length, ii -> array[ii], maxSize);
    }

    public static String toString(@Nullable Object[] array, int maxSize) {
        return array == null ? "null" : toString(array.length, ii -> array[ii], maxSize);
    }

    private static String toString(int length, IntFunction<Object> item, int maxSize) {
        final StringBuilder sb = new StringBuilder("[");
        for (int ii = 0; ii < length; ii++) {
            if (ii > 0) {
                sb.append(", ");
            }
            if (sb.length() > maxSize) {
                return sb.append("...]").toString();
            }
            sb.append(item.apply(ii));
        }
        return sb.append("]").toString();
    }
}
