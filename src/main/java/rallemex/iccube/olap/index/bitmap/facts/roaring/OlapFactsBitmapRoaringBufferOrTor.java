/*
 * Collects bitmaps to union and builds the combined bitmap lazily on request. Empty and zero
 * inputs are dropped without counting as adds. An all-ones input latches isOne, becomes the result
 * directly and turns later adds into no-ops. Otherwise each add appends the Roaring bitmap and
 * marks the cache stale, and facts_asBitmap rebuilds it under a lock: the empty singleton for no
 * operands, a wrapper for one, and Roaring's fast OR for several.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BufferFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferOrTor implements IFactsBitmapOrTor {
    @Nullable
    private List<ImmutableRoaringBitmap> bitmaps;
    private OlapFactsBitmap asBitmap;
    /**
     * True while asBitmap may not match the list; cleared once the one marker is set, because
     * later adds are ignored.
     */
    private boolean needsRebuild = true;
    private boolean noAdds = true;
    private boolean isOne;

    @Override
    public boolean noAdds() {
        return noAdds;
    }

    @Override
    public void add(@Nullable OlapFactsBitmap bitmap) {
        if (isOne || bitmap == null) return;
        // Neither empty nor zero inputs can change a union, so they don't even clear noAdds.
        if (bitmap.isZero() || bitmap.isEmpty()) return;
        noAdds = false;

        if (bitmap.isNoEmpty()) {
            if (bitmap.isOne()) {
                this.isOne = true;
                this.asBitmap = bitmap;
                if (this.bitmaps != null) {
                    // The operands are dropped because all-ones absorbs every one of them.
                    this.bitmaps.clear();
                }
                this.needsRebuild = false;
            } else {
                if (this.bitmaps == null) {
                    this.bitmaps = new ArrayList<>();
                }

                this.bitmaps.add(((OlapFactsBitmapRoaringBuffer) bitmap).asRoaring());
                this.needsRebuild = true;
            }
        }
    }

    @Override
    public OlapFactsBitmap facts_asBitmap() {
        // Unlocked check first; buildBitmap repeats it under the lock before rebuilding.
        if (needsRebuild || asBitmap == null) {
            buildBitmap();
        }
        if (asBitmap == null) {
            throw new RuntimeException("internal error : bitmap inconsistency");
        }
        return asBitmap;
    }

    private synchronized void buildBitmap() {
        if (needsRebuild || this.asBitmap == null) {
            this.asBitmap = applyOr();
            this.needsRebuild = false;
        }
    }

    private OlapFactsBitmap applyOr() {
        OlapFactsBitmap res;

        if (this.bitmaps == null || bitmaps.isEmpty()) {
            // With no operands the union is the shared empty marker.
            res = OlapFactsBitmapRoaringBufferEmpty.INSTANCE;
        } else {
            if (bitmaps.size() == 1) {
                res = new OlapFactsBitmapRoaringBuffer(bitmaps.getFirst());
            } else {
                MutableRoaringBitmap or = BufferFastAggregation.or(bitmaps.toArray(ImmutableRoaringBitmap[]::new));
                res = new OlapFactsBitmapRoaringBuffer(or);
            }
        }

        return res;
    }
}
