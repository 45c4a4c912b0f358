/*
 * Abstract base for views that skip the first start items of a wrapped iterator; dimensionality,
 * calculated-member and hackForNonEmptyX calls go to that iterator.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

abstract class OlapBaseSubSetIterator<T> extends OlapBaseIterator<T> {
    protected final OlapIterator<T> iterator;
    protected final int start;

    OlapBaseSubSetIterator(OlapIterator<T> iterator, int start) {
        this.iterator = iterator;
        this.start = start;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return iterator.getTupleDimensionality();
    }

    @Override
    public boolean mightHaveCalcMember() {
        return iterator.mightHaveCalcMember();
    }

    /**
     * Resets the wrapped iterator and skips start items, stopping early if it runs out; for
     * example, start = 3 over four items leaves only the fourth to come.
     */
    @Override
    public void reset() {
        iterator.reset();
        for (int pos = 0; pos < start; pos++) {
            if (iterator.next() == null) {
                break;
            }
        }
    }

    @Override
    public void hackForNonEmptyX() {
        iterator.hackForNonEmptyX();
    }
}
