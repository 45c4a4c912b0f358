/*
 * Produces the integers 0 to len-1 in order, with no tuple dimensionality and no calculated
 * members; random access by index returns the index itself.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

class OlapIntegerIterator extends OlapBaseIterator<Integer> {
    private final int len;
    private int pos;

    OlapIntegerIterator(int len) {
        this.len = len;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }

    @Override
    public long fastEstimatedSize() {
        return len;
    }

    @Override
    public boolean mightHaveCalcMember() {
        return false;
    }

    @Override
    public void reset() {
        pos = 0;
    }

    @Override
    protected Integer safeNext() {
        // With len 3 this returns 0, 1, 2 and then null; pos must be rewound by reset before
        // iterating again.
        return pos < len ? pos++ : null;
    }

    @Override
    public boolean _isEmpty() {
        return len == 0;
    }

    @Override
    public int _sizeSlow() {
        return len;
    }

    @Nullable
    @Override
    public Integer _getSlow(int index) {
        // Index 2 with len 3 yields 2, and any index at or beyond len yields null.
        return index < len ? index : null;
    }

    @Override
    public OlapIntegerIterator newInstance() {
        return new OlapIntegerIterator(len);
    }

    @Override
    public boolean isCacheUseless() {
        return true;
    }

}
