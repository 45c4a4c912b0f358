/*
 * Abstract hierarchy permissions that only forward the hierarchy, leaving getHierarchyFilter to
 * subclasses.
 */
package rallemex.iccube.authorizationx.permissions.hierarchy;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

public abstract class OlapRoleHierarchyRegularPermissions extends OlapRoleHierarchyPermissions {
    public OlapRoleHierarchyRegularPermissions(OlapHierarchy hierarchy) {
        super(hierarchy);
    }
}
