package rallemex.iccube.authorization.permissions.filter.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link IOlapHierarchyFilter} used to allow all members, thus no filtering.
 * <p>
 * You should check for the default member result being null for the hierarchy from the schema
 */
public class OlapRoleAllHierarchyFilter extends OlapRoleHierarchyFilter {
    /**
     * Accepts every member; the default member may still be redefined and is null when the schema
     * default applies.
     */
    public OlapRoleAllHierarchyFilter(OlapHierarchy hierarchy, @Nullable OlapMember defaultMember) {
        super(hierarchy, defaultMember);
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        return true;
    }
}
