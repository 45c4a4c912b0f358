/*
 * Union tor: operands are ORed through the facts or-tor. Its compaction threshold comes from
 * OlapFactsBitmapAggregation, so the limit is set outside this class.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;

public class OlapBitmapTorOr extends OlapBitmapBrickTor {
    public OlapBitmapTorOr(int numberOfRows) {
        super(numberOfRows);
    }

    public static OlapBitmapTor.Builder newBuilder(int numberOfRows) {
        return new OlapBitmapTorOr(numberOfRows);
    }

    @Override
    int getBitmapSizeBeforeSolving() {
        return OlapFactsBitmapAggregation.getBitmapSizeBeforeSolvingOr();
    }

    @Override
    public OlapFactsBitmap solve() {
        // A single operand is returned directly, with no or-tor built.
        if (bitmaps.size() == 1) {
            return bitmaps.get(0);
        } else {
            IFactsBitmapOrTor orTor = OlapFactsBitmapAggregation.facts_createBitmapOrTor();
            // Every stored operand, including a compacted one, goes into the same or-tor in list
            // order.
            for (int i = 0; i < bitmaps.size(); i++) {
                OlapFactsBitmap olapFactsBitmap = bitmaps.get(i);
                orTor.add(olapFactsBitmap);
            }

            OlapFactsBitmap bitmap = orTor.facts_asBitmap();
            return bitmap;
        }
    }

}
