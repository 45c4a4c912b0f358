/*
 * Wraps an immutable Roaring bitmap as a facts bitmap, answering size, membership and emptiness
 * straight from it. apply reports each set value as a point in ascending order and calls onApplied
 * only when no point stopped the walk. facts_not flips a range and wraps the result. The empty,
 * one and zero singletons subclass it to override these answers.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.roaringbitmap.PeekableIntIterator;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBuffer implements OlapFactsBitmap {
    /**
     * The DT subclass casts this back to MutableRoaringBitmap to set bits, so it is immutable only
     * by type.
     */
    protected final ImmutableRoaringBitmap underlying;

    public OlapFactsBitmapRoaringBuffer(ImmutableRoaringBitmap underlying) {
        this.underlying = underlying;
    }

    public static OlapFactsBitmap createAllOnes(int size) {
        // The range end is exclusive, so size 3 sets positions 0, 1 and 2.
        MutableRoaringBitmap bitmap = MutableRoaringBitmap.bitmapOfRange(0L, size);
        return new OlapFactsBitmapRoaringBuffer(bitmap.toImmutableRoaringBitmap());
    }

    public static boolean apply(ImmutableRoaringBitmap bitmap, OlapBitmapCallback callback) {
        boolean cont = true;
        PeekableIntIterator iter = bitmap.getIntIterator();
        while (iter.hasNext()) {
            final int e = iter.next();
            if (!callback.onPoint(e)) {
                cont = false;
                break;
            }
        }
        // Only the call to onApplied depends on cont; its own result is dropped, so the return
        // says only whether every point was accepted.
        if (cont) callback.onApplied();
        return cont;
    }

    public ImmutableRoaringBitmap asRoaring() {
        return underlying;
    }

    public int serializedSizeInBytesForStats() {
        return underlying.serializedSizeInBytes();
    }

    @Override
    public boolean isOne() {
        // A plain wrapped bitmap never claims to be the one or zero marker, even when it holds
        // every bit or none; only the singleton subclasses do.
        return false;
    }

    @Override
    public boolean isZero() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    public boolean isNoEmpty() {
        return !underlying.isEmpty();
    }

    @Override
    public long cardinality() {
        return underlying.getLongCardinality();
    }

    @Override
    public boolean getBit(int pos) {
        return underlying.contains(pos);
    }

    @Override
    public boolean apply(OlapBitmapCallback callback) {
        return apply(underlying, callback);
    }

    @Override
    public OlapFactsBitmap facts_not(int length) {
        // flip's end is exclusive, so length+1 covers positions 0 through length; with length 3,
        // {1} becomes {0,2,3}.
        MutableRoaringBitmap not = ImmutableRoaringBitmap.flip(underlying, 0L, length + 1);
        return new OlapFactsBitmapRoaringBuffer(not);
    }

    @Override
    public String toString() {
        return underlying.toString();
    }
}
