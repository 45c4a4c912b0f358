package rallemex.iccube.authorization.permissions.filter.dimension;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * An implementation of {@link IOlapHierarchyFilter} that filter only members specified from it.
 * <p>
 * It avoids computing with all members having at least one ascendant, by statically listing them.
 */
public class OlapRolePositiveHierarchyFilter extends OlapRoleHierarchyFilter {
    /**
     * Holds the unique hierarchy member indexes of every selected member and all its ascendants.
     */
    private final MutableRoaringBitmap allowedMembers;

    public OlapRolePositiveHierarchyFilter(OlapCalculatedMemberManager calcMembers, OlapHierarchy hierarchy, @Nullable OlapMember defaultMember, OlapIterator<? extends OlapMember> selection) {
        super(hierarchy, defaultMember);
        this.allowedMembers = setupAllowedMembers(calcMembers, hierarchy, toList(selection));
    }

    private static MutableRoaringBitmap setupAllowedMembers(OlapCalculatedMemberManager calcMembers, OlapHierarchy hierarchy, List<? extends OlapMember> selection) {
        var allowed = new MutableRoaringBitmap();

        for (var member : selection) {
            registerMember(allowed, member);
        }
        
        // Calculated measures of this hierarchy are always added to the allowed set, so a positive
        // selection never hides them.
        for (var calculatedMember : calcMembers.getAllCalculatedMembers(null)) {
            if (calculatedMember.isMeasure() && calculatedMember.getHierarchy() == hierarchy)
                registerMember(allowed, calculatedMember);
        }

        // Compresses runs of consecutive indexes once the set is complete.
        allowed.runOptimize();

        return allowed;
    }

    private static void registerMember(MutableRoaringBitmap allowed, OlapMember member) {
        // The ascendants are registered so parents of an allowed member remain navigable; for
        // example allowing a city also allows its region and country.
        var ascendants = member.getAscendants().getIterator(false);
        ascendants.reset();

        var ascendant = (OlapMember) null;
        while ((ascendant = ascendants.next()) != null)
            allowed.add(ascendant.getUniqueHierarchyMemberIndex());
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        // hierarchy will always match at this point
        return this.allowedMembers.contains(member.getUniqueHierarchyMemberIndex());
    }
}
