package rallemex.iccube.olap.index.bitmap.facts.roaring;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferEmpty extends OlapFactsBitmapRoaringBuffer {
    /**
     * Shared instance; callers must not mutate its underlying bitmap.
     */
    public static final OlapFactsBitmapRoaringBuffer INSTANCE = new OlapFactsBitmapRoaringBufferEmpty();

    private OlapFactsBitmapRoaringBufferEmpty() {
        super(ImmutableRoaringBitmap.emptyBitmapMap());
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
