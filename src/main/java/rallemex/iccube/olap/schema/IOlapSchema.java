/*
 * Read-only schema view exposing a name and whether any dimensions and cubes exist.
 */
package rallemex.iccube.olap.schema;

public interface IOlapSchema {
    String getName();
    boolean hasDimensions();
    boolean hasCubes();
}
