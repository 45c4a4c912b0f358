/*
 * Records pairs of fact-indexing members in four parallel lists of hierarchy and member indices.
 * Position i in each list belongs to the i-th addUpdate call.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMember;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class S_HollowUpdate {
    private final IntArrayList fromHierarchyIndex = new IntArrayList();
    private final IntArrayList fromMemberIndex = new IntArrayList();
    private final IntArrayList toHierarchyIndex = new IntArrayList();
    private final IntArrayList toMemberIndex = new IntArrayList();
    /**
     * Both members are first swapped for their fact-indexing members, so the indices stored are
     * those used for fact indexing, not those of the members passed in.
     */
    public void addUpdate(OlapMember toMember, OlapMember fromMember) {
        OlapMember fromMember_ = fromMember.getFactIndexingMember();
        this.fromHierarchyIndex.add(fromMember_.getTupleDimensionalityIndex());
        this.fromMemberIndex.add(fromMember_.getUniqueHierarchyMemberIndex());
        OlapMember toMember_ = toMember.getFactIndexingMember();
        this.toHierarchyIndex.add(toMember_.getTupleDimensionalityIndex());
        this.toMemberIndex.add(toMember_.getUniqueHierarchyMemberIndex());
    }
    /**
     * Number of recorded pairs, which is the same in all four lists.
     */
    public int getMemberCount() {
        return fromMemberIndex.size();
    }
    public int getFromHierarchyIndex(int pos) {
        return fromHierarchyIndex.getInt(pos);
    }

    public int getFromMemberIndex(int pos) {
        return fromMemberIndex.getInt(pos);
    }

    public int getToHierarchyIndex(int pos) {
        return toHierarchyIndex.getInt(pos);
    }

    public int getToMemberIndex(int pos) {
        return toMemberIndex.getInt(pos);
    }
}
