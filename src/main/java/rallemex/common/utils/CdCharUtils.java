/*
 * Compares single chars while ignoring case.
 */
package rallemex.common.utils;

public abstract class CdCharUtils {

    private CdCharUtils() {
    }

    /**
     * Compares two chars ignoring case, the way String.CASE_INSENSITIVE_ORDER compares each char.
     */
    public static int compareToIgnoreCase(char c1, char c2) {
        if (c1 != c2) {
            c1 = Character.toUpperCase(c1);
            c2 = Character.toUpperCase(c2);
            // Chars that differ after upper-casing are compared again lower-cased, e.g. 'a' vs 'C'
            // gives 'a' - 'c' = -2.
            if (c1 != c2) {
                c1 = Character.toLowerCase(c1);
                c2 = Character.toLowerCase(c2);
                if (c1 != c2) {
                    return c1 - c2;
                }
            }
        }
        return 0;
    }
}
