/*
 * Narrows, for each new current tuple of the from list, the set of to-list indexes still worth
 * pairing with it. create builds a reducer only when the two lists' dimensionalities intersect and
 * CjFastTwoAutoExistBuilder supplies a filter. onNewCurrentTuple reads the reducing bitmap held by
 * the to iterator at from's index. It combines that bitmap with the filter's answer and stores the
 * result one slot further, in the to iterator's shared reducingBitmaps list. performInit must let
 * the filter initialise before it is used.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jetbrains.annotations.Nullable;

class CjFastTwoReducer {

    final CjFastListBaseIterator from;
    final CjFastListIterator to;
    /**
     * Counts pairwise filter calls made by this instance; bitmap-based filters never increment it.
     */
    final MutableLong counter;
    private final OlapFastCrossjoinContext context;
    private final CjFastTwoFilter filter;

    CjFastTwoReducer(OlapFastCrossjoinContext context, CjFastListBaseIterator from, CjFastListIterator to, CjFastTwoFilter filter) {
        this.context = context;
        this.from = from;
        this.to = to;
        this.filter = filter;
        this.counter = new MutableLong(0);
    }

    /**
     * Rebinds the reducer by position to a new iterator list, reusing context and filter; the
     * clone gets a fresh counter at zero, and the element at to.index() must be a
     * CjFastListIterator or the cast fails.
     */
    CjFastTwoReducer newClone(List<CjFastListBaseIterator> newIterators) {
        CjFastListBaseIterator nFrom = newIterators.get(from.index());
        CjFastListIterator nTo = (CjFastListIterator) newIterators.get(to.index());
        return new CjFastTwoReducer(context, nFrom, nTo, filter);
    }

    @Nullable
    static CjFastTwoReducer create(OlapFastCrossjoinContext context, CjFastListBaseIterator from, CjFastListIterator to) {
        // Lists sharing no dimensionality have nothing to reduce, so no reducer is built.
        if (!from.getDimensionality().intersects(to.getDimensionality())) {
            return null;
        }
        var calc = CjFastTwoAutoExistBuilder.create(context, from, to);
        if (calc != null) {
            return new CjFastTwoReducer(context, from, to, calc);
        }
        return null;
    }


    boolean onNewCurrentTuple(OlapTuple fromCurrentTuple, int currentTupleIndex) {
        int fromIndex = from.index();
        var nextBitmap = to.getReducingBitmap(fromIndex);
        boolean notFiltering = to.isNotFiltering(nextBitmap);
        CjBitmapHelper.CjTupleListReducer newNextBitmap;
        if (filter.isBitmapBased()) {
            var filterBitmap = filter.getBitmap(fromCurrentTuple, currentTupleIndex);
            // When the incoming bitmap filters nothing, the filter bitmap is used as is and no AND
            // is needed; otherwise both are combined.
            if (notFiltering && filterBitmap != null) {
                newNextBitmap = filterBitmap;
            } else {
                newNextBitmap = CjBitmapHelper.and(nextBitmap, filterBitmap);
            }
        } else {
            var newNextCjBitmap = CjBitmapHelper.createBitmap();

            var toTupleList = to.tupleList;
            // Each still-allowed to index is tested against the current from tuple, and only
            // passing indexes get their bit set in the new bitmap.
            nextBitmap.forEach((toIndex) -> {
                counter.increment();
                if (filter.isNoEmpty(fromCurrentTuple, toTupleList.get(toIndex), currentTupleIndex, toIndex)) {
                    newNextCjBitmap.setBit(toIndex);
                }
            });
            newNextBitmap = newNextCjBitmap;
        }
        // False reports that no to index survives for this from tuple, and the stored bitmaps are
        // left untouched.
        if (newNextBitmap == null || newNextBitmap.isEmpty()) {
            return false;
        }
        // The result is kept in the slot after fromIndex, where the bitmap for the next position
        // lives.
        to.reducingBitmaps.set(fromIndex + 1, newNextBitmap);
        return true;
    }

    public boolean performInit() {
        filter.performInit();
        return true;
    }

    public String logName() {
        return filter.logName();
    }
}
