/*
 * Builds one role's permissions for a dimension by asking the schema member filter, once in the
 * constructor, which of the dimension's hierarchies it accepts, and creating a hierarchy
 * permission for each accepted one. Later queries only look up that map, so changes made to the
 * filter after construction are not seen here. Hierarchies are never reported invisible. A
 * hierarchy missing from the map is either given full access, when it has request scope, or
 * rejected with an authorization exception.
 */
package rallemex.iccube.authorizationx.flat.permissions.dimension;

import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorizationx.flat.permissions.hierarchy.OlapRoleFlatHierarchyRegularPermissions;
import rallemex.iccube.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaMemberFilter;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyAllPermissions;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;

import java.util.HashMap;
import java.util.Map;

public class OlapRoleFlatDimensionRegularPermissions implements IOlapDimensionPermission {
  private OlapDimension dimension;
  /**
   * Keyed by hierarchy instance and holding only accepted hierarchies, so key presence is the
   * whole authorization test.
   */
  private final Map<OlapHierarchy, IOlapHierarchyPermission> authorizedHierarchiesPermissions;

  public OlapRoleFlatDimensionRegularPermissions(OlapDimension dimension, OlapRoleFlatSchemaMemberFilter memberFilter) {
    this.authorizedHierarchiesPermissions = new HashMap<>();
    this.dimension = dimension;
    for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
      if (memberFilter.isAccepting(hierarchy)) {
        authorizedHierarchiesPermissions.put(hierarchy, new OlapRoleFlatHierarchyRegularPermissions(hierarchy, memberFilter));
      }
    }
  }

  @Override
  public OlapDimension getDimension() {
    return dimension;
  }

  @Override
  public boolean isHierarchyInvisible(OlapHierarchy hierarchy) {
    return false;
  }

  @Override
  public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
    return authorizedHierarchiesPermissions.containsKey(hierarchy);
  }

  @Override
  public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy) {
    // A map miss covers both denied hierarchies and hierarchies that do not belong to this
    // dimension; only the scope decides between granting all permissions and throwing.
    IOlapHierarchyPermission perms = authorizedHierarchiesPermissions.get(hierarchy);
    if (perms == null) {
      OlapHierarchyScope scope = hierarchy.getScope();
      if (scope == OlapHierarchyScope.REQUEST) {
        // authorize request hierarchies by default
        return new OlapRoleHierarchyAllPermissions(hierarchy);
      }
      throw new OlapRoleAuthorizationRuntimeException( //
        "The hierarchy [" + ONames.name4Log(hierarchy) + "]" + //
        " in dimension [" + ONames.name4Log(dimension) + "] is not authorized");
    }
    return perms;
  }
}
