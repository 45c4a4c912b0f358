package rallemex.common.utils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the JVM and the system properties: processors, sleeping, garbage collection and the
 * release of memory-mapped buffers.
 */
public abstract class CdSystemUtils {

    private CdSystemUtils() {
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String availableProcessorsForLogs() {
        return String.valueOf(availableProcessors());
    }

    /**
     * Sleeps without throwing; an interruption ends the sleep and keeps the thread's interrupt
     * flag set.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requests a garbage collection and waits up to ms milliseconds for a collector to report it.
     */
    public static void callGC(long ms) {
        final long before = gcCount();
        System.gc();
        // Wall-clock deadline. If the JVM ignores System.gc, the whole ms is spent waiting.
        final long end = System.currentTimeMillis() + ms;
        // The interrupt check ends the wait: with the flag set, sleep returns at once and the loop
        // would spin until the deadline.
        while (gcCount() == before && System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
            sleep(10);
        }
    }

    private static long gcCount() {
        long count = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionCount returns -1 when a collector does not report it; the value is
            // clamped so that it cannot lower the sum.
            count += Math.max(0, bean.getCollectionCount());
        }
        return count;
    }

    public static String getStringProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        final String value = System.getProperty(name);
        // Only "true", in any case and after trimming, gives true; e.g. "yes" gives false.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /**
     * Releases the memory (and the file) behind a direct buffer right away instead of waiting for
     * the buffer to be garbage collected; the buffer must not be used afterwards. Failures are
     * logged.
     */
    public static void unmap(Logger logger, @Nullable ByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            return;
        }
        try {
            // Looked up by reflection because sun.misc.Unsafe is not a public API. invokeCleaner
            // rejects duplicates and slices, and that failure lands in the catch.
            final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            final Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            final Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            invokeCleaner.invoke(theUnsafe.get(null), buffer);
        } catch (Exception ex) {
            logger.warn("could not unmap the buffer : " + ex);
        }
    }
}
