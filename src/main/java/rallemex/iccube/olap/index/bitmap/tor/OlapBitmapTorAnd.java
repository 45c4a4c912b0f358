/*
 * Intersection tor: operands are ANDed through the facts and-tor from OlapFactsBitmapAggregation.
 * After more than 50 operands, the list is compacted by that same intersection.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;

public class OlapBitmapTorAnd extends OlapBitmapBrickTor {
    public OlapBitmapTorAnd(int numberOfRows) {
        super(numberOfRows);
    }

    public static OlapBitmapTor.Builder newBuilder(int numberOfRows) {
        return new OlapBitmapTorAnd(numberOfRows);
    }

    @Override
    int getBitmapSizeBeforeSolving() {
        return 50;
    }

    @Override
    public OlapFactsBitmap solve() {
        // A single operand is returned directly, with no and-tor built.
        if (bitmaps.size() == 1) {
            return bitmaps.getFirst();
        } else {
            IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
            for (OlapFactsBitmap olapFactsBitmap : bitmaps) {
                andTor.add(olapFactsBitmap);
            }
            return andTor.facts_asBitmap();
        }

    }

}
