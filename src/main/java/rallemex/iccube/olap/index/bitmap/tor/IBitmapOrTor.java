/*
 * Declares an incremental union that takes whole bitmaps through addForOr or single positions
 * through addPoint, and gives the result back as one bitmap.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCollector;

public interface IBitmapOrTor extends OlapBitmapCollector {
    void addForOr(OlapBitmap bitmap);

    boolean noAdds();

    OlapBitmap asBitmap();

    long _getBitmapCountForTest();

    boolean isEmpty();

    void addPoint(int i);
}
