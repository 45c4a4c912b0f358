/*
 * Yields the wrapped iterator's items from its start up to and including the first one equal to
 * to.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;

class OlapRangeToIterator<T> extends OlapRangeIterator<T> {
    private final T to;
    private boolean toReached;

    OlapRangeToIterator(OlapIterator<T> iterator, T to) {
        super(iterator);
        this.to = to;
    }

    @Override
    public void reset() {
        iterator.reset();
        toReached = false;
    }

    @Override
    protected T safeNext() {
        if (toReached) {
            return null;
        }
        T member = iterator.next();
        // The matching item is still returned, and only later calls return null. If to never
        // appears, the whole source is yielded.
        toReached = member == null || member.equals(to);
        return member;
    }

    @Override
    public OlapRangeToIterator<T> newInstance() {
        return new OlapRangeToIterator<>(iterator.newInstance(), to);
    }
}
