/*
 * Tells whether the JVM runs on Windows, using Commons Lang's detection.
 */
package rallemex.common.utils;

import org.apache.commons.lang3.SystemUtils;

public abstract class CdOsUtils {

    private CdOsUtils() {
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
}
