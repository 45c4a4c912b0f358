/*
 * An iterator with no items, shared through the raw-typed INSTANCE, since the constructor is
 * private. Each size query reports zero, each item query returns null, and newInstance returns the
 * same object because there is no position to copy.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class OlapEmptyIterator<T> extends OlapBaseIterator<T> {

    /**
     * Raw type, so one object serves every element type.
     */
    public static final OlapEmptyIterator INSTANCE = new OlapEmptyIterator();

    private OlapEmptyIterator() {
    }

    @Override
    public boolean isMemberIterator() {
        return true;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }

    @Override
    public long fastEstimatedSize() {
        return 0;
    }

    @Override
    public boolean mightHaveCalcMember() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    protected @Nullable T safeNext() {
        return null;
    }

    @Override
    public boolean _isEmpty() {
        return true;
    }

    @Override
    public int _sizeSlow() {
        return 0;
    }

    @Override
    public @Nullable T _getSlow(int index) {
        return null;
    }

    @Override
    public OlapIterator<T> newInstance() {
        return this;
    }

    @Override
    public boolean isCacheUseless() {
        // Nothing is ever produced, so caching its output gains nothing.
        return true;
    }
}
