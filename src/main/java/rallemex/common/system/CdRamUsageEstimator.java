package rallemex.common.system;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * RamUsageEstimator
 */
public abstract class CdRamUsageEstimator {
    /**
     * A value of -1 means not computed yet. Each cache fills on first use and is read and written
     * without synchronisation.
     */
    private static long SHALLOW_SIZE_OF_ARRAY    =   -1;

    private static long SIZE_OF_BOOLEAN    =   -1;
    private static long SIZE_OF_SHORT      =   -1;
    private static long SIZE_OF_INT        =   -1;
    private static long SIZE_OF_LONG       =   -1;
    private static long SIZE_OF_FLOAT      =   -1;
    private static long SIZE_OF_DOUBLE     =   -1;

    private static long SIZE_OF_LOCAL_DATE      = -1;
    private static long SIZE_OF_LOCAL_DATE_TIME = -1;

    /**
     * Size of object in memory
     *
     * @param obj object
     * @return size
     */
    public static long shallowSizeOf(@Nullable Object obj) {
	if (obj == null) {
	    return 0;
	}

	Class<?> clazz = obj.getClass();

	if (clazz.isPrimitive()) {
	    return CdVirtualMachine.PRIMITIVE_SIZES.get(clazz);
	}

	if (clazz.isArray()) {
	    // Arrays must go through the array overloads.
	    throw new RuntimeException("internal error : shallowSizeOf does not expect an array");
	}

	// Starts from the header. When field offsets are used, the max taken in adjustForField makes
	// this a lower bound.
	long size = CdVirtualMachine.NUM_BYTES_OBJECT_HEADER;

	// add size of all the non-static fields of the class hierarchy
	while (clazz != null) {
	    // getDeclaredFields excludes inherited fields, which is why the loop climbs the
	    // superclasses.
	    Field[] fields = clazz.getDeclaredFields();

	    for (Field field : fields) {
		if (!Modifier.isStatic(field.getModifiers())) {
		    size =  adjustForField(size, field);
		}
	    }

	    clazz = clazz.getSuperclass();
	}

	return alignObjectSize(size);
    }

    /**
     * Get shallow size of array
     *
     * @param arr
     *            array
     * @return shallow size
     */
    public static long shallowSizeOf(Object[] arr) {
	// Example: with a 16-byte header, 4-byte references and 8-byte alignment, 3 elements give 28,
	// rounded up to 32.
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + (long) CdVirtualMachine.NUM_BYTES_OBJECT_REF * arr.length);
    }

    /**
     * Round the size up to the object alignment.
     *
     * @param size size
     * @return aligned size
     */
    public static long alignObjectSize(long size) {
	// Rounds up to a multiple of the alignment. With alignment 8, 17 becomes 24 and 16 stays 16.
	size += (long) CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT - 1L;
	return size - (size % CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT);
    }

    /**
     * Adjust for field and return.
     *
     * @param sizeSoFar sizeSoFar
     * @param field     field
     * @return size including the field
     */
    private static long adjustForField(long sizeSoFar, final Field field) {
	long offsetPlusSize;

	final Class<?> type      = field.getType();
	// Primitive fields are sized from the table, and every reference field counts as one
	// reference.
	final int      fieldSize = type.isPrimitive() ? CdVirtualMachine.PRIMITIVE_SIZES.get(type) : CdVirtualMachine.NUM_BYTES_OBJECT_REF;

	// if the field offset is available, use it
	if (CdVirtualMachine.OBJECT_FIELD_OFFSET_METHOD != null) {
	    try {
		// Number accepts either an int or a long result from the offset method.
		offsetPlusSize = ((Number)CdVirtualMachine.OBJECT_FIELD_OFFSET_METHOD.invoke(CdVirtualMachine.THE_UNSAFE, field)).longValue() + fieldSize;
		return Math.max(sizeSoFar, offsetPlusSize);
	    }
	    catch (Exception ex) {
		// The message names the class and field so a failing field can be found.
		throw new RuntimeException("internal error : RAM usage error [" + field.getDeclaringClass().getName() + '#' + field.getName() + ']', ex);
	    }
	}

	// no offset is accessible, so just increment the size by the field's size!
	return sizeSoFar + fieldSize;
    }

    /**
     * Get size of ArrayList
     *
     * @param arr arraylist
     * @return size
     */
    public static long shallowSizeOfEx(@Nullable ArrayList arr) {
	if (arr == null) {
	    return 0;
	}

	// The ArrayList object's own size is computed on the first call and reused. The backing array
	// is estimated from size(), not capacity, and the total is left unaligned.
	long size = SHALLOW_SIZE_OF_ARRAY != -1 ? SHALLOW_SIZE_OF_ARRAY : (SHALLOW_SIZE_OF_ARRAY = CdRamUsageEstimator.shallowSizeOf(arr));

	size += CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + (long) CdVirtualMachine.NUM_BYTES_OBJECT_REF * arr.size();

	return size;
    }

    /**
     * Get size of byte array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(byte[] arr) {
	// Counts one byte per element.
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + arr.length);
    }

    /**
     * Get size of boolean array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(boolean[] arr) {
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + arr.length);
    }

    /**
     * Get size of char array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(char[] arr) {
	// Counts two bytes per char.
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 2L * arr.length);
    }

    /**
     * Get size of string
     *
     * @param arr string
     * @return size
     */
    public static long sizeOf(String arr) {
	// Estimated as a char array of the string's length. The String object itself is not counted.
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 2L * arr.length());
    }

    /**
     * Get size of short array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(short[] arr) {
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 2L * arr.length);
    }

    /**
     * Get size of int array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(int[] arr) {
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 4L * arr.length);
    }

    /**
     * Get size of float array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(float[] arr) {
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 4L * arr.length);
    }

    /**
     * Get size of long array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(long[] arr) {
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 8L * arr.length);
    }

    /**
     * Get size of double array
     *
     * @param arr array
     * @return size
     */
    public static long sizeOf(double[] arr) {
	return alignObjectSize((long) CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 8L * arr.length);
    }

    /**
     * Get size of Boolean
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(Boolean obj) {
	// Every Boolean has the same shallow size, so the first result is cached. A null argument on
	// the first call caches 0 for good.
	return SIZE_OF_BOOLEAN != -1 ? SIZE_OF_BOOLEAN : (SIZE_OF_BOOLEAN = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of Short
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(Short obj) {
	return SIZE_OF_SHORT != -1 ? SIZE_OF_SHORT : (SIZE_OF_SHORT = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of Integer
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(Integer obj) {
	// Values in the shared cache range count as 0 because those instances already exist. A null
	// argument throws on unboxing.
	if ((obj >= CdVirtualMachine.INTEGER_CACHE_MIN_VALUE) && (obj <= CdVirtualMachine.INTEGER_CACHE_MAX_VALUE)) {
	    return 0;
	}

	return SIZE_OF_INT != -1 ? SIZE_OF_INT : (SIZE_OF_INT = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of Long
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(Long obj) {
	// Values in the shared cache range count as 0 because those instances already exist. A null
	// argument throws on unboxing.
	if ((obj >= CdVirtualMachine.LONG_CACHE_MIN_VALUE) && (obj <= CdVirtualMachine.LONG_CACHE_MAX_VALUE)) {
	    return 0;
	}

	return SIZE_OF_LONG != -1 ? SIZE_OF_LONG : (SIZE_OF_LONG = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of Float
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(Float obj) {
	return SIZE_OF_FLOAT != -1 ? SIZE_OF_FLOAT : (SIZE_OF_FLOAT = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of Double
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(Double obj) {
	return SIZE_OF_DOUBLE != -1 ? SIZE_OF_DOUBLE : (SIZE_OF_DOUBLE = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of LocalDate
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(LocalDate obj) {
	// The first result is cached for all instances. A null argument on the first call caches 0.
	return SIZE_OF_LOCAL_DATE != -1 ? SIZE_OF_LOCAL_DATE : (SIZE_OF_LOCAL_DATE = CdRamUsageEstimator.shallowSizeOf(obj));
    }

    /**
     * Get size of LocalDateTime
     *
     * @param obj object
     * @return size
     */
    public static long sizeOf(LocalDateTime obj) {
	return SIZE_OF_LOCAL_DATE_TIME != -1 ? SIZE_OF_LOCAL_DATE_TIME : (SIZE_OF_LOCAL_DATE_TIME = CdRamUsageEstimator.shallowSizeOf(obj));
    }
}
