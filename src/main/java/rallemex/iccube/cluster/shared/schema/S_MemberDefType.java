/*
 * Sorts an OLAP member into one of five kinds and offers a test for each kind.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMember;

public enum S_MemberDefType {
    ALL, STANDARD, MEASURE, CALCULATED, CATEGORY

    ;
    /**
     * The order of checks decides overlaps: calculated comes first, then category, then measure,
     * then all versus standard. A calculated measure therefore becomes CALCULATED.
     */
    public static S_MemberDefType memberType(OlapMember member) {
        if (member.isCalculated()) {
            return CALCULATED;
        } else if (member.isCategoryMember()) {
            return CATEGORY;
        } else if (member.isMeasure()) {
            return MEASURE;
        } else {
            return member.isAll() ? ALL : STANDARD;
        }
    }

    public boolean isStandard() {
        return this == STANDARD;
    }

    public boolean isCategory() {
        return this == CATEGORY;
    }

    public boolean isMeasure() {
        return this == MEASURE;
    }

    public boolean isAll() {
        return this == ALL;
    }

    /**
     * Only ALL, STANDARD and CATEGORY qualify; MEASURE and CALCULATED do not.
     */
    public boolean isForFactsSubCube() {
        return this == ALL || this == STANDARD || this == CATEGORY;
    }
}
