/*
 * Category member logic over a tuple iterator kept for the life of the object. getTupleIterator
 * and forEachTupleSet use the same iterator. All tuples are treated as sharing one dimensionality.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.collection.CdActionEx;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * Category member over a {@link rallemex.iccube.olap.entity.set.OlapTupleSet}
 */
public class OlapTupleSetCategoryMemberLogic extends OlapAbstractCategoryMemberLogic {
    private final OlapIterator<? extends OlapTuple> iterator;

    public OlapTupleSetCategoryMemberLogic(OlapCategoryMember categoryMember, OlapIterator<? extends OlapTuple> iterator) {
        super(categoryMember);

        this.iterator = iterator;
    }

    @Override
    public OlapIterator<? extends OlapTuple> getTupleIterator() {
        return iterator;
    }

    @Override
    protected boolean sameTupleSetDimensionality() {
        // True, unlike the sub-cube logic: all tuples here come from one iterator.
        return true;
    }

    @Override
    protected void forEachTupleSet(CdActionEx<OlapTuple> apply) {
        // The iterator is shared with getTupleIterator, so reset restarts it from the first tuple
        // wherever an earlier walk stopped.
        iterator.reset();

        OlapTuple tuple;
        // idx counts tuples 0, 1, 2 and so on, and the walk stops at the first tuple the callback
        // rejects.
        for (int idx = 0; (tuple = iterator.next()) != null; idx++) {
            if (!apply.apply(idx, tuple)) {
                return;
            }
        }
    }

    @Override
    public boolean isOther() {
        return false;
    }
}
