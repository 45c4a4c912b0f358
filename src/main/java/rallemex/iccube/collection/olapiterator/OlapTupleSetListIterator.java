/*
 * Chains a list of tuple sets: the OlapIteratorListIterator base is given the set count, and
 * getIterator supplies a fresh iterator of the set at each position. The constructor fixes the
 * dimensionality once, from the first set whose iterator reports one. Size, estimate and
 * calculated-member answers aggregate over all sets. newInstance rebuilds from the same list and
 * so repeats that dimensionality scan.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Iterator that wraps a list of tuple sets.
 *
 * @param <T> Entity type
 */
class OlapTupleSetListIterator<T extends OlapTuple> extends OlapIteratorListIterator<T> {
    /**
     * Stays null when no set's iterator reports a dimensionality, which includes an empty list.
     */
    private final OlapTupleDimensionality tupleDimensionality;
    private final List<OlapTupleSet<T>> sets;

    OlapTupleSetListIterator(List<OlapTupleSet<T>> sets) {
        super(sets.size());
        this.sets = sets;
        OlapTupleDimensionality tupleDimensionality = null;
        for (OlapTupleSet<T> set : sets) {
            // An iterator is opened here only to read its dimensionality.
            OlapIterator<T> first = set.getIterator(false);
            tupleDimensionality = first.getTupleDimensionality();
            if (tupleDimensionality != null) {
                break;
            }
        }
        this.tupleDimensionality = tupleDimensionality;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    @Override
    public long fastEstimatedSize() {
        long size = 0;
        for (OlapTupleSet<T> set : sets) {
            long setSize = set.fastEstimatedSize();
            // An unknown estimate (-1) from any set makes the whole total unknown: sets estimating
            // 10, -1 and 5 give -1, not 14.
            if (setSize == -1) {
                return -1;
            }
            size += setSize;
        }
        return size;
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (OlapTupleSet<T> set : sets) {
            if (set.mightHaveCalcMember()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected OlapIterator<T> getIterator(int pos) {
        return sets.get(pos).getIterator(false);
    }

    @Override
    public int _sizeSlow() {
        // Adds up the exact sizes of the sets in list order, so sets of 2 and 3 tuples give 5.
        int size = 0;
        for (int idx = 0; idx < sets.size(); idx++) {
            OlapTupleSet<T> set = sets.get(idx);
            size += set._sizeSlow();
        }
        return size;
    }

    @Override
    public OlapTupleSetListIterator<T> newInstance() {
        return new OlapTupleSetListIterator<>(sets);
    }
}
