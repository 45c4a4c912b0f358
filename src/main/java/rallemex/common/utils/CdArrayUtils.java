package rallemex.common.utils;

import rallemex.common.collection.CdIntArrayList;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * Стандартные операции над массивами
 *
 */
public abstract class CdArrayUtils {

    /**
     * Shared result for trimming to zero length. A zero-length array has nothing to mutate, so
     * sharing one instance is harmless.
     */
    public static final byte[] EMPTY_BYTE_ELEMENTDATA = {};

    /**
     * Максимальный рамзер массив, но пытаемся расширить массив больше
     * VM (Virtual Machine) sometimes reserve some header words in an array.
     * Attempts to allocate larger arrays may result in OutOfMemoryError: Requested array size exceeds VM limit
     */
    private static final int SOFT_MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;

    /**
     * Byte-array views read little-endian whatever the platform order is. The position is a byte
     * offset, and plain get allows unaligned offsets.
     */
    private static final VarHandle INT_LE_HANDLE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle CHAR_LE_HANDLE = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.LITTLE_ENDIAN);

    protected CdArrayUtils() {}

    /**
     * Calculates a new array length given the current array length and the
     * array length (x) needed to satisfy a capacity requirement.
     *
     * @param oldCapacity current length of the array (old array length)
     * @param minCapacity array length (x) required to satisfy a
     *                    requested increase in capacity
     * @return new array length or x, whichever is larger.  Never
     *         returns a value smaller than x, nor does it return a
     *         value larger than {@link rallemex.common.utils.CdArrayUtils#SOFT_MAX_ARRAY_LENGTH}
     *         unless x is larger than that.
     */
    protected static int newLength(int oldCapacity, int minCapacity) {
        // Preferred growth is half the old length. For example, old 10 and min 12 give 10 + max(2,
        // 5) = 15.
        return newLength(oldCapacity,
                minCapacity - oldCapacity, /* minimum growth */
                oldCapacity >> 1 /* preferred growth */);
    }

    private static int newLength(int oldLength, int minGrowth, int prefGrowth) {
        // advance and increase one by prefGrowth
        int prefLength = oldLength + Math.max(minGrowth, prefGrowth);
        // A non-positive sum, as after int overflow, goes to hugeLength.
        if (0 < prefLength && prefLength <= SOFT_MAX_ARRAY_LENGTH) {
            return prefLength;
        } else {
            // put code cold in a separate method
            return hugeLength(oldLength, minGrowth);
        }
    }

    private static int hugeLength(int oldLength, int minGrowth) {
        int minLength = oldLength + minGrowth;
        // Even the minimum does not fit in an int, so no array can be made.
        if (minLength < 0) { // overflow
            throw new OutOfMemoryError("Required array length " + oldLength + " + " + minGrowth + " is too large");
        } else if (minLength <= SOFT_MAX_ARRAY_LENGTH) {
            // The preferred length overflowed or passed the soft cap, but the minimum fits, so
            // grow to the cap.
            return SOFT_MAX_ARRAY_LENGTH;
        } else {
            // This is above the soft cap but still a valid int. Allocation may still fail with a
            // VM limit error.
            return minLength;
        }
    }

    /**
     * Переводит список int-ов в массив
     *
     * @param ints список элементов
     * @return массив int[]
     */
    public static int[] toIntArray(List<Integer> ints) {
        // Null in gives null out. A null element throws NullPointerException when it is unboxed
        // below.
        if (ints == null) {
            return null;
        }

        int[] array = new int[ints.size()];
        for (int ii = 0; ii < array.length; ii++) {
            array[ii] = ints.get(ii);
        }

        return array;
    }

    /**
     * Обрезает массив по размеру
     *
     * @param items массив
     * @param size  новый размер
     * @return массив заданного размера с первыми элементами из массива итемов
     */
    public static byte[] trimToSize(byte[] items, int size) {
        // If size is at least the length, the same array comes back, not a copy. A negative size
        // makes copyOf throw.
        if (size < items.length) {
            items = (size == 0)
                    ? EMPTY_BYTE_ELEMENTDATA
                    : Arrays.copyOf(items, size);
        }
        return items;
    }

    /**
     * Считывает char из массива байт
     *
     * @param buffer массив байт
     * @param pos    позиция
     * @return char
     */
    public static char getChar(byte[] buffer, int pos) {
        // Reads two bytes at pos, low byte first. For example, 0x34, 0x12 gives 0x1234.
        return (char) CHAR_LE_HANDLE.get(buffer, pos);
    }

    /**
     * Считывает int из массива байт
     *
     * @param buffer массив байт
     * @param pos    позиция
     * @return int
     */
    public static int getInt(byte[] buffer, int pos) {
        // Reads four bytes at pos, low byte first. For example, 01 00 00 00 gives 1.
        return (int) INT_LE_HANDLE.get(buffer, pos);
    }

    /**
     * Расширяет массив по размеру указанному значению
     */
    public static void resizeIfNeeded(IntArrayList list, int newSize) {
        // This only grows, never shrinks. The target size comes from CdIntArrayList.ensureNewSize,
        // not from newSize directly.
        if (newSize > list.size()) {
            int listSize = CdIntArrayList.ensureNewSize(list.size(), newSize);
            // Reserve first so the backing array is reallocated at most once before the size
            // changes. fastutil zero-fills the new slots.
            list.ensureCapacity(listSize);
            list.size(listSize);

        }
    }

    /**
     * Расширяет массив по размеру указанному значению
     */
    public static void resizeIfNeeded(DoubleArrayList list, int newSize) {
        if (newSize > list.size()) {
            int listSize = CdIntArrayList.ensureNewSize(list.size(), newSize);
            list.ensureCapacity(listSize);
            list.size(listSize);

        }
    }

    /**
     * Бинарный поиск
     *
     * @param list  отсортированный список
     * @param value искомое значение
     * @return позицию элемента или -(insert point+1) если нет
     */
    public static int binarySearch(IntArrayList list, int value) {
        // The list must be sorted ascending. Only the first size() slots are searched, because the
        // backing array can be longer.
        return IntArrays.binarySearch(list.elements(), 0, list.size(), value);
    }

    /**
     * Сортировка
     */
    public static void sort(IntArrayList list) {
        // Sorts only the live elements, not spare capacity in the backing array.
        IntArrays.quickSort(list.elements(), 0, list.size());
    }

    /**
     * from is inclusive and to is exclusive, both indexing the backing array. The result is a
     * separate array.
     */
    public static int[] toNativeArray(IntArrayList list, int from, int to) {
        return Arrays.copyOfRange(list.elements(), from, to);
    }
}
