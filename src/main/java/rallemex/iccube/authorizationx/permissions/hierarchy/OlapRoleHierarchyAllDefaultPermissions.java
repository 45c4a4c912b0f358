/*
 * Grants a role a hierarchy with a chosen default member by building one
 * OlapRoleAllHierarchyFilter from the hierarchy and that member. getHierarchyFilter hands back
 * this same instance on every call, and the base class reads the redefined default member from it.
 */
package rallemex.iccube.authorizationx.permissions.hierarchy;

import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleAllHierarchyFilter;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleHierarchyFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

public class OlapRoleHierarchyAllDefaultPermissions extends OlapRoleHierarchyPermissions {
    private final OlapRoleHierarchyFilter hierarchyFilter;

    public OlapRoleHierarchyAllDefaultPermissions(OlapHierarchy hierarchy, OlapMember defaultMember) {
        super(hierarchy);
        // Built once here, so the default member is fixed for the life of this object.
        this.hierarchyFilter = new OlapRoleAllHierarchyFilter(hierarchy, defaultMember);
    }

    @Override
    public OlapRoleHierarchyFilter getHierarchyFilter() {
        return this.hierarchyFilter;
    }
}
