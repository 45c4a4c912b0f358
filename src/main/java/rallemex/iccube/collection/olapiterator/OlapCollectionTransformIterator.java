/*
 * Lazily maps the items of a list through an IOlapIteratorTransform. Items mapped to null are
 * skipped, and the first item for which stop is true ends the iteration until the next reset.
 * reset rewinds both the transform and the list iterator. It must run before safeNext, which
 * relies on the list iterator that reset creates.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.IOlapIteratorTransform;
import rallemex.iccube.collection.OlapVTuple;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Iterator;
import java.util.List;

class OlapCollectionTransformIterator<T, V> extends OlapBaseIterator<V> {
    private final OlapTupleDimensionality tupleDimensionality;
    private final List<T> collection;
    private final IOlapIteratorTransform<? super T, V> transform;
    private Iterator<T> collectionIterator;
    private boolean stop;

    /**
     * When the transform keeps dimensionality, it is taken from the first raw item. That item must
     * be an IOlapTuple or an OlapVTuple, or a RuntimeException is thrown; an empty list leaves the
     * dimensionality null.
     */
    OlapCollectionTransformIterator(List<T> collection, IOlapIteratorTransform<? super T, V> transform) {
        this.collection = collection;
        this.transform = transform;

        OlapTupleDimensionality tupleDimensionality = null;
        if (!this.transform.isTransformingDimensionality()) {
            if (!collection.isEmpty()) {
                Iterator<T> iterator = collection.iterator();
                if (iterator.hasNext()) {
                    T first = iterator.next();

                    if (first instanceof IOlapTuple) {
                        tupleDimensionality = ((IOlapTuple) first).getTupleDimensionality();
                    } else if (first instanceof OlapVTuple) {
                        OlapVTuple<?> vTuple = (OlapVTuple<?>) first;
                        tupleDimensionality = vTuple.getTupleDimensionality();
                    } else {
                        throw new RuntimeException(
                                "internal error: unexpected tuple [" + first.getClass().getName() + "]");
                    }
                }
            }
        } else {
            // the dimensionality is taken from the first transformed item
            reset();
            // Runs reset and one next during construction, so the transform has already been
            // driven once and callers must reset again before iterating. A first output that is
            // not an IOlapTuple, or no output at all, leaves the dimensionality null.
            V first = next();
            if (first instanceof IOlapTuple) {
                tupleDimensionality = ((OlapTuple) first).getTupleDimensionality();
            }
        }

        this.tupleDimensionality = tupleDimensionality;
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return this.tupleDimensionality;
    }

    /**
     * Lets the transform turn the list size into an estimate; each item yields at most one output,
     * so the real count is never larger than the size.
     */
    @Override
    public long fastEstimatedSize() {
        return transform.fastEstimatedSize(collection.size());
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (int pp = 0; pp < collection.size(); pp++) {
            T member = collection.get(pp);
            if ((member instanceof OlapTuple) && ((OlapTuple) member).isCalculated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        transform.reset();
        collectionIterator = collection.iterator();
        stop = false;
    }

    /**
     * Loops past items that the transform maps to null. stop is checked on the raw item before
     * transforming, and the stop flag stays set, so later calls return null without touching the
     * list.
     */
    @Override
    protected V safeNext() {
        if (!stop) {
            while (true) {
                if (collectionIterator.hasNext()) {
                    T item = collectionIterator.next();

                    if (transform.stop(item)) {
                        stop = true;
                        return null;
                    } else {
                        V itemV = transform.transform(item);
                        if (itemV != null) {
                            return itemV;
                        }
                    }
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * The copy shares the list but is built with transform.newInstance() rather than this
     * transform.
     */
    @Override
    public OlapCollectionTransformIterator<T, V> newInstance() {
        return new OlapCollectionTransformIterator<>(collection, transform.newInstance());
    }
}
