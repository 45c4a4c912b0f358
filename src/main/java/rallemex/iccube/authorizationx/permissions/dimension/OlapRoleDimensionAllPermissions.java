/*
 * Dimension permission that authorizes every hierarchy of its dimension and answers each hierarchy
 * query with that hierarchy's own all-permissions object.
 */
package rallemex.iccube.authorizationx.permissions.dimension;

import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import java.util.ArrayList;

public class OlapRoleDimensionAllPermissions extends OlapRoleDimensionPermissions {
    // =================================================================================================================
    // METHODS

    public OlapRoleDimensionAllPermissions(OlapDimension dimension) {
        super(dimension);
    }

    @Override
    public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
        // Returns true for any hierarchy passed in, without checking that it belongs to this
        // dimension.
        return true;
    }

    @Override
    public Iterable<OlapRoleHierarchyPermissions> getHierarchyPermissions() {
        // A new list is built on every call, in the order returned by getHierarchies, with one
        // entry per hierarchy.
        var permissions = new ArrayList<OlapRoleHierarchyPermissions>();
        for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
            permissions.add(hierarchy.getAllPermissions());
        }
        return permissions;
    }

    @Override
    public OlapRoleHierarchyPermissions getHierarchyPermission(OlapHierarchy hierarchy) {
        // Any hierarchy passed in, even one from another dimension, gets its own all-permissions.
        return hierarchy.getAllPermissions();
    }
}
