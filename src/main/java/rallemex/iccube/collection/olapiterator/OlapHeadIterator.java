/*
 * Limits another iterator to at most count items, and forwards metadata such as tuple
 * dimensionality and the calculated-member hint to the wrapped iterator. Items are pulled one at a
 * time from the wrapped iterator while pos counts them, and reset rewinds both the wrapped
 * iterator and pos.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

class OlapHeadIterator<T> extends OlapBaseIterator<T> {
    private final OlapIterator<T> iterator;
    private final int count;

    private int pos;

    OlapHeadIterator(OlapIterator<T> iterator, int count) {
        this.iterator = iterator;
        this.count = count;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return iterator.getTupleDimensionality();
    }

    @Override
    public long fastEstimatedSize() {
        return count;
    }

    @Override
    public boolean mightHaveCalcMember() {
        return iterator.mightHaveCalcMember();
    }

    @Override
    public void reset() {
        iterator.reset();
        pos = 0;
    }

    @Override
    protected T safeNext() {
        // Once count items have been returned, the wrapped iterator is not read any further; it is
        // only told it is done, and this happens again on each call past the limit.
        if (pos >= count) {
            iterator.doneForLog();
            return null;
        }
        final T item = iterator.next();
        pos++;
        return item;
    }

    @Override
    public boolean _isEmpty() {
        return count <= 0 || iterator._isEmpty();
    }

    @Override
    public int _sizeSlow() {
        return Math.min(count, iterator._sizeSlow());
    }

    @Override
    public OlapHeadIterator<T> newInstance() {
        return new OlapHeadIterator<>(iterator.newInstance(), count);
    }

    @Override
    public OlapIterator<T> head(final int count) {
        // Nested heads keep the smaller limit over a fresh copy of the wrapped iterator, so a head
        // of 10 asked for head(3) yields at most 3 items.
        return new OlapHeadIterator<>(iterator.newInstance(), Math.min(this.count, count));
    }

    @Override
    public void hackForNonEmptyX() {
        iterator.hackForNonEmptyX();
    }

}
