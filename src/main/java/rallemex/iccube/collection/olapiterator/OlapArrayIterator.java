/*
 * Iterates over the first len entries of an array in order, handing them out through the base
 * class's cancellable next.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class OlapArrayIterator<T> extends OlapBaseIterator<T> {
    @Nullable
    private final OlapTupleDimensionality tupleDimensionality;
    private final T[] items;
    private final int len;
    private int pos;

    @SuppressWarnings("unchecked")
    public OlapArrayIterator(T... items) {
        this(items, items.length);
    }

    /**
     * len may be smaller than items.length, and then later entries are never returned by safeNext.
     * The dimensionality is read from the first item only when that item is an OlapTuple;
     * otherwise it stays null.
     */
    @SuppressWarnings("unchecked")
    OlapArrayIterator(T[] items, int len) {
        this.items = items;
        this.len = len;
        if (this.len == 0) {
            tupleDimensionality = null;
        } else if (this.items[0] instanceof OlapTuple) {
            tupleDimensionality = ((OlapTuple) this.items[0]).getTupleDimensionality();
        } else {
            tupleDimensionality = null;
        }
    }

    /**
     * Lets the base class project multi-hierarchy tuples onto the measure hierarchy instead of
     * returning null.
     */
    @Override
    protected boolean tryExtractMeasuresOnTuples() {
        return true;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    @Override
    public long fastEstimatedSize() {
        return len;
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (int pp = 0; pp < items.length; pp++) {
            T member = items[pp];
            if ((member instanceof OlapTuple) && ((OlapTuple) member).isCalculated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        pos = 0;
    }

    /**
     * Returns null once pos reaches len, which the base class treats as the end; pos goes back to
     * 0 only through reset.
     */
    @Override
    protected T safeNext() {
        return pos < len ? items[pos++] : null;
    }

    @Override
    public boolean _isEmpty() {
        return items.length == 0 || len == 0 || items[0] == null;
    }

    @Override
    public int _sizeSlow() {
        return items.length;
    }

    @Override
    @Nullable
    public T _getSlow(int index) {
        return index < items.length ? items[index] : null;
    }

    /**
     * The copy shares the same array and len but has its own position.
     */
    @Override
    public OlapArrayIterator<T> newInstance() {
        return new OlapArrayIterator<>(items, len);
    }

    @Override
    public boolean isCacheUseless() {
        return true;
    }
}
