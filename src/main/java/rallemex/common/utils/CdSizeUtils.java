package rallemex.common.utils;

import java.util.Locale;

/**
 * Formats byte counts for logs and statistics, e.g. 1536 gives "1.50 KB".
 */
public abstract class CdSizeUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private CdSizeUtils() {
    }

    public static String format(double size) {
        return format(Locale.US, size);
    }

    /**
     * Units are powers of 1024; sizes below 1 KB, and negative ones, are given in bytes.
     */
    public static String format(Locale locale, double size) {
        if (size < 1024) {
            // The cast truncates toward zero: 1023.9 gives "1023 B", and -1.5 gives "-1 B".
            return (long) size + " B";
        }
        double value = size;
        int unit = 0;
        // Stops at EB, so larger sizes stay in EB; e.g. 2^70 bytes gives "1024.00 EB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(locale, "%.2f %s", value, UNITS[unit]);
    }
}
