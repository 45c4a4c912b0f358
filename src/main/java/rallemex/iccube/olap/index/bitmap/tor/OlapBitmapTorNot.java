/*
 * Complement tor: operands are unioned and that union is complemented, so a Not over A and B
 * solves to ¬(A ∪ B). Compaction after more than 10 operands only ORs them, so the complement is
 * taken once, at solve.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;

public class OlapBitmapTorNot extends OlapBitmapBrickTor {
    public OlapBitmapTorNot(int numberOfRows) {
        super(numberOfRows);
    }

    public static OlapBitmapTor.Builder newBuilder(int numberOfRows) {
        return new OlapBitmapTorNot(numberOfRows);
    }

    @Override
    int getBitmapSizeBeforeSolving() {
        return 10;
    }

    @Override
    public OlapFactsBitmap solve() {
        // Passes numberOfRows - 1 to facts_not, so 1000 rows passes 999.
        OlapFactsBitmap bitmap = doDoSolve(numberOfRows);
        return bitmap;
    }

    @Override
    protected OlapFactsBitmap compactExisting() {
        IFactsBitmapOrTor orTor = OlapFactsBitmapAggregation.facts_createBitmapOrTor();
        for (OlapFactsBitmap bitmap : bitmaps) {
            orTor.add(bitmap);
        }
        return orTor.facts_asBitmap();
    }

    protected OlapFactsBitmap doDoSolve(int numberOfBits) {
        if (bitmaps.size() == 1) {
            // it is enough to get the complement
            return bitmaps.getFirst().facts_not(numberOfBits - 1);
        } else {
            OlapFactsBitmap orTorRes = compactExisting();
            return orTorRes.facts_not(numberOfBits - 1);
        }
    }

    @Override
    protected boolean isSimpleBitmap() {
        return isEmpty();
    }
}
