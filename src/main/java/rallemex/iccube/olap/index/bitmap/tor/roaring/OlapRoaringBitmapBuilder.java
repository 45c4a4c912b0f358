/*
 * Gathers the row ranges passed to onRange into one Roaring bitmap that asBitmap exposes.
 */
package rallemex.iccube.olap.index.bitmap.tor.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapRoaringBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapNotStoppableCallback;


public class OlapRoaringBitmapBuilder implements OlapBitmapNotStoppableCallback {

    private final OlapRoaringBitmap bitmap = new OlapRoaringBitmap();

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        // The end is widened to long to match the add(int, long) overload.
        bitmap.add(startRowId, (long) endRowId);
        // Always returns true, so the caller never stops early.
        return true;
    }

    /**
     * Returns the live field rather than a copy, so later onRange calls still change it.
     */
    public OlapBitmap asBitmap() {
        return bitmap;
    }
}
