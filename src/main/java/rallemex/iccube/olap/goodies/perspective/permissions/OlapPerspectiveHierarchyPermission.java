/*
 * Applies the perspective's level visibility to one hierarchy's role permissions. A level is
 * authorized when it is visible and the role allows it. It is invisible when it is hidden but the
 * role allows it. The default member comes straight from the role.
 */
package rallemex.iccube.olap.goodies.perspective.permissions;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;

public class OlapPerspectiveHierarchyPermission implements IOlapHierarchyPermission {
    private OlapHierarchy hierarchy;
    private final IOlapHierarchyPermission permissions;
    private final OlapPerspective perspective;

    public OlapPerspectiveHierarchyPermission(final OlapHierarchy hierarchy, final IOlapDimensionPermission permissions,
                                              final OlapPerspective perspective) {
        this.hierarchy = hierarchy;
        this.perspective = perspective;
        // The hierarchy permission is taken from the dimension permission once, at construction.
        this.permissions = permissions.getHierarchyPermission(hierarchy);
    }

    @Override
    public OlapHierarchy getHierarchy() {
        return this.hierarchy;
    }

    @Override
    public OlapMember getDefaultMember() {
        return this.permissions.getDefaultMember(); 
    }

    @Override
    public boolean isLevelAuthorized(final OlapLevel level) {
        return this.isLevelAccepted(level) && this.permissions.isLevelAuthorized(level);
    }

    @Override
    public boolean isLevelInvisible(final OlapLevel level) {
        // Example: a level the perspective hides but the role allows is invisible and not
        // authorized. A level the role does not allow is neither.
        return !this.isLevelAccepted(level) && this.permissions.isLevelAuthorized(level);
    }

    /**
     * The only place the perspective is consulted about levels, so both checks above share one
     * visibility rule.
     */
    private boolean isLevelAccepted(final OlapLevel level) {
        return this.perspective.isLevelVisible(level);
    }
}
