/*
 * Captures index numbers that locate an OLAP member. These are its own hierarchy's tuple
 * dimensionality index and, for its fact indexing member, the hierarchy index, member index, type
 * and fact info. equals and hashCode use the four values other than info. Both debug names are set
 * to empty strings, so toString returns an empty string.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class S_MemberDef {

    public final String __debug_NAME;
    public final String __debug_NAME_FACT;

    private final int hierIdx;

    private final int factHierIdx;
    private final int factMemberIdx;
    private final S_MemberDefType factType;
    @Nullable
    private final S_FactMemberInfo info;

    public S_MemberDef(OlapMember member) {
        this.hierIdx = member.getHierarchy().getTupleDimensionalityIndex();
        // The fact values come from the fact indexing member, while hierIdx comes from the member
        // itself, so the two hierarchy indexes can differ.
        OlapMember fMember = member.getFactIndexingMember();
        this.factHierIdx = fMember.getHierarchy().getTupleDimensionalityIndex();
        this.factMemberIdx = fMember.getUniqueHierarchyMemberIndex();
        this.factType = S_MemberDefType.memberType(fMember);
        // info is derived from the type and the fact member and may be null.
        this.info = S_FactMemberInfo.setup(factType, fMember);
        this.__debug_NAME = "";
        this.__debug_NAME_FACT = "";
    }

    public int getHierIdx() {
        return hierIdx;
    }

    public int getFactHierIdx() {
        return factHierIdx;
    }

    public int getFactMemberIdx() {
        return factMemberIdx;
    }

    public S_MemberDefType getFactType() {
        return factType;
    }

    @Nullable
    public S_FactMemberInfo getInfo() {
        return info;
    }

    /**
     * Matches on the fact hierarchy index only. Two different members of the same fact hierarchy
     * therefore count as "in", and an empty list gives false.
     */
    public boolean isIn(List<S_MemberDef> members) {
        for (int i = 0; i < members.size(); i++) {
            if (getFactHierIdx() == members.get(i).getFactHierIdx()) {
                return true;
            }
        }
        return false;
    }

    public boolean isForFactsSubCube() {
        return factType.isForFactsSubCube();
    }

    public boolean isStandard() {
        return factType.isStandard();
    }

    public boolean isCategory() {
        return factType.isCategory();
    }

    public boolean isAll() {
        return factType.isAll();
    }

    public boolean isMeasure() {
        return factType.isMeasure();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        S_MemberDef that = (S_MemberDef) o;

        // info and the debug names are not part of equality.
        if (hierIdx != that.hierIdx) {
            return false;
        }
        if (factHierIdx != that.factHierIdx) {
            return false;
        }
        if (factMemberIdx != that.factMemberIdx) {
            return false;
        }
        return factType == that.factType;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, using the usual 31 multiplier, so
        // equal objects get equal hashes.
        int result = hierIdx;
        result = 31 * result + factHierIdx;
        result = 31 * result + factMemberIdx;
        result = 31 * result + factType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return __debug_NAME_FACT;
    }
}
