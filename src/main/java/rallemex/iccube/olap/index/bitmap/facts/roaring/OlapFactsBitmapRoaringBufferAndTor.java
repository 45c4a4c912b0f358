/*
 * Collects bitmaps to intersect and answers emptiness, cardinality, a walk or a combined bitmap,
 * building the intersection only when asked. An added all-ones marker is not stored but sets
 * addOneIdentity. Any empty input latches isZeroBitmap, drops the list and fixes cardinality at 0,
 * and later adds are then ignored until clear. With no stored bitmaps the result is the identity
 * expanded to rowId, or nothing; with one bitmap it is that bitmap; with several, Roaring's fast
 * AND is used. The cached count and bitmap are reset by add and clear.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BufferFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public class OlapFactsBitmapRoaringBufferAndTor implements IFactsBitmapAndTor {
    /**
     * Size used to expand an identity-only result; -1 means unknown and makes those paths throw.
     */
    private final int rowId;
    private final List<ImmutableRoaringBitmap> bitmaps;
    /**
     * Cached count, -1 until computed; set to 0 when an empty bitmap is added.
     */
    protected int cardinality = -1;
    private OlapFactsBitmap asBitmap;
    private volatile boolean isZeroBitmap;

    private boolean noAdds = true;
    private boolean addOneIdentity = false;

    public OlapFactsBitmapRoaringBufferAndTor(int rowId) {
        this.rowId = rowId;
        this.bitmaps = new ArrayList<>();
    }

    // without a row-id the all-ones identity cannot be expanded (cardinality / apply)
    public OlapFactsBitmapRoaringBufferAndTor() {
        this(-1);
    }

    @Override
    public boolean noAdds() {
        return noAdds;
    }

    @Override
    public boolean isNoEmpty() {
        if (isZeroBitmap) {
            return false;
        }

        if (bitmaps.isEmpty()) {
            return addOneIdentity;
        } else if (bitmaps.size() == 1) {
            return !bitmaps.getFirst().isEmpty();
        } else {
            if (cardinality != -1) {
                return cardinality > 0;
            } else {
                // With several bitmaps and no cached count, this walks the intersection; a false
                // result means the callback stopped the walk, which is read here as non-empty.
                return !apply(OlapAbstractAndtor.NoEmptyCallBack.INSTANCE);
            }
        }
    }

    @Override
    public long cardinality() {
        if (cardinality != -1)
            return cardinality;
        else
            return doCalculateCardinality();
    }


    @Override
    public void clear() {
        this.bitmaps.clear();
        this.cardinality = -1;
        this.asBitmap = null;
        this.noAdds = true;
        this.addOneIdentity = false;
        this.isZeroBitmap = false;
    }

    @Override
    public void add(@Nullable OlapFactsBitmap bitmap) {
        // After an empty input the intersection stays empty, so further bitmaps are ignored. A
        // null input is ignored without counting as an add.
        if (isZeroBitmap || bitmap == null) return;

        noAdds = false;
        // Any counted add invalidates the cached combined bitmap.
        asBitmap = null;

        if (bitmap.isNoEmpty()) {
            final boolean isBitmapOne = bitmap.isOne();
            addOneIdentity |= isBitmapOne;

            if (!isBitmapOne) {
                // The cast means only Roaring-buffer bitmaps can be mixed in here.
                this.bitmaps.add(((OlapFactsBitmapRoaringBuffer) bitmap).asRoaring());
                cardinality = -1;
            }
        } else {
            // One empty operand empties the whole intersection, whatever was added before.
            addOneIdentity = false;
            isZeroBitmap = true;
            cardinality = 0;
            this.bitmaps.clear();
        }
    }

    @Override
    public boolean apply(OlapBitmapCallback callback) {
        boolean res;

        if (bitmaps.isEmpty()) {
            if (addOneIdentity) {
                // Without a row id the identity has no size to expand to.
                if (rowId == -1) {
                    throw new RuntimeException("internal error: missing row-id");
                }
                OlapFactsBitmap bitmap = OlapFactsBitmapFactory.facts_createBitmapAllOnes(rowId);
                res = bitmap.apply(callback);
            } else {
                res = true;
            }

        } else if (bitmaps.size() == 1) {
            ImmutableRoaringBitmap bitmap = bitmaps.getFirst();
            // The result of the single-bitmap walk is returned as is.
            res = OlapFactsBitmapRoaringBuffer.apply(bitmap, callback);
        } else {
            res = doApplyBitmaps(callback);
        }

        return res;
    }


    @Override
    public OlapFactsBitmap facts_asBitmap() {
        if (asBitmap != null) return asBitmap;
        return doAsBitmap();
    }

    private synchronized long doCalculateCardinality() {
        int size = bitmaps.size();
        if (size == 0) {
            if (addOneIdentity) {
                if (rowId == -1) {
                    throw new RuntimeException("internal error: missing row-id");
                }
                // With only the identity every row counts, so rowId 1000 gives 1000.
                cardinality = rowId;
            } else {
                cardinality = 0;
            }
        } else if (size == 1) {
            cardinality = bitmaps.getFirst().getCardinality();
        } else {
            // Counts the AND without building the intersected bitmap.
            cardinality = BufferFastAggregation.andCardinality(bitmaps.toArray(ImmutableRoaringBitmap[]::new));
        }
        return cardinality;
    }

    private boolean doApplyBitmaps(OlapBitmapCallback callback) {
        return !RoaringBufferFastAggregation.applyAnd(bitmaps.toArray(new ImmutableRoaringBitmap[0]), callback);
    }

    private synchronized OlapFactsBitmap doAsBitmap() {
        // Throws if nothing was ever added; a null add doesn't count, but an empty or identity add
        // does.
        if (noAdds) throw new RuntimeException();

        // Rechecked under the lock, since facts_asBitmap reads the cache without it.
        if (asBitmap == null) {
            int size = bitmaps.size();
            if (size == 0) {
                // Identity-only gives the shared one marker; having no bitmap and no identity
                // gives the shared empty marker.
                asBitmap = addOneIdentity ? OlapFactsBitmapRoaringBufferOne.INSTANCE : OlapFactsBitmapRoaringBufferEmpty.INSTANCE;
            } else if (size == 1) {
                asBitmap = new OlapFactsBitmapRoaringBuffer(bitmaps.getFirst());
            } else {
                MutableRoaringBitmap bitmap = BufferFastAggregation.and(bitmaps.toArray(ImmutableRoaringBitmap[]::new));
                asBitmap = new OlapFactsBitmapRoaringBuffer(bitmap.toImmutableRoaringBitmap());
            }
        }
        return asBitmap;
    }
}
