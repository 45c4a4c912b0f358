package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;

/**
 * Iterator that wraps another iterator, returning a subset of the underlying set, from a given start position, containing a given number of elements.
 */
class OlapSubSetIterator<T> extends OlapBaseSubSetIterator<T> {
    /**
     * Upper bound on items handed out; fewer come back if the underlying iterator runs out first,
     * as next then returns null.
     */
    private final int count;
    private int itemsGiven;

    /**
     * Creates a OlapSubSetIterator.
     *
     * @param iterator Underlying iterator
     * @param start    Start position
     * @param count    Number of elements returned
     */
    OlapSubSetIterator(OlapIterator<T> iterator, int start, int count) {
        super(iterator, start);
        this.count = count;
    }

    /**
     * Returns count as the estimate even when fewer items may remain after start.
     */
    @Override
    public long fastEstimatedSize() {
        return count;
    }

    @Override
    public void reset() {
        super.reset();
        itemsGiven = 0;
    }

    @Override
    protected T safeNext() {
        if (itemsGiven >= count) {
            return null;
        }
        // The counter is raised before the read, so a null from an exhausted iterator still counts
        // as one item given.
        itemsGiven++;
        return iterator.next();
    }

    @Override
    public boolean _isEmpty() {
        return count == 0 || super._isEmpty();
    }

    @Override
    public OlapIterator<T> newInstance() {
        return new OlapSubSetIterator<>(iterator.newInstance(), start, count);
    }
}
