/*
 * Single-method predicate on a bare file name, used when listing local file names.
 */
package rallemex.iccube.fs;

@FunctionalInterface
public interface OlapFileNameFilter {
    boolean accept(String name);
}
