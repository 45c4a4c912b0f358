/*
 * Static case-insensitive equality and a matching hash, shared by the case-insensitive map, set
 * and name list.
 */
package rallemex.iccube.olap.util;

public abstract class OlapCaseInsensitiveName {

    public static boolean equals(final String left, final String right) {
        return left.equalsIgnoreCase(right);
    }

    public static int hashCode(final String name) {
        return name.toLowerCase().hashCode();
    }

}
