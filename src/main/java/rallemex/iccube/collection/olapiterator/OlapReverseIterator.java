/*
 * Walks a tuple list from its last item to its first with a decreasing index. Size, emptiness,
 * dimensionality and calculated-member queries are forwarded to the list. Random access through
 * _getSlow mirrors the index, so that position 0 is the list's last item. The constructor calls
 * reset, so a new instance is ready to iterate at once.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * Iterator that iterates a list in reverse order.
 */
public class OlapReverseIterator extends OlapBaseIterator<OlapTuple> {
    private final OlapListTupleSet<? extends OlapTuple> tupleList;
    /**
     * Index of the next item to return. It is -1 once the first item has been given, or from the
     * start when the list is empty.
     */
    private int pos;

    public OlapReverseIterator(OlapListTupleSet<? extends OlapTuple> tupleList) {
        this.tupleList = tupleList;
        reset();
    }

    @Override
    protected boolean tryExtractMeasuresOnTuples() {
        return true;
    }

    @Nullable
    @Override
    protected OlapTuple safeNext() {
        if (pos < 0) {
            return null;
        }
        // The post-decrement returns the item at pos and then steps back, so a list of 3 yields
        // indexes 2, 1, 0.
        return tupleList.getItem(pos--);
    }

    @Override
    public void reset() {
        pos = tupleList.size() - 1;
    }

    @Override
    public OlapIterator<OlapTuple> newInstance() {
        return new OlapReverseIterator(tupleList);
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleList.getTupleDimensionality();
    }

    @Override
    public boolean mightHaveCalcMember() {
        return tupleList.mightHaveCalcMember();
    }

    @Override
    public long fastEstimatedSize() {
        return tupleList.fastEstimatedSize();
    }

    @Override
    public boolean _isEmpty() {
        return tupleList.size() == 0;
    }

    @Override
    public int _sizeSlow() {
        return tupleList._sizeSlow();
    }

    /**
     * Indexes the list in reversed order, matching the iteration order.
     */
    @Nullable
    @Override
    public OlapTuple _getSlow(int index) {
        // With 4 items, index 0 maps to list position 3 and index 3 maps to position 0.
        return tupleList.getItem(tupleList.size() - 1 - index);
    }

    @Override
    public boolean isMembersCrossjoin() {
        return tupleList.isMembersCrossjoin();
    }

    @Override
    public boolean isCacheUseless() {
        return true;
    }
}
