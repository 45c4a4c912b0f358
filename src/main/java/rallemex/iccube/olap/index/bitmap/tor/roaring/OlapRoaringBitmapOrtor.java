/*
 * Unions the collected bitmaps with Roaring's BufferFastAggregation.or and wraps the result in a
 * new OlapRoaringBitmap. add routes every bitmap, including a null one, through addForOr. doApply
 * reads back the list from getBitmapsForApply.
 */
package rallemex.iccube.olap.index.bitmap.tor.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapRoaringBitmap;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractOrtor;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BufferFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

public class OlapRoaringBitmapOrtor extends OlapAbstractOrtor {

    @Override
    public void add(@Nullable OlapBitmap bitmap) {
        addForOr(bitmap);
    }

    @Override
    protected OlapBitmap doApply() {
        List<OlapBitmap> bitmaps = getBitmapsForApply();
        ImmutableRoaringBitmap[] iBitmaps = new ImmutableRoaringBitmap[bitmaps.size()];
        for (int ii = 0; ii < bitmaps.size(); ii++) {
            // Each collected bitmap must be an ImmutableRoaringBitmap, or this cast throws
            // ClassCastException.
            iBitmaps[ii] = (ImmutableRoaringBitmap) bitmaps.get(ii);
        }
        return new OlapRoaringBitmap(BufferFastAggregation.or(iBitmaps));
    }
}
