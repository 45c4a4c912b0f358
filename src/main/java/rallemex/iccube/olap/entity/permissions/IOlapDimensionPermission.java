/*
 * Declares per-dimension checks: whether a hierarchy is authorized or invisible, and the nested
 * permission object for a given hierarchy of that dimension.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

public interface IOlapDimensionPermission extends IOlapPermission {
  public OlapDimension getDimension();

  public boolean isHierarchyAuthorized(OlapHierarchy hierarchy);

  public boolean isHierarchyInvisible(OlapHierarchy hierarchy);

  public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy);

}
