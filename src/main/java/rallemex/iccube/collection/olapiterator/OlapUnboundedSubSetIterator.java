/*
 * Yields the wrapped iterator's items from a start position onward, with no count limit, passing
 * each item straight through in safeNext.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;

class OlapUnboundedSubSetIterator<T> extends OlapBaseSubSetIterator<T> {
    OlapUnboundedSubSetIterator(OlapIterator<T> iterator, int start) {
        super(iterator, start);
    }

    @Override
    public long fastEstimatedSize() {
        long underlying = iterator.fastEstimatedSize();
        if (underlying == -1) {
            return -1;
        }
        // Subtracts start from the source estimate: 10 items with start 3 give 7. An unknown
        // source estimate (-1) stays unknown.
        return underlying - start;
    }

    @Override
    protected T safeNext() {
        return iterator.next();
    }

    @Override
    public boolean _isEmpty() {
        return super._isEmpty();
    }

    @Override
    public OlapIterator<T> newInstance() {
        return new OlapUnboundedSubSetIterator<>(iterator.newInstance(), start);
    }
}
