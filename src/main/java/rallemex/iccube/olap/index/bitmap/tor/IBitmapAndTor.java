/*
 * Declares an incremental intersection that takes operands through addForAnd, where null is
 * allowed. It can be copied or cleared and can report zero or no bitmaps. Its result is read as
 * one bitmap or visited and collected through the inherited interfaces.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCollector;
import rallemex.iccube.olap.index.bitmap.OlapBitmapVisitor;

import org.jetbrains.annotations.Nullable;

public interface IBitmapAndTor extends OlapBitmapVisitor, OlapBitmapCollector {
    void clear();

    IBitmapAndTor copy();

    void addForAnd(@Nullable OlapBitmap bitmap);

    boolean noAdds();

    boolean noBitmaps();

    @Override
    boolean isZero();

    OlapBitmap asBitmap();
}
