/*
 * Public static mutable boolean flags, each false by default, that any code can switch on at run
 * time.
 */
package rallemex.common.tests;

public class CdTestUtils {
    public static boolean CSRF_TOKEN_VALIDATION_OFF = false;
    public static boolean MDX_RESULT_CACHE_ASSERT_CONSISTENCY_ON_ERROR = false;
    public static boolean MDX_DOCUMENTATION_BUILDER = false;
    public static boolean FORCED_TIDY_EVALUATION = false;
    public static boolean FORCED_MAX_SIZE = false;
}
