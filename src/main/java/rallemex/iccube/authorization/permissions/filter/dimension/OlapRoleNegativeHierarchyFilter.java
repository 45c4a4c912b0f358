package rallemex.iccube.authorization.permissions.filter.dimension;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * An implementation of {@link IOlapHierarchyFilter} that filter out members specified from a selection.
 * <p>
 * For that, the set of selected members expands to their children, in a static way.
 */
public class OlapRoleNegativeHierarchyFilter extends OlapRoleHierarchyFilter {
    /**
     * Bitmap of the unique hierarchy member indexes of the denied members.
     */
    private final MutableRoaringBitmap deniedMembers;

    /**
     * The denied set is computed once here, so later changes to the hierarchy are not reflected in
     * this filter.
     */
    public OlapRoleNegativeHierarchyFilter(OlapCalculatedMemberManager calcMembers, OlapHierarchy hierarchy, @Nullable OlapMember defaultMember, OlapIterator<? extends OlapMember> selection) {
        super(hierarchy, defaultMember);
        this.deniedMembers = setupDeniedMembers(calcMembers, hierarchy, defaultMember, toList(selection));
    }

    private static MutableRoaringBitmap setupDeniedMembers(OlapCalculatedMemberManager calcMembers, OlapHierarchy hierarchy, @Nullable OlapMember defaultMember, List<? extends OlapMember> selection) {
        var denied = new MutableRoaringBitmap();

        for (OlapMember member : selection) {
            // Each selected member is expanded through getChildrenR, so denying a member also
            // denies what that call returns beneath it.
            var children = member.getChildrenR(null, null, true);
            children.reset();

            var child = (OlapMember) null;
            while ((child = children.next()) != null)
                denied.add(child.getUniqueHierarchyMemberIndex());
        }

        // Compresses runs of consecutive indexes to shrink the bitmap before it becomes read-only
        // in use.
        denied.runOptimize();

        return denied;
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        // hierarchy will always match at this point
        return !this.deniedMembers.contains(member.getUniqueHierarchyMemberIndex());
    }
}
