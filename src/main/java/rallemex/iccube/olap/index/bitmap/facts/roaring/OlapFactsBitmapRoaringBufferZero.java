/*
 * Shared all-zeros marker with zero cardinality and no bit set, whose walk only calls onApplied.
 * Unlike the empty singleton it answers isZero, so the or-accumulator drops it outright. Its
 * negation over a length is an all-ones bitmap from the factory, the mirror of the one marker
 * negating to this instance.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferZero extends OlapFactsBitmapRoaringBuffer {
    public static final OlapFactsBitmapRoaringBuffer INSTANCE = new OlapFactsBitmapRoaringBufferZero();

    private OlapFactsBitmapRoaringBufferZero() {
        super(new MutableRoaringBitmap());
    }

    @Override
    public boolean isZero() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isNoEmpty() {
        return false;
    }

    @Override
    public long cardinality() {
        return 0;
    }

    @Override
    public boolean getBit(int pos) {
        return false;
    }

    @Override
    public boolean apply(OlapBitmapCallback callback) {
        return callback.onApplied();
    }

    @Override
    public OlapFactsBitmap facts_not(int length) {
        return OlapFactsBitmapFactory.facts_createBitmapAllOnes(length);
    }
}
