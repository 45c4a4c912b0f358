/*
 * Yields the part of a wrapped iterator that lies between a from item and a to item, with both
 * bounds included. In operator mode, which the three-argument constructor turns on, either bound
 * may come first: whichever of from or to appears first opens the range, and the next match of
 * either closes it. Without operator mode, only from opens the range and only to closes it.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;

class OlapRangeFromToIterator<T> extends OlapRangeIterator<T> {
    private final T from;
    private final T to;
    private final boolean forOperator;
    private boolean fromReached;
    private boolean toReached;

    OlapRangeFromToIterator(OlapIterator<T> iterator, T from, T to) {
        super(iterator);
        this.from = from;
        this.to = to;
        this.forOperator = true;
    }

    OlapRangeFromToIterator(OlapIterator<T> iterator, T from, T to, boolean forOperator) {
        super(iterator);
        this.from = from;
        this.to = to;
        this.forOperator = forOperator;
    }

    @Override
    public OlapRangeFromToIterator<T> newInstance() {
        return new OlapRangeFromToIterator<>(iterator.newInstance(), from, to, forOperator);
    }

    @Override
    public void reset() {
        iterator.reset();
        fromReached = false;
        toReached = false;
    }

    @Override
    protected T safeNext() {
        if (toReached) {
            return null;
        }
        if (fromReached) {
            T member = iterator.next();
            // The closing item is returned before the end is marked, so the closing bound is part
            // of the result. A null from the source also ends the range.
            if (member == null || member.equals(to) || (forOperator && member.equals(from))) {
                toReached = true;
            }
            return member;
        }
        T member;
        // Skips to the opening bound, and that bound item itself is returned as the first element.
        while ((member = iterator.next()) != null) {
            if (member.equals(from) || (forOperator && member.equals(to))) {
                fromReached = true;
                break;
            }
        }
        // When from equals to, the one matching item is the whole range: a range from A to A
        // yields just A. A null member means no bound was found, so the range is empty.
        toReached = member == null || from.equals(to);
        return member;
    }
}
