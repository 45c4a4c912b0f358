/*
 * Declares the permission checks on one cube: access mode and which measure groups are allowed.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.cube.OlapCube;

public interface IOlapCubePermission extends IOlapPermission {

  public OlapCube getCube();

  public boolean isReadOnly();

  public boolean isReadWrite();

  public boolean isMeasureGroupAuthorized(String name);
}
