/*
 * Grants a role a hierarchy through one OlapRoleAllHierarchyFilter built with no default member,
 * returned as the same instance on every call.
 */
package rallemex.iccube.authorizationx.permissions.hierarchy;

import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleAllHierarchyFilter;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleHierarchyFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

public class OlapRoleHierarchyAllPermissions extends OlapRoleHierarchyPermissions {
    private final OlapRoleHierarchyFilter hierarchyFilter;

    public OlapRoleHierarchyAllPermissions(OlapHierarchy hierarchy) {
        super(hierarchy);
        // Passes null where the default-member variant passes a chosen member; the inherited
        // getDefaultMember reports whatever this filter returns for it.
        this.hierarchyFilter = new OlapRoleAllHierarchyFilter(hierarchy, null);
    }

    @Override
    public OlapRoleHierarchyFilter getHierarchyFilter() {
        return this.hierarchyFilter;
    }
}
