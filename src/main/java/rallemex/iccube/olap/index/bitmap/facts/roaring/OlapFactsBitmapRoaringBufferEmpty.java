/*
 * Shared empty singleton that reports itself empty without consulting its backing bitmap. It
 * serves as the combined result when an intersection or union has no real operand, and unlike the
 * zero singleton it does not answer isZero.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferEmpty extends OlapFactsBitmapRoaringBuffer {
    public static final OlapFactsBitmapRoaringBuffer INSTANCE = new OlapFactsBitmapRoaringBufferEmpty();

    private OlapFactsBitmapRoaringBufferEmpty() {
        super(new MutableRoaringBitmap());
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isNoEmpty() {
        return false;
    }
}
