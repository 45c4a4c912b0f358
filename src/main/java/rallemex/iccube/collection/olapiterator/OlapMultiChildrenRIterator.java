/*
 * Walks a collection of root members and yields each root's getChildrenR result in turn, through
 * the OlapIteratorListIterator base, which is given the root count and gets one iterator per
 * position from getIterator. The size estimate adds up each root's descendant count. The
 * calculated-member check looks only at the roots themselves.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * Iterator that works on a set of members and that uses {@link OlapMember#getChildrenR}
 * on each member.
 */
class OlapMultiChildrenRIterator extends OlapIteratorListIterator<OlapMember> {
    private final OlapMemberChildren roots;

    OlapMultiChildrenRIterator(OlapMemberChildren roots) {
        super(roots.size());
        this.roots = roots;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return roots.getTupleDimensionality();
    }

    @Override
    public long fastEstimatedSize() {
        long count = 0;
        for (int i = 0; i < roots.size(); i++) {
            OlapMember member = roots.get(i);
            // The estimate adds descendant counts without iterating any member: two roots with 3
            // and 5 descendants give 8.
            count += member.getDescendantsCount();
        }
        return count;
    }

    @Override
    public boolean isMembersCrossjoin() {
        return true;
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (OlapMember root : roots.iterable()) {
            if (root.isCalculated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected OlapIterator<OlapMember> getIterator(int pos) {
        // getChildrenR is called anew on each request, so copies made by newInstance share only
        // the roots and not any iteration state.
        return roots.get(pos).getChildrenR(null, null, true);
    }

    @Override
    public OlapMultiChildrenRIterator newInstance() {
        return new OlapMultiChildrenRIterator(roots);
    }
}
