/*
 * Intersects the collected bitmaps with the Roaring library. applyOnBitmaps streams the matching
 * row ranges to a callback. calculateSingleBitmap reuses it with an OlapRoaringBitmapBuilder to
 * turn those ranges into one new bitmap.
 */
package rallemex.iccube.olap.index.bitmap.tor.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public class OlapRoaringBitmapAndtor extends OlapAbstractAndtor {

    public OlapRoaringBitmapAndtor() {
    }

    public OlapRoaringBitmapAndtor(OlapRoaringBitmapAndtor other) {
        super(other);
    }

    @Override
    public IBitmapAndTor copy() {
        return new OlapRoaringBitmapAndtor(this);
    }

    @Override
    protected OlapBitmap calculateSingleBitmap() {
        OlapRoaringBitmapBuilder builder = new OlapRoaringBitmapBuilder();
        // The builder's callback never stops early, so the boolean returned here is ignored.
        applyOnBitmaps(builder);
        return builder.asBitmap();
    }

    @Override
    protected boolean applyOnBitmaps(OlapBitmapCallback callback) {
        ImmutableRoaringBitmap[] iBitmaps = new ImmutableRoaringBitmap[bitmaps.size()];
        for (int ii = 0; ii < bitmaps.size(); ii++) {
            // Every stored bitmap must be an ImmutableRoaringBitmap, or this cast throws
            // ClassCastException.
            iBitmaps[ii] = (ImmutableRoaringBitmap) bitmaps.get(ii);
        }
        // The library's boolean result is returned inverted.
        return !RoaringBufferFastAggregation.applyAnd(iBitmaps, callback);
    }
}
