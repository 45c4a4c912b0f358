/*
 * Marker interface with no members, extended by OlapNameIdentifiable.
 */
package rallemex.iccube.olap.util;

public interface OlapIdentifiable {

}
