/*
 * Wraps an iterator and holds the next item already read, so callers can peek at it through
 * lookahead() without consuming it. reset fills this buffered item. Each read then returns it and
 * fetches the following one from the wrapped iterator.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * Iterator implementation with a lookahead feature
 */
public class OlapLookaheadIterator<T> extends OlapBaseIterator<T> {
    private final OlapIterator<T> iterator;

    /**
     * Holds the item the next read will return; it is null once the wrapped iterator is exhausted.
     */
    private T lookahead;

    public OlapLookaheadIterator(OlapIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return iterator.getTupleDimensionality();
    }

    @Override
    public long fastEstimatedSize() {
        return iterator.fastEstimatedSize();
    }

    @Override
    public boolean mightHaveCalcMember() {
        return iterator.mightHaveCalcMember();
    }

    @Override
    public boolean isMembersCrossjoin() {
        return iterator.isMembersCrossjoin();
    }

    @Override
    public void reset() {
        iterator.reset();
        lookahead = iterator.next();
    }

    @Override
    protected T safeNext() {
        final T tmp = lookahead;
        // The wrapped iterator stays one item ahead of what this iterator has returned.
        lookahead = iterator.next();
        return tmp;
    }

    @Nullable
    public T lookahead() {
        return lookahead;
    }

    @Override
    public OlapIterator<T> newInstance() {
        return new OlapLookaheadIterator<>(iterator.newInstance());
    }

    @Override
    public void hackForNonEmptyX() {
        iterator.hackForNonEmptyX();
    }

}
