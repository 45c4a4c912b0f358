/*
 * Declares an empty interface that can serve only as a marker type.
 */
package rallemex.common.utils;

public interface CdJson {
}
