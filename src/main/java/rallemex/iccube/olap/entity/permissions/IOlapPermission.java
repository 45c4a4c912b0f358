/*
 * Common marker type for the permission interfaces; it declares no methods.
 */
package rallemex.iccube.olap.entity.permissions;

public interface IOlapPermission {
}
