/*
 * Reports total and free physical memory and swap space in bytes, plus the OS name and
 * architecture, from the platform OperatingSystemMXBean. Each memory getter is looked up by
 * reflection once, during class initialization, through setupMethod. A method is kept only if it
 * is found on the extended management interface, its declaring class is a subtype of the standard
 * bean, and a trial call returns a Long. A getter whose method was not kept, or whose later call
 * fails, returns -1.
 */
package rallemex.common.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class CdOperatingSystemUtils {

    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * osBean is declared above these fields, so it is already initialized when their initializers
     * call setupMethod, which invokes methods on it.
     */
    @Nullable
    private static final Method totalPhysicalMemorySize = setupMethod("getTotalPhysicalMemorySize");
    @Nullable
    private static final Method freePhysicalMemorySize = setupMethod("getFreePhysicalMemorySize");

    @Nullable
    private static final Method totalSwapSpaceSize = setupMethod("getTotalSwapSpaceSize");
    @Nullable
    private static final Method freeSwapSpaceSize = setupMethod("getFreeSwapSpaceSize");


    @Nullable
    static Method setupMethod(String methodName) {
        try {
            Method method = CdClassUtils.getMethod("com.sun.management.OperatingSystemMXBean", methodName);
            if (method == null) {
                return null;
            }
            // The method is later invoked on osBean, so its declaring class must be a subtype of
            // the standard bean interface.
            if (!OperatingSystemMXBean.class.isAssignableFrom(method.getDeclaringClass())) {
                return null;
            }

            // try it once to make sure it works on this platform
            Object value = method.invoke(osBean);

            if (!(value instanceof Long)) {
                return null;
            }

            return method;
        } catch (Exception e) {
            // if it fails, sorry, we are not able to detect total/free physical memory
            return null;
        }
    }

    /**
     * @return amount of bytes
     */
    public static long getTotalPhysicalMemorySize() {
        return value(totalPhysicalMemorySize);
    }

    /**
     * @return amount of bytes
     */
    public static long getFreePhysicalMemorySize() {
        return value(freePhysicalMemorySize);
    }

    /**
     * @return amount of bytes
     */
    public static long getTotalSwapSpaceSize() {
        return value(totalSwapSpaceSize);
    }

    /**
     * @return amount of bytes
     */
    public static long getFreeSwapSpaceSize() {
        return value(freeSwapSpaceSize);
    }

    public static String getName() {
        return osBean.getName();
    }

    public static String getArch() {
        return osBean.getArch();
    }

    /**
     * -1 stands for unknown: there is no method, the result is not a Long, or the call threw.
     */
    private static long value(@Nullable Method method) {
        if (method != null) {
            try {
                Object value = method.invoke(osBean);
                if (!(value instanceof Long)) {
                    return -1;
                }
                return (Long) value;
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }
}
