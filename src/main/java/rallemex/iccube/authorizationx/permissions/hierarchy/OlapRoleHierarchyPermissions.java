/*
 * Base for a role's permissions on one hierarchy: it keeps the hierarchy, authorizes every level
 * and hides none, and leaves the filter to subclasses. The default member is not stored but read
 * on each request from that filter, so each subclass decides it through the filter it builds.
 */
package rallemex.iccube.authorizationx.permissions.hierarchy;

import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleHierarchyFilter;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleHierarchyPermissions implements IOlapHierarchyPermission {
    private final OlapHierarchy hierarchy;

    public OlapRoleHierarchyPermissions(OlapHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public OlapHierarchy getHierarchy() {
        return this.hierarchy;
    }

    @Override
    public boolean isLevelAuthorized(OlapLevel level) {
        return true;
    }

    @Override
    public boolean isLevelInvisible(OlapLevel level) {
        return false;
    }

    public abstract OlapRoleHierarchyFilter getHierarchyFilter();

    @Nullable
    @Override
    public OlapMember getDefaultMember() {
        // Subclasses must return a non-null filter, since it is dereferenced at once; the member
        // it yields may be null, as @Nullable declares.
        OlapRoleHierarchyFilter hierarchyFilter = getHierarchyFilter();
        return hierarchyFilter.getRedefinedDefaultMember();
    }

    @Override
    public String toString() {
        return ONames.name4Log(hierarchy);
    }
}
