/*
 * Exposes one public static double that any class can read or reassign.
 */
package rallemex.common.utils;

/**
 * Tidy utils.
 */
public class CdTidyUtils {

    /**
     * Not final, so a reassignment changes it for every caller in the process.
     */
    public static double ASSERT_DOUBLE_DELTA_ERROR = 0.0;
}
