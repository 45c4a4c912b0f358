/*
 * Iterates the slice [begin, end) of a list, with end clamped to the list size, and supports
 * random access by an index relative to the slice. Tuple dimensionality is taken once from the
 * list's first element when that element is a tuple. The calculated-member check scans only the
 * slice.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapListIterator<T> extends OlapBaseIterator<T> {
    @Nullable
    private final OlapTupleDimensionality tupleDimensionality;

    private final List<T> items;
    /**
     * begin is used as given, while end is reduced to the list size in the constructor.
     */
    private final int begin, end;

    private int pos;

    OlapListIterator(List<T> items) {
        this(items, items.size());
    }

    OlapListIterator(List<T> items, int end) {
        this(items, 0, end);
    }

    OlapListIterator(List<T> items, int begin, int end) {
        this.items = items;
        this.begin = begin;
        // For a list of 5 items with begin 1 and end 10, end becomes 5 and iteration yields the
        // items at indexes 1 to 4.
        this.end = Math.min(items.size(), end);
        if (!this.items.isEmpty()) {
            // The element read is at index 0 of the whole list, even when begin is later.
            final T first = this.items.get(0);
            if (first instanceof OlapTuple) {
                tupleDimensionality = ((OlapTuple) first).getTupleDimensionality();
            } else {
                tupleDimensionality = null;
            }
        } else {
            tupleDimensionality = null;
        }
    }

    @Override
    protected boolean tryExtractMeasuresOnTuples() {
        return true;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    @Override
    public long fastEstimatedSize() {
        return end - begin;
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (int pp = begin; pp < end; pp++) {
            final T member = items.get(pp);
            if (member instanceof OlapTuple && ((OlapTuple) member).isCalculated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // Rewinds to begin, not to index 0 of the list.
        pos = begin;
    }

    @Override
    protected T safeNext() {
        return pos < end ? items.get(pos++) : null;
    }

    @Override
    public boolean _isEmpty() {
        return begin >= end || items.size() == 0;
    }

    @Override
    public int _sizeSlow() {
        // Counts only the items in [begin, end).
        return Math.max(0, end - begin);
    }

    @Nullable
    @Override
    public T _getSlow(int index) {
        // The index is offset by begin and bounded by end, like the iteration.
        return index < end - begin ? items.get(begin + index) : null;
    }

    @Override
    public OlapListIterator<T> newInstance() {
        // The copy shares the same list and slice bounds; end is clamped again, which leaves it
        // unchanged.
        return new OlapListIterator<>(items, begin, end);
    }

    @Override
    public boolean isCacheUseless() {
        return true;
    }

}
