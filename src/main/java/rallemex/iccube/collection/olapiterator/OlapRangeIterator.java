/*
 * Base for the range iterators: it holds the wrapped source and forwards the dimensionality and
 * the calculated-member hint to it.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

abstract class OlapRangeIterator<T> extends OlapBaseIterator<T> {
    protected final OlapIterator<T> iterator;

    OlapRangeIterator(OlapIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return iterator.getTupleDimensionality();
    }

    @Override
    public long fastEstimatedSize() {
        // Counts the range by running a fresh copy through _sizeSlow, which scans the source, so
        // this iterator's own position is left as it was.
        return newInstance()._sizeSlow();
    }

    @Override
    public boolean mightHaveCalcMember() {
        return iterator.mightHaveCalcMember();
    }
}
