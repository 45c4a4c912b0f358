/*
 * Walks the members of a children collection between begin and end, and forwards the collection's
 * tuple dimensionality. The public constructor covers the whole collection, while copies made by
 * newInstance keep the same bounds through the private constructor. The calculated-member check
 * stops at the first calculated member in the range.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class OlapMemberChildrenIterator extends OlapBaseIterator<OlapMember> {
    private final OlapMemberChildren items;
    private final int begin, end;

    /**
     * reset moves pos to begin; the initial 0 matches begin for the public constructor.
     */
    private int pos = 0;

    public OlapMemberChildrenIterator(OlapMemberChildren children) {
        this.items = children;
        this.begin = 0;
        this.end = children.size();
    }

    private OlapMemberChildrenIterator(OlapMemberChildren children, int begin, int end) {
        this.items = children;
        this.begin = begin;
        this.end = end;
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return items.getTupleDimensionality();
    }

    @Override
    public long fastEstimatedSize() {
        return end - begin;
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (int pp = begin; pp < end; pp++) {
            final OlapMember member = items.get(pp);
            if (member.isCalculated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        pos = begin;
    }

    @Override
    protected OlapMember safeNext() {
        // Returns members in collection order and null once pos reaches end, so 3 children are
        // returned from indexes 0, 1 and 2.
        return pos < end ? items.get(pos++) : null;
    }

    @Override
    public boolean _isEmpty() {
        // Empty when the range is empty or the collection has no members.
        return begin >= end || items.size() == 0;
    }

    @Override
    public int _sizeSlow() {
        return items.size();
    }

    @Nullable
    @Override
    public OlapMember _getSlow(int index) {
        return index < items.size() ? items.get(index) : null;
    }

    @Override
    public OlapMemberChildrenIterator newInstance() {
        return new OlapMemberChildrenIterator(items, begin, end);
    }

    @Override
    public boolean isCacheUseless() {
        return true;
    }

}
