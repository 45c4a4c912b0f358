/*
 * Writable Roaring-backed facts bitmap that starts empty and sets bits one at a time by casting
 * its underlying bitmap back to the mutable type.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapDT;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferDT extends OlapFactsBitmapRoaringBuffer implements OlapFactsBitmapDT {
    public OlapFactsBitmapRoaringBufferDT() {
        super(new MutableRoaringBitmap());
    }

    @Override
    public void setBit(int i) {
        ((MutableRoaringBitmap) underlying).add(i);
    }
}
