/*
 * Yields the wrapped iterator's items from the first one equal to from through to the end of the
 * source.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;

class OlapRangeFromIterator<T> extends OlapRangeIterator<T> {
    private final T from;
    private T next;

    OlapRangeFromIterator(OlapIterator<T> iterator, T from) {
        super(iterator);
        this.from = from;
    }

    @Override
    public void reset() {
        iterator.reset();
        T member;
        // Consumes items until one equals from. If none matches, member ends as null and the range
        // is empty.
        while ((member = iterator.next()) != null && !member.equals(from)) {
            // skip members before 'from'
        }
        // next starts as null, so safeNext returns nothing until reset has run.
        next = member;
    }

    @Override
    protected T safeNext() {
        if (next == null) {
            return null;
        }
        T toReturn = next;
        // Reads one item ahead, so next always holds what the following call returns, or null once
        // the source is exhausted.
        next = iterator.next();
        return toReturn;
    }

    @Override
    public OlapRangeFromIterator<T> newInstance() {
        return new OlapRangeFromIterator<>(iterator.newInstance(), from);
    }
}
