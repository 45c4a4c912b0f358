/*
 * Concatenates a fixed number of sub-iterators, which the subclass supplies by index, into one
 * stream. reset must run before reading: it selects and resets the first sub-iterator. Reads then
 * drain each sub-iterator in turn and move to the next one when the current one returns null.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

abstract class OlapIteratorListIterator<T extends OlapTuple> extends OlapBaseIterator<T> {
    private final int iteratorCount;

    private int currentIteratorPos;
    private OlapIterator<T> currentIterator;

    OlapIteratorListIterator(int iteratorCount) {
        this.iteratorCount = iteratorCount;
    }

    @Override
    public void reset() {
        currentIteratorPos = 0;
        currentIterator = getIterator(0);
        currentIterator.reset();
    }

    protected abstract OlapIterator<T> getIterator(int index);

    @Nullable
    @Override
    protected T safeNext() {
        // currentIterator is null both before the first reset and after the last sub-iterator is
        // exhausted.
        if (currentIterator == null) {
            return null;
        }
        final T next = currentIterator.next();
        if (next != null) {
            return next;
        }

        currentIteratorPos++;
        if (currentIteratorPos >= iteratorCount) {
            currentIterator = null;
            return null;
        }

        // Each newly selected sub-iterator is reset before use and then read through next(), so
        // exhausted or empty sub-iterators are skipped one after another; sub-iterators of sizes
        // 2, 0 and 1 yield three items.
        currentIterator = getIterator(currentIteratorPos);
        currentIterator.reset();
        return next();
    }

    @Override
    public int _sizeSlow() {
        int size = 0;
        for (int idx = 0; idx < iteratorCount; idx++) {
            size += getIterator(idx)._sizeSlow();
        }
        return size;
    }

    @Override
    public boolean _isEmpty() {
        for (int idx = 0; idx < iteratorCount; idx++) {
            if (!getIterator(idx)._isEmpty()) return false;
        }
        return true;
    }
}
