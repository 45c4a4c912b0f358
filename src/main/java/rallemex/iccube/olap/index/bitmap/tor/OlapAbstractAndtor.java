/*
 * Builds a lazy intersection of OlapBitmap operands. Operands are collected in a list, with two
 * exceptions: an all-ones operand only sets a flag, and an empty operand switches the intersection
 * to zero for good. apply streams the result to a callback. The private doApply picks the case:
 * all-ones over rowId, a single operand, or the subclass's applyOnBitmaps over several.
 * cardinality and asBitmap cache their results under synchronization, and each non-null add resets
 * the cached bitmap. Subclasses supply applyOnBitmaps and calculateSingleBitmap.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.OlapBitmapNotStoppableCallback;
import rallemex.iccube.olap.index.bitmap.OlapEmptyBitmap;
import rallemex.iccube.olap.index.bitmap.OlapOneBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractAndtor implements IBitmapAndTor {
    /**
     * -1 means no row id. doApply needs a real one when only all-ones operands were added, because
     * it builds createBitmapAllOnes(rowId).
     */
    protected final int rowId;
    protected final List<OlapBitmap> bitmaps;
    /**
     * -1 means not yet known. It is 0 once an empty operand makes the intersection zero.
     */
    protected int cardinality = -1;
    private OlapBitmap asBitmap = null;
    /**
     * Once set, every later add is ignored, because nothing can make an empty intersection
     * non-empty again.
     */
    private volatile boolean isZeroBitmap;
    private boolean noAdds = true;
    /**
     * Records that an all-ones operand was seen. Such an operand is never stored, since it cannot
     * narrow the intersection.
     */
    private boolean addOneIdentity = false;

    protected OlapAbstractAndtor() {
        this(-1);
    }

    protected OlapAbstractAndtor(int rowId) {
        this.rowId = rowId;
        this.bitmaps = new ArrayList<>();
    }

    public OlapAbstractAndtor(OlapBitmap[] bitmaps) {
        this.rowId = -1;
        this.bitmaps = new ArrayList<>(bitmaps.length);
        Collections.addAll(this.bitmaps, bitmaps);
    }

    /**
     * Copies the list so later adds to either tor leave the other unchanged. The operand objects
     * and the cached asBitmap are shared.
     */
    protected OlapAbstractAndtor(OlapAbstractAndtor other) {
        this.rowId = other.rowId;
        this.bitmaps = new ArrayList<>();
        this.bitmaps.addAll(other.bitmaps);
        this.cardinality = other.cardinality;
        this.asBitmap = other.asBitmap;
        this.noAdds = other.noAdds;
        this.addOneIdentity = other.addOneIdentity;
        this.isZeroBitmap = other.isZeroBitmap;
    }

    @Override
    public void clear() {
        bitmaps.clear();
        cardinality = -1;
        asBitmap = null;
        noAdds = true;
        addOneIdentity = false;
        isZeroBitmap = false;
    }

    @Override
    public void add(@Nullable final OlapBitmap bitmap) {
        addForAnd(bitmap);
    }

    @Override
    public void addForAnd(@Nullable final OlapBitmap bitmap) {
        // A null operand is skipped and leaves noAdds unchanged.
        if (isZeroBitmap || bitmap == null) {
            return;
        }
        noAdds = false;
        asBitmap = null;
        if (bitmap.isNoEmpty()) {
            // Adding ONE and then A leaves the list holding only A with the flag set, so asBitmap
            // returns A itself.
            addOneIdentity |= OlapOneBitmap.isOneBitmap(bitmap);
            if (!OlapOneBitmap.isOneBitmap(bitmap)) {
                bitmaps.add(bitmap);
                cardinality = -1;
            }
        } else {
            // An empty operand empties the whole intersection, so the stored operands are dropped
            // and the cardinality is fixed at 0.
            addOneIdentity = false;
            isZeroBitmap = true;
            cardinality = 0;
            bitmaps.clear();
        }
    }

    @Override
    public boolean noAdds() {
        return noAdds;
    }

    @Override
    public final boolean apply(final OlapBitmapCallback callback) {
        if (doApply(callback, true)) {
            return callback.onApplied();
        }
        return false;
    }

    // methods from the interface Bitmap

    @Override
    public boolean isZero() {
        // Also true before anything is added, so an untouched tor counts as zero.
        return isZeroBitmap || noAdds;
    }

    @Override
    public boolean isEmpty() {
        return !isNoEmpty();
    }

    @Override
    public boolean isNoEmpty() {
        // Checks cheap cases first: zero, then no stored operands (non-empty only if all-ones was
        // added), then one operand, then the cached cardinality. Only after these does it scan
        // with NoEmptyCallBack. That callback stops at the first hit, so doApply returns false
        // exactly when something was found.
        if (isZeroBitmap) {
            return false;
        } else if (bitmaps.isEmpty()) {
            return addOneIdentity;
        } else if (bitmaps.size() == 1) {
            return bitmaps.getFirst().isNoEmpty();
        } else if (cardinality != -1) {
            return cardinality > 0;
        } else {
            // here only the check of isNotEmpty is necessary, not all the relative points
            return !doApply(NoEmptyCallBack.INSTANCE, false);
        }
    }

    @Override
    public long cardinality() {
        if (cardinality != -1) {
            return cardinality;
        } else {
            return calculateCardinality();
        }
    }

    private boolean doApply(final OlapBitmapCallback callback, final boolean sort) {
        final boolean res;
        if (bitmaps.isEmpty()) {
            // With no stored operands, the result is all-ones over rowId if that flag is set.
            // Otherwise it is nothing, and true is returned without calling the callback.
            if (addOneIdentity) {
                // return a bitmap with "all one" and apply the callback
                if (rowId == -1) {
                    throw new RuntimeException("internal error: missing row-id");
                }
                final OlapBitmap bitmap = OlapBitmap.createBitmapAllOnes(rowId);
                res = bitmap.apply(callback);
            } else {
                res = true;
            }
        } else if (bitmaps.size() == 1) {
            final OlapBitmap bitmap = bitmaps.getFirst();
            res = bitmap.apply(callback);
        } else {
            res = applyOnBitmaps(callback);
        }
        return res;
    }

    /**
     * Double-checked under the lock, so concurrent callers compute the cardinality only once.
     */
    private synchronized int calculateCardinality() {
        if (cardinality == -1) {
            MutableInt mutableInt = new MutableInt();
            apply(new OlapBitmapNotStoppableCallback() {
                @Override
                public boolean onRange(int startRowId, int endRowId) {
                    // Sums the range lengths: ranges 3..7 and 10..12 add 4 and 2, giving 6.
                    mutableInt.add(endRowId - startRowId);
                    return true;
                }
            });
            cardinality = mutableInt.intValue();
        }
        return cardinality;
    }

    protected abstract boolean applyOnBitmaps(final OlapBitmapCallback callback);

    // methods from the interface IBitmapAndTor

    @Override
    public OlapBitmap asBitmap() {
        if (asBitmap == null) {
            return getAsBitmap();
        } else {
            return asBitmap;
        }
    }

    private synchronized OlapBitmap getAsBitmap() {
        if (asBitmap == null) {
            int bitmapsSize = bitmaps.size();
            // No stored operands gives the shared all-ones instance or the empty one. The empty
            // one is also what an untouched or zero tor returns.
            if (bitmapsSize == 0) {
                asBitmap = addOneIdentity ? OlapOneBitmap.INSTANCE : OlapEmptyBitmap.EMPTY;
            } else if (bitmapsSize == 1) {
                // A single operand is returned as the result itself, without building a new
                // bitmap.
                asBitmap = bitmaps.get(0);
            } else {
                asBitmap = calculateSingleBitmap();
            }
        }
        return asBitmap;
    }

    protected abstract OlapBitmap calculateSingleBitmap();

    @Override
    public boolean noBitmaps() {
        return bitmaps.isEmpty();
    }

    /**
     * Makes a scan stop at the first point, range or block found, which is enough for the
     * emptiness test in isNoEmpty.
     */
    public static final class NoEmptyCallBack implements OlapBitmapCallback {

        public static NoEmptyCallBack INSTANCE = new NoEmptyCallBack();

        private NoEmptyCallBack() {
        }

        @Override
        public boolean stopsAllways() {
            return true;
        }

        @Override
        public boolean onPoint(int point) {
            // return false not to seek the end
            return false;
        }

        @Override
        public boolean onRange(int startRowId, int endRowId) {
            // return false not to seek the end
            return false;
        }

        @Override
        public boolean onBlock(int blockStartRowId, int block) {
            // return however false to get gallop faster..
            return false;
        }
    }
}
