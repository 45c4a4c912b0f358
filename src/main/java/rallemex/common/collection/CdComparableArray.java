/*
 * Wraps a Comparable array so a tuple of values can be ordered, compared, hashed and printed as a
 * unit. Ordering is delegated to CdArrays.compareTo, equality and hashing to java.util.Arrays. As
 * a CdIComparableList it can be flattened through forEachNested or expandNestedArrays. The array
 * given to the first constructor is stored as is and getArray exposes it. forEachUpdate writes
 * into that array in place, while addValue replaces it with a longer copy.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/***
 * Best used in case you want to sort objects while pulling arbitrary values into them
 */
public final class CdComparableArray implements Comparable, CdIComparableList<Comparable> {
    private Comparable[] instance;

    public CdComparableArray(Comparable[] instance) {
        this.instance = instance;
    }

    public <T extends Comparable> CdComparableArray(List<T> list) {
        this.instance = list.toArray(new Comparable[list.size()]);
    }

    @Override
    public int size() {
        return instance.length;
    }

    @Override
    public Comparable get(int idx) {
        // An index past the end is clamped to the last element, so get(size() + 3) returns the
        // last value; a negative index or an empty array still throws.
        return instance[Math.min(instance.length - 1, idx)];
    }

    @Override
    public CdComparableArray toComparableArray() {
        return this;
    }

    public Comparable[] getArray() {
        return instance;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof CdComparableArray) {
            CdComparableArray oArray = (CdComparableArray) o;
            // Argument order is passed as this array first, then the other one; comparing to any
            // other type throws.
            return CdArrays.compareTo(getArray(), oArray.getArray());
        } else {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /***
     * Compare
     * @return TRUE if the objects are the same or false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CdComparableArray that = (CdComparableArray) o;

        return Arrays.equals(instance, that.instance);
    }

    @Override
    public int hashCode() {
        // Handles a null array, matching Arrays.equals, which treats two null arrays as equal.
        return instance != null ? Arrays.hashCode(instance) : 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(instance);
    }

    public void forEachUpdate(Function<Comparable, Comparable> transformer) {
        for (int i = 0; i < instance.length; i++) {
            instance[i] = transformer.apply(instance[i]);
        }
    }

    @Override
    public void forEach(Consumer<? super Comparable> consumer) {
        for (int i = 0; i < instance.length; i++) {
            consumer.accept(instance[i]);
        }
    }

    @Override
    public void forEachNested(Consumer<? super Comparable> consumer) {
        for (int i = 0; i < instance.length; i++) {
            Comparable t = instance[i];
            if (t instanceof CdIComparableList)
                ((CdIComparableList) t).forEachNested(consumer);
            else
                consumer.accept(t);
        }
    }

    @Override
    public Stream<Comparable> stream() {
        return Arrays.stream(instance);
    }

    @Override
    public boolean contains(Comparable comparable) {
        return CdArrays.contains(instance, comparable);
    }

    public CdComparableArray expandNestedArrays() {
        // The first pass sizes the result and detects nesting; only direct CdComparableArray
        // elements count toward the capacity, while forEachNested flattens every level and every
        // CdIComparableList kind. Without a nested array, this same object is returned.
        int totalLenght = 0;
        boolean gotArray = false;
        for (int i = 0; i < instance.length; i++) {
            boolean isArray = instance[i] instanceof CdComparableArray;
            totalLenght += isArray ?
                    ((CdComparableArray) instance[i]).size()
                    : 1;
            gotArray |= isArray;
        }

        if (gotArray) {
            ArrayList<Comparable> listItems = new ArrayList<>(totalLenght);
            forEachNested(listItems::add);
            return new CdComparableArray(listItems);
        }

        return this;
    }

    public void addValue(Comparable value) {
        // ArrayUtils.add returns a new array one element longer, so an array obtained earlier from
        // getArray no longer reflects this object.
        instance = ArrayUtils.add(instance, value);
    }

}
