/*
 * Empty interface with no members, usable only as a type marker.
 */
package rallemex.common.utils;

public interface CdProperties {
}
