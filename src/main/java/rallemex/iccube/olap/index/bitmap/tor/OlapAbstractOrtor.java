package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapOneBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.IntConsumer;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * Lazy union. Single points are kept in a roaring bitmap that joins the other operands at each
 * build; once built with them, later points are also written straight into the built bitmap.
 */
public abstract class OlapAbstractOrtor implements IBitmapOrTor {

    @Nullable
    public ArrayList<OlapBitmap> bitmaps;
    @Nullable
    private MutableRoaringBitmap singlePointCollector;
    @Nullable
    private OlapBitmap asBitmap;
    private boolean needsRebuild = true;
    private boolean noAdds = true;
    private boolean isOne;

    protected OlapAbstractOrtor() {
    }

    protected List<OlapBitmap> getBitmapsForApply() {
        List<OlapBitmap> allBitmaps = new ArrayList<OlapBitmap>();
        if (bitmaps != null) {
            allBitmaps.addAll(bitmaps);
        }
        if (singlePointCollector != null) {
            OlapBitmap singlePoint = asOlapBitmap(singlePointCollector);
            allBitmaps.add(singlePoint);
        }
        return allBitmaps;
    }

    /**
     * A null collector gives an empty bitmap.
     */
    private static OlapBitmap asOlapBitmap(MutableRoaringBitmap pointCollector) {
        OlapBitmap singlePoint = OlapBitmap.createBitmap();
        if (pointCollector != null) {
            pointCollector.forEach((IntConsumer) singlePoint::setBit);
        }
        return singlePoint;
    }

    @Override
    public void addPoint(int position) {
        noAdds = false;
        // Union with all ones stays all ones, so the point is dropped.
        if (isOne) {
            // nothing to change, it is 1
            return;
        } else if (asBitmap != null && !needsRebuild && singlePointCollector != null) {
            // Built with the points, asBitmap is no operand; the collector keeps the point for a
            // rebuild.
            asBitmap.setBit(position);
            singlePointCollector.add(position);
            return;
        }

        if (singlePointCollector == null) {
            singlePointCollector = new MutableRoaringBitmap();
        }
        singlePointCollector.add(position);
        needsRebuild = true;
    }

    @Override
    public void addForOr(@Nullable OlapBitmap bitmap) {
        if (bitmap == null || isOne) {
            return;
        }
        noAdds = false;
        // An empty bitmap still clears noAdds but adds nothing to the union.
        if (!bitmap.isNoEmpty()) {
            // do not add anything
        } else if (OlapOneBitmap.isOneBitmap(bitmap)) {
            // All ones absorbs every other operand, so the list is dropped and later adds are
            // ignored.
            isOne = true;
            asBitmap = bitmap;
            if (bitmaps != null) {
                bitmaps.clear();
            }
            needsRebuild = false;
        } else {
            if (bitmaps == null) {
                bitmaps = new ArrayList<>();
            }
            // Up to 64 entries duplicates are skipped, since OR is idempotent; beyond that
            // contains is linear, so duplicates are accepted.
            if (bitmaps.size() < 64) { // Just some magic number
                // avoid re-adding the same bitmap, as the OR is idem-potent
                if (!bitmaps.contains(bitmap)) {
                    bitmaps.add(bitmap);
                    needsRebuild = true;
                }
            } else {
                // avoid the "contains" operation because of performances..
                bitmaps.add(bitmap);
                needsRebuild = true;
            }
        }
    }

    @Override
    public boolean noAdds() {
        return noAdds;
    }

    @Override
    public OlapBitmap asBitmap() {
        // be sure the lazy initialization you need
        if (needsRebuild || asBitmap == null) {
            buildBitmap();
        }
        if (asBitmap == null) {
            throw new CdProgrammingException("internal error : bitmap inconsistency");
        }
        return asBitmap;
    }

    private synchronized void buildBitmap() {
        // but the inner method still needs the check inside the synchronized block (the double check lock)
        if (needsRebuild || asBitmap == null) {
            // The points are kept, so a rebuild after a later add still holds them.
            asBitmap = applyOr();
            needsRebuild = false;
        }
    }

    private OlapBitmap applyOr() {
        final OlapBitmap res;
        // With no bitmaps the result is just the points, and it is empty if there are none.
        if (bitmaps == null || bitmaps.isEmpty()) {
            OlapBitmap singlePoint = asOlapBitmap(singlePointCollector);
            // for performances use compaction, to produce fast-ranges bitmaps
            singlePoint.compact();
            res = singlePoint;
        } else if (bitmaps.size() == 1 && singlePointCollector == null) {
            res = bitmaps.getFirst();
        } else {
            res = doApply();
        }

        return res;
    }

    protected abstract OlapBitmap doApply();

    // methods for tests

    @Override
    public long _getBitmapCountForTest() {
        // Only valid before the first build.
        if (asBitmap != null) {
            throw new CdDoNotCallMeProgrammingException();
        }
        int bitmapsCount = (bitmaps == null) ? 0 : bitmaps.size();
        long count = bitmapsCount + ((singlePointCollector != null) ? singlePointCollector.getCardinality() : 0);
        return count;
    }

    @Override
    public boolean isEmpty() {
        // After a build the union can be empty even though bitmaps were added, so all three
        // sources are checked.
        return noAdds || ((asBitmap == null || asBitmap.isEmpty()) && (bitmaps == null || bitmaps.isEmpty()) &&
                (singlePointCollector == null || singlePointCollector.isEmpty()));
    }
}
