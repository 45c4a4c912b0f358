/*
 * Orders tuple members by hierarchy tuple dimensionality index, then by level depth, then by
 * unique hierarchy member index. Cache keys built from the same members in any order therefore
 * hold them in one order.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.Comparator;

public class GFCalcTupleComparator implements Comparator<OlapMember> {

    public static final GFCalcTupleComparator INSTANCE = new GFCalcTupleComparator();

    @Override
    public int compare(OlapMember o1, OlapMember o2) {
        // Members that OlapMember.equal reports as equal return 0 before any index is read.
        if (OlapMember.equal(o1, o2))
            return 0;
        int h1 = o1.getHierarchy().getTupleDimensionalityIndex();
        int h2 = o2.getHierarchy().getTupleDimensionalityIndex();
        int cmp = Integer.compare(h1, h2);
        if (cmp != 0)
            return cmp;
        int l1 = o1.getLevel().getDepth();
        int l2 = o2.getLevel().getDepth();
        cmp = Integer.compare(l1, l2);
        if (cmp != 0)
            return cmp;
        int m1 = o1.getUniqueHierarchyMemberIndex();
        int m2 = o2.getUniqueHierarchyMemberIndex();
        cmp = Integer.compare(m1, m2);
        return cmp;
    }

}
