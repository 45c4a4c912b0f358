/*
 * Decides whether a crossjoin tuple has matching fact rows by AND-ing Roaring bitmaps. The
 * constructor gathers the filter members' bitmaps and the global bitmap, folds them into one
 * constant bitmap at the front of arr, and reserves slots after it for tuple members. Each
 * addAndClear call overwrites those slots with one tuple's member bitmaps, and isNoEmpty ANDs all
 * non-null slots, checking measure columns through a callback when there are any. Until
 * addAndClear runs, the tuple slots are null and only the fixed bitmaps are tested.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.utils.CdMutableBoolean;
import rallemex.common.utils.CdMutableInt;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BufferFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public class N_FastCrossjoinAndTorTupleRoaring implements N_IFastNoEmpty {
    /**
     * Maps a tuple index to its tuple definition, whose members fill the tuple slots in
     * addAndClear.
     */
    private final Function<Integer/*tupleIdx*/, S_FactTupleDef> bitmapCache;
    private List<OlapScalarEntityFactColumn> measureColumns;
    private final OlapFactsBitmap[] arr;
    /**
     * Index of the first tuple slot in arr. It is 0 when no fixed bitmap was kept and 1 once the
     * fixed bitmaps are folded into one.
     */
    private final int startTuplePos;
    /**
     * True when the global bitmap is all ones and was therefore left out of the AND.
     */
    private final boolean hasOneBitmap;
    /**
     * Set when a filter bitmap is empty. No tuple can then match, for this object's whole life.
     */
    private boolean isZero = false;
    private boolean addAndClearCalled = false;
    /**
     * Set by addAndClear when a member bitmap is zero. It makes only the current tuple empty and
     * is reset by the next call.
     */
    private boolean addAndClearIsZero = false;

    N_FastCrossjoinAndTorTupleRoaring(Function<Integer, S_FactTupleDef> bitmapCache,
                                      N_FactPage factPage,
                                      List<OlapScalarEntityFactColumn> measureColumns,
                                      OlapFactsBitmap globalBitmap,
                                      @Nullable N_FastCj_Cache tuple,
                                      int tupleSize) {
        this.bitmapCache = bitmapCache;
        this.measureColumns = measureColumns;
        // filter
        CdMutableBoolean hasBitmaps = new CdMutableBoolean(false);
        List<OlapFactsBitmap> list = new ArrayList<>();
        if (tuple != null) {
            // Only standard members that have a bitmap on this page add a constraint; any other
            // member leaves the filter unchanged.
            tuple.getFilterMembers().forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (memberType.isStandard()) {
                    OlapFactsBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                    if (bitmap != null) {
                        // One empty filter bitmap makes every AND empty, so the constructor stops
                        // right after this loop.
                        if (bitmap.isEmpty()) {
                            isZero = true;
                        } else {
                            list.add(bitmap);
                        }
                    }
                }
                hasBitmaps.value = true;
            });
        }
        // arr stays null here, which is fine because isNoEmpty and addAndClear both check isZero
        // before touching it.
        if (isZero) {
            arr = null;
            hasOneBitmap = false;
            startTuplePos = 0;
            return;
        }
        // AND-ing an all-ones bitmap changes nothing, so it is skipped.
        if (globalBitmap.isOne()) {
            hasOneBitmap = true;
        } else {
            hasOneBitmap = false;
            list.add(globalBitmap);
        }
        // The array is sized before folding. For example, 3 fixed bitmaps and tupleSize 2 give
        // length 5: the constant sits at 0, tuple slots are 1 and 2, and slots 3 and 4 stay null.
        arr = new OlapFactsBitmap[list.size() + tupleSize];
        // the fixed bitmaps are and-ed once into a single constant bitmap
        if (list.size() > 1) {
            ImmutableRoaringBitmap[] fixedBitmaps = new ImmutableRoaringBitmap[list.size()];
            for (int ii = 0; ii < list.size(); ii++) {
                fixedBitmaps[ii] = ((OlapFactsBitmapRoaringBuffer) list.get(ii)).asRoaring();
            }
            MutableRoaringBitmap constant = BufferFastAggregation.and(fixedBitmaps);
            list.clear();
            list.add(new OlapFactsBitmapRoaringBuffer(constant));
        }
        for (int ii = 0; ii < list.size(); ii++) {
            arr[ii] = list.get(ii);
        }
        startTuplePos = list.size();
    }

    @Override
    public boolean isEmpty() {
        return !isNoEmpty();
    }

    @Override
    public boolean isNoEmpty() {
        if (isZero) {
            return false;
        }
        if (addAndClearIsZero) {
            return false;
        }
        // With no fixed bitmap, an all-ones global bitmap and no tuple loaded, there is nothing to
        // AND, so the answer is true without a scan.
        if ((!addAndClearCalled) && hasOneBitmap && startTuplePos == 0) {
            return true;
        }
        // With no measure columns the shared stock callback is used; otherwise a callback built
        // over the measure columns is used.
        OlapBitmapCallback noEmptyCallBack = measureColumns.isEmpty()
                ? OlapAbstractAndtor.NoEmptyCallBack.INSTANCE
                : new IBaseFastNoEmpty.NoEmptyCallBackWithMeasures(measureColumns);
        List<ImmutableRoaringBitmap> bitmaps = new ArrayList<>(arr.length);
        for (int ii = 0; ii < arr.length; ii++) {
            OlapFactsBitmapRoaringBuffer roaring = (OlapFactsBitmapRoaringBuffer) arr[ii];
            // Null slots, whether unused trailing ones or ones cleared for a zero member, are
            // skipped and do not restrict the result.
            if (roaring != null) {
                bitmaps.add(roaring.asRoaring());
            }
        }
        return RoaringBufferFastAggregation.applyAnd(bitmaps.toArray(new ImmutableRoaringBitmap[0]), noEmptyCallBack);
    }

    @Override
    public void addAndClear(N_FactPage factPage, int tupleIdx) {
        if (isZero) {
            return;
        }
        // Reset so that a zero member from the previous tuple does not carry over to this one.
        addAndClearIsZero = false;
        CdMutableInt pos = new CdMutableInt(startTuplePos);
        S_FactTupleDef sFactTupleDef = bitmapCache.apply(tupleIdx);
        sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
            // Clear the slot first, so a zero member leaves null rather than the previous tuple's
            // bitmap.
            arr[pos.value] = null;
            boolean added = false;
            if (memberType.isStandard()) {
                OlapFactsBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                if (bitmap != null) {
                    // A zero member bitmap makes this tuple empty; the flag makes isNoEmpty return
                    // false without AND-ing.
                    if (bitmap.isZero()) {
                        addAndClearIsZero = true;
                    } else {
                        arr[pos.value] = bitmap;
                    }
                    added = true;
                }
            }
            // Non-standard members, and members with no bitmap on this page, fall back to the
            // page's all bitmap so that every tuple slot is filled.
            if (!added) {
                arr[pos.value] = factPage.getAllBitmap();
            }
            // Slots are filled in member order from startTuplePos, so a tuple may not have more
            // members than the slots reserved in the constructor.
            pos.value++;
        });
        addAndClearCalled = true;
    }
}
