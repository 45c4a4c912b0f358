package rallemex.common.system;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import com.sun.management.HotSpotDiagnosticMXBean;
import org.jetbrains.annotations.Nullable;

/**
 * Memory layout of the running JVM (reference, header and alignment sizes), as used to estimate
 * the RAM taken by objects. The values are read from the HotSpot diagnostic bean when available,
 * else the 64-bit defaults are used.
 */
public abstract class CdVirtualMachine {

    public static final String JVM_INFO_STRING = "[JVM: " + System.getProperty("java.vm.name") + ", "
        + System.getProperty("java.vm.version") + ", " + System.getProperty("java.vm.vendor") + "]";

    public static final String JAVA_INFO_STRING = "[Java: " + System.getProperty("java.version") + ", "
        + System.getProperty("java.vendor") + ", " + System.getProperty("os.arch") + "]";

    public static final int NUM_BYTES_OBJECT_REF;
    public static final int NUM_BYTES_OBJECT_HEADER;
    public static final int NUM_BYTES_ARRAY_HEADER;
    public static final int NUM_BYTES_OBJECT_ALIGNMENT;

    /**
     * Size of each primitive type, e.g. int.class gives 4.
     */
    public static final Map<Class<?>, Integer> PRIMITIVE_SIZES;

    /**
     * Values that Integer.valueOf and Long.valueOf return from a shared cache.
     */
    public static final int INTEGER_CACHE_MIN_VALUE = -128;
    /**
     * Follows the system property that sizes the Integer cache; the Long cache has no such
     * setting, so its bounds are fixed.
     */
    public static final int INTEGER_CACHE_MAX_VALUE = Integer.getInteger("java.lang.Integer.IntegerCache.high", 127);
    public static final long LONG_CACHE_MIN_VALUE = -128;
    public static final long LONG_CACHE_MAX_VALUE = 127;

    /**
     * sun.misc.Unsafe and its objectFieldOffset(Field) method, giving the exact field offsets;
     * null when not accessible.
     */
    @Nullable
    public static final Object THE_UNSAFE;
    @Nullable
    public static final Method OBJECT_FIELD_OFFSET_METHOD;

    private static final boolean HOTSPOT_BEAN;

    static {
        // Class objects are unique, so identity lookups are enough.
        final Map<Class<?>, Integer> sizes = new IdentityHashMap<>();
        sizes.put(boolean.class, 1);
        sizes.put(byte.class, 1);
        sizes.put(char.class, 2);
        sizes.put(short.class, 2);
        sizes.put(int.class, 4);
        sizes.put(float.class, 4);
        sizes.put(double.class, 8);
        sizes.put(long.class, 8);
        PRIMITIVE_SIZES = Collections.unmodifiableMap(sizes);

        // A missing property counts as 64-bit.
        final boolean is64Bit = !"32".equals(System.getProperty("sun.arch.data.model"));

        boolean hotspotBean = false;
        // The 64-bit defaults assume compressed oops, compressed class pointers and 8-byte
        // alignment.
        boolean compressedOops = is64Bit;
        boolean compressedClassPointers = is64Bit;
        int objectAlignment = 8;
        try {
            final HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            // Options read before a failing one keep their read value; only the flag stays false.
            compressedOops = Boolean.parseBoolean(bean.getVMOption("UseCompressedOops").getValue());
            compressedClassPointers = Boolean.parseBoolean(bean.getVMOption("UseCompressedClassPointers").getValue());
            objectAlignment = Integer.parseInt(bean.getVMOption("ObjectAlignmentInBytes").getValue());
            hotspotBean = true;
        } catch (Exception | LinkageError ignored) {
            // not a HotSpot JVM: the defaults are kept
        }
        HOTSPOT_BEAN = hotspotBean;

        NUM_BYTES_OBJECT_REF = is64Bit && !compressedOops ? 8 : 4;
        // Mark word plus class pointer: 8 + 4 = 12 when class pointers are compressed, 8 + 8 = 16
        // otherwise.
        NUM_BYTES_OBJECT_HEADER = is64Bit ? (compressedClassPointers ? 12 : 16) : 8;
        // The array length adds 4 bytes, rounded up to the alignment: 12 + 4 = 16 stays 16, and 16
        // + 4 = 20 becomes 24 with 8-byte alignment.
        NUM_BYTES_ARRAY_HEADER = align(NUM_BYTES_OBJECT_HEADER + 4, objectAlignment);
        NUM_BYTES_OBJECT_ALIGNMENT = objectAlignment;

        Object theUnsafe = null;
        Method objectFieldOffset = null;
        // Both stay null together when Unsafe or its method is missing or, under module
        // encapsulation, not accessible.
        try {
            final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            final Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            theUnsafe = field.get(null);
            objectFieldOffset = unsafeClass.getMethod("objectFieldOffset", Field.class);
        } catch (Exception | LinkageError ignored) {
            theUnsafe = null;
            objectFieldOffset = null;
        }
        THE_UNSAFE = theUnsafe;
        OBJECT_FIELD_OFFSET_METHOD = objectFieldOffset;
    }

    private CdVirtualMachine() {
    }

    /**
     * True when the memory layout was read from the JVM itself rather than guessed.
     */
    public static boolean isSupportedJVM() {
        return HOTSPOT_BEAN;
    }

    private static int align(int size, int alignment) {
        return ((size + alignment - 1) / alignment) * alignment;
    }
}
