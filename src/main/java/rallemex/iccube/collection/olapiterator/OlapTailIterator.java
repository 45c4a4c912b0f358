package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Iterator that wraps another iterator and returns only the last {@code count} elements.
 *
 * <p>It works by pre-scanning the entire underlying iterator and keeping only the last {@code count} elements.
 * So it is costly. However, if several iterators have been created (by calling the {@link #newInstance()} method),
 * the end result is stored on a list and will not be re-processed.</p>
 *
 * @param <T> Entity type
 */
class OlapTailIterator<T> extends OlapBaseIterator<T> {
    /**
     * Taken from the first stored item only when it is a tuple; otherwise null.
     */
    @Nullable
    private final OlapTupleDimensionality tupleDimensionality;
    private final int count;
    private final ArrayList<T> items;
    /**
     * Ring buffer slot holding the oldest kept element.
     */
    private final int firstElementArrayPos;
    private int pos;

    /**
     * Creates an OlapTailIterator.
     *
     * @param iterator Underlying iterator
     * @param count    Number of elements returned
     */
    OlapTailIterator(OlapIterator<T> iterator, int count) {
        this.count = count;
        // Filled once by initArray; copies from newInstance share this same list without
        // rescanning.
        this.items = new ArrayList<>();
        this.firstElementArrayPos = initArray(iterator, count);
        this.tupleDimensionality = initTupleDimensionality(items);
    }

    private OlapTailIterator(int count, ArrayList<T> items, int firstElementArrayPos) {
        this.items = items;
        this.count = count;
        this.firstElementArrayPos = firstElementArrayPos;
        this.tupleDimensionality = initTupleDimensionality(this.items);
    }

    @Override
    protected boolean tryExtractMeasuresOnTuples() {
        return true;
    }

    @Nullable
    private static <T> OlapTupleDimensionality initTupleDimensionality(List<T> items) {
        OlapTupleDimensionality tupleDimensionality;
        if (!items.isEmpty()) {
            T first = items.get(0);
            if (first instanceof OlapTuple) {
                tupleDimensionality = ((OlapTuple) first).getTupleDimensionality();
            } else {
                tupleDimensionality = null;
            }
        } else {
            tupleDimensionality = null;
        }
        return tupleDimensionality;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }

    @Override
    public long fastEstimatedSize() {
        return count;
    }

    @Override
    public boolean mightHaveCalcMember() {
        for (int pp = 0; pp < items.size(); pp++) {
            // Walks the ring buffer in logical order; every kept item is visited, so the order
            // only matters for which match is found first.
            T member = items.get((firstElementArrayPos + pp) % count);
            if ((member instanceof OlapTuple) && ((OlapTuple) member).isCalculated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the last count items in a ring buffer. Example: count 3, items a to e gives slots d,
     * e, c and returns 5 % 3 = 2, so reading starts at c and yields c, d, e.
     */
    private int initArray(OlapIterator<T> iterator, int count) {
        iterator.reset();
        T item;
        int total = 0;
        while (count > 0 && (item = iterator.next()) != null) {
            int listPos = total % count;
            // The list grows until it holds count items; after that, older slots are overwritten.
            if (listPos >= items.size()) {
                items.add(item);
            } else {
                items.set(listPos, item);
            }
            total++;
        }
        // With total at or below count nothing was overwritten, so the oldest item is at slot 0.
        return (total > count) ? total % count : 0;
    }

    @Override
    public void reset() {
        pos = 0;
    }

    @Override
    protected T safeNext() {
        if (pos >= items.size()) {
            return null;
        }
        // Wraps round the buffer from the oldest slot.
        int index = (firstElementArrayPos + pos) % count;
        T item = items.get(index);
        pos++;
        return item;
    }

    @Override
    public OlapTailIterator<T> newInstance() {
        return new OlapTailIterator<>(count, items, firstElementArrayPos);
    }
}
