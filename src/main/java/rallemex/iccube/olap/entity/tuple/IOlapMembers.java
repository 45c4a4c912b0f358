/*
 * Describes a tuple as an ordered list of members read by position, along with its dimensionality,
 * and adds static helpers that walk that list through getMemberCount and getMember.
 * touchCategories calls touch on each member, and hasMeasure stops at the first measure member.
 * replaceIteratedTuple builds a read-only view in which each member is swapped for the iterated
 * tuple's member of the same hierarchy. That view keeps its own copy of the member list but still
 * asks the source tuple for dimensionality and for the invalid and filtered-out flags.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.cluster.shared.schema.S_FactMemberDefIndices;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapMembers extends S_FactTupleDef {

    /**
     * @return tuple dimensionality
     */
    OlapTupleDimensionality getTupleDimensionality();

    /**
     * @return member count
     */
    @Override
    int getMemberCount();

    /**
     * @param idx member pos (0=first)
     * @return member at position idx in tuple
     */
    OlapMember getMember(int idx);

    /**
     * touches every member of the given tuple
     */
    static void touchCategories(@Nullable IOlapMembers members) {
        // A null tuple is accepted and nothing is touched.
        if (members != null) {
            // The count is read once, and members are visited from position 0 upward.
            for (int ii = 0, memberCount = members.getMemberCount(); ii < memberCount; ++ii) {
                OlapMember member = members.getMember(ii);
                member.touch();
            }
        }
    }

    /**
     * @return true if the tuple contains a measure
     */
    static boolean hasMeasure(IOlapMembers tuple) {
        // A tuple with zero members, such as the filtered-out or invalid singletons, gives false
        // without calling getMember.
        for (int ii = 0; ii < tuple.getMemberCount(); ++ii) {
            OlapMember member = tuple.getMember(ii);
            if (member.isMeasure()) {
                return true;
            }
        }

        return false;
    }

    /**
     * replace iterated members in given tuple
     */
    static IOlapMembers replaceIteratedTuple(IOlapMembers tuple, @Nullable OlapTuple iTuple) {
        // Members are copied in source order, so the view has the same count and positions as
        // tuple, and its member list is fixed at this call.
        List<OlapMember> members = new ArrayList<>();

        for (int ii = 0; ii < tuple.getMemberCount(); ++ii) {
            OlapMember tMember = tuple.getMember(ii);
            // A null iTuple, or no iTuple member for this hierarchy, keeps the original member;
            // for example, tuple (A1, B1) and an iTuple holding B2 in B's hierarchy give (A1, B2).
            OlapMember iMember = iTuple != null ? iTuple.getMember(tMember.getHierarchy()) : null;
            if (iMember != null) {
                members.add(iMember);
            } else {
                members.add(tMember);
            }
        }

        return new IOlapMembers() {
            @Override
            public OlapTupleDimensionality getTupleDimensionality() {
                return tuple.getTupleDimensionality();
            }

            @Override
            public int getMemberCount() {
                return members.size();
            }

            @Override
            public OlapMember getMember(int idx) {
                return members.get(idx);
            }

            @Override
            public boolean isInvalid() {
                return tuple.isInvalid();
            }

            @Override
            public boolean isFilteredOut() {
                return tuple.isFilteredOut();
            }

            @Override
            public S_TupleDimensionality getClusterTupleDimensionality() {
                // The view has no cluster dimensionality: this method and the indices forEach
                // throw, so the view must not reach code that calls them.
                throw new RuntimeException("internal error: do not call me");
            }

            @Override
            public void forEach(S_FactMemberDefIndices indices) {
                throw new RuntimeException("internal error: do not call me");
            }

            @Override
            public boolean isMeasure() {
                // Reports false without looking at the copied members; IOlapMembers.hasMeasure
                // scans them instead.
                return false;
            }
        };
    }

}
