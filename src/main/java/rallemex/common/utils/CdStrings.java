/*
 * Declares an empty interface with no members in the utils package.
 */
package rallemex.common.utils;

public interface CdStrings {

}
