/*
 * Shared all-ones marker that reports itself as a non-empty identity with every bit set, and
 * negates to the zero singleton. It carries no size, so asking for its cardinality or walking it
 * throws. The and/or accumulators record it as a flag rather than storing it as an operand, and
 * the and-accumulator expands it with its own rowId.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferOne extends OlapFactsBitmapRoaringBuffer {
    public static final OlapFactsBitmapRoaringBuffer INSTANCE = new OlapFactsBitmapRoaringBufferOne();

    private OlapFactsBitmapRoaringBufferOne() {
        super(new MutableRoaringBitmap());
    }

    @Override
    public boolean isOne() {
        return true;
    }


    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isNoEmpty() {
        return true;
    }

    @Override
    public long cardinality() {
        throw new RuntimeException("internal error : inconsistent one cardinality usage");
    }

    @Override
    public boolean getBit(int pos) {
        return true;
    }

    @Override
    public boolean apply(OlapBitmapCallback callback) {
        throw new RuntimeException("internal error : inconsistent one apply usage");
    }

    @Override
    public OlapFactsBitmap facts_not(int length) {
        return OlapFactsBitmapRoaringBufferZero.INSTANCE;
    }
}
