/*
 * Enumerates every combination of one item per axis, odometer style: the last iterator advances
 * fastest, and when it runs out it is reset and the previous one advances. Each result is written
 * into one reused array. When a positions array is present, it holds the index of each axis's
 * current item and is exposed by Si. iteratorPOS maps each iterator to its slot, and reset must
 * run before next.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapIteratorHelper;

import java.lang.reflect.Array;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCombinationIterator<T> implements IOlapCombinationIterator<T> {
    private final Class<T> clazz;
    private final OlapIterator<T>[] iterators;
    @Nullable
    private final List<Integer> iteratorsPOS;
    private final T[] combination;
    @Nullable
    private final int[] positions;
    private boolean first;

    public OlapCombinationIterator(Class<T> clazz, OlapIterable<T>[] iterables) {
        this(clazz, iterables, null);
    }

    /**
     * Passes true to getIterator for every iterable but the first; positions is optional here, and
     * when it is null no indexes are kept.
     */
    @SuppressWarnings("unchecked")
    public OlapCombinationIterator(Class<T> clazz, OlapIterable<T>[] iterables, @Nullable int[] positions) {
        this.iterators = new OlapIterator[iterables.length];
        for (int idx = 0; idx < this.iterators.length; idx++) {
            this.iterators[idx] = iterables[idx].getIterator(idx > 0);
        }
        this.iteratorsPOS = null;
        this.clazz = clazz;
        this.combination = (T[]) Array.newInstance(clazz, this.iterators.length);
        this.positions = positions;
    }

    /**
     * Here positions is always allocated, and iteratorsPOS, when given, maps each iterator to its
     * slot.
     */
    @SuppressWarnings("unchecked")
    public OlapCombinationIterator(Class<T> clazz, List<OlapIterator<T>> iterators,
            @Nullable List<Integer> iteratorsPOS) {
        this.iterators = new OlapIterator[iterators.size()];
        for (int idx = 0; idx < this.iterators.length; idx++) {
            this.iterators[idx] = iterators.get(idx);
        }
        this.iteratorsPOS = iteratorsPOS;
        this.clazz = clazz;
        this.combination = (T[]) Array.newInstance(clazz, this.iterators.length);
        this.positions = new int[iterators.size()];
    }

    @Override
    public int axisCount() {
        return iterators.length;
    }

    @Override
    public List<T> extractAxis(int axis) {
        if (axis < iterators.length) {
            List<T> members = OlapIteratorHelper.extractTuples(iterators[axis]);
            return members;
        } else {
            throw new RuntimeException("internal error: inconsistent usage of cell iterator ("+axis+")");
        }
    }

    @Override
    public boolean isCombination() {
        return true;
    }

    /**
     * Loads the first item of every axis but the last. The last axis's slot stays null with
     * position -1, so the first next advances it to its first item.
     */
    @Override
    public void reset() {
        int idx = 0;
        while (idx < iterators.length - 1) {
            OlapIterator<T> iterator = iterators[idx];
            iterator.reset();
            T c = iterator.next();
            combination[iteratorPOS(idx)] = c;
            if (positions != null) {
                positions[iteratorPOS(idx)] = (c != null) ? 0 : -1;
            }
            idx++;
        }
        iterators[iterators.length - 1].reset();
        combination[iteratorPOS(iterators.length - 1)] = null;
        if (positions != null) {
            positions[iteratorPOS(iterators.length - 1)] = -1;
        }
        first = true;
    }

    /**
     * Trace with A = {a1, a2} and B = {b1, b2}: reset gives [a1, null], and next gives [a1, b1]
     * then [a1, b2]. Then B runs out, is reset to b1 and A moves to a2, giving [a2, b1] and [a2,
     * b2]. Finally A runs out at index 0 and null is returned. The same array comes back from
     * every call and is overwritten by the next one.
     */
    @Override
    @Nullable
    public T[] next() {
        int current = iterators.length - 1;
        while (current >= 0) {
            OlapIterator<T> iterator = iterators[current];
            T t = iterator.next();
            if (t != null) {
                combination[iteratorPOS(current)] = t;
                if (positions != null) {
                    positions[iteratorPOS(current)]++;
                }
                break;
            } else if (current == 0) {
                current--;
            } else {
                iterator.reset();
                T c = iterator.next();
                combination[iteratorPOS(current)] = c;
                if (positions != null) {
                    positions[iteratorPOS(current)] = (c != null) ? 0 : -1;
                }
                // On the first call, an empty axis other than the first ends the loop at once, so
                // the array is returned with null in that slot rather than null being returned.
                if (first && c == null) {
                    break;
                }
                current--;
            }
        }
        first = false;
        return (current < 0) ? null : combination;
    }

    @Override
    public int[] Si() {
        return positions;
    }

    /**
     * Identity when no mapping was given; for example, with iteratorsPOS [1, 0], iterator 0 fills
     * slot 1.
     */
    private int iteratorPOS(int pos) {
        return (iteratorsPOS == null) ? pos : iteratorsPOS.get(pos);
    }
}
