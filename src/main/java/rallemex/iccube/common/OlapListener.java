/*
 * Marker interface with no methods for listener types.
 */
package rallemex.iccube.common;

public interface OlapListener {
}
