/*
 * Maps each item of a wrapped iterator through a transform, drops items the transform maps to
 * null, and ends early when the transform signals stop. The transform can also reshape the size
 * estimate and, when it reports transforming dimensionality, the tuple dimensionality. reset
 * rewinds both the transform and the wrapped iterator and clears the stop flag.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.IOlapIteratorTransform;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

class OlapIteratorTransformIterator<T, V> extends OlapBaseIterator<V> {
    @Nullable
    private final OlapTupleDimensionality tupleDimensionality;

    private final OlapIterator<T> iterator;
    private final IOlapIteratorTransform<? super T, V> transform;

    /**
     * Set once the transform asks to stop; after that, reads return null without touching the
     * wrapped iterator until reset.
     */
    private boolean stop;

    public OlapIteratorTransformIterator(OlapIterator<T> iterator, IOlapIteratorTransform<? super T, V> transform) {
        this.iterator = iterator;
        this.transform = transform;

        // Dimensionality is fixed here at construction from the wrapped iterator and is not
        // recomputed on reset.
        if (!this.transform.isTransformingDimensionality()) {
            tupleDimensionality = this.iterator.getTupleDimensionality();
        } else {
            tupleDimensionality = this.transform.getTupleDimensionality(this.iterator.getTupleDimensionality());
        }
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    @Override
    public long fastEstimatedSize() {
        return transform.fastEstimatedSize(iterator.fastEstimatedSize());
    }

    @Override
    public boolean mightHaveCalcMember() {
        return iterator.mightHaveCalcMember();
    }

    @Override
    public void reset() {
        transform.reset();
        iterator.reset();
        stop = false;
    }

    @Override
    protected V safeNext() {
        if (stop) return null;

        V itemV;
        T item;

        // The loop skips items that transform to null, and the stop test runs on each raw item
        // before it is transformed.
        do {
            if ((item = iterator.next()) == null) {
                return null;
            }
            if (transform.stop(item)) {
                stop = true;
                return null;
            }
            itemV = transform.transform(item);
        } while (itemV == null);
        return itemV;
    }

    @Override
    public OlapIteratorTransformIterator<T, V> newInstance() {
        // The copy gets a new transform and a new wrapped iterator, each from its own newInstance.
        return new OlapIteratorTransformIterator<>(iterator.newInstance(), transform.newInstance());
    }

    @Override
    public void hackForNonEmptyX() {
        iterator.hackForNonEmptyX();
    }

}
