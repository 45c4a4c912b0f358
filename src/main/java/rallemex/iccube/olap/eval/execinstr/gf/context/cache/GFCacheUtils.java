/*
 * Checks that a cached scalar matches a freshly computed one and throws when their underlying
 * values differ. Array values are compared element by element through the typed Arrays.equals
 * overloads; any other value goes through equals.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.cache;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;

public abstract class GFCacheUtils {

    public static boolean ASSERT_CONSISTENCY = false;

    /**
     * Unwraps both entities with asValue and returns normally when they agree; on mismatch it
     * throws a RuntimeException naming the tuple and both entities.
     */
    public static void assertCachedValue(Object tuple, OlapScalarEntity cached, OlapScalarEntity computed) {
        Object cachedN = cached.asValue();
        Object computedN = computed.asValue();
        boolean equal;
        // Both sides must be arrays to take the element-wise path; if only one side is an array,
        // the comparison falls through to equals.
        if (cachedN.getClass().isArray() && computedN.getClass().isArray()) {
            equal = arrayEquals(cachedN, computedN);
        } else {
            equal = cachedN.equals(computedN);
        }
        if (!equal) {
            throw new RuntimeException("unexpected cached value [" + tuple + "] [" + cached + "] [" + computed + "]");
        }
    }

    /**
     * Returns true only when both arrays share the same element type and hold equal contents; for
     * example an int[] and a long[] holding the same numbers return false. The float and double
     * overloads compare bit patterns, so NaN matches NaN but 0.0 and -0.0 differ.
     */
    private static boolean arrayEquals(Object cachedNativeValue, Object computedNativeValue) {
        if (cachedNativeValue instanceof float[] && computedNativeValue instanceof float[]) {
            return Arrays.equals((float[]) cachedNativeValue, (float[]) computedNativeValue);
        }
        if (cachedNativeValue instanceof double[] && computedNativeValue instanceof double[])
            return Arrays.equals((double[]) cachedNativeValue, (double[]) computedNativeValue);
        if (cachedNativeValue instanceof short[] && computedNativeValue instanceof short[]) {
            return Arrays.equals((short[]) cachedNativeValue, (short[]) computedNativeValue);
        }
        if (cachedNativeValue instanceof int[] && computedNativeValue instanceof int[]) {
            return Arrays.equals((int[]) cachedNativeValue, (int[]) computedNativeValue);
        }
        if (cachedNativeValue instanceof long[] && computedNativeValue instanceof long[]) {
            return Arrays.equals((long[]) cachedNativeValue, (long[]) computedNativeValue);
        }
        // Object arrays compare their elements with equals, so nested arrays match only when they
        // are the same instance.
        if (cachedNativeValue instanceof Object[] && computedNativeValue instanceof Object[]) {
            return Arrays.equals((Object[]) cachedNativeValue, (Object[]) computedNativeValue);
        }
        if (cachedNativeValue instanceof boolean[] && computedNativeValue instanceof boolean[]) {
            return Arrays.equals((boolean[]) cachedNativeValue, (boolean[]) computedNativeValue);
        }
        if (cachedNativeValue instanceof byte[] && computedNativeValue instanceof byte[]) {
            return Arrays.equals((byte[]) cachedNativeValue, (byte[]) computedNativeValue);
        }
        if (cachedNativeValue instanceof char[] && computedNativeValue instanceof char[]) {
            return Arrays.equals((char[]) cachedNativeValue, (char[]) computedNativeValue);
        }
        return false;
    }

}
