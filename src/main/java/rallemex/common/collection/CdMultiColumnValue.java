/*
 * Bundles several Comparable values into one composite value that compares, hashes, tests equality
 * and prints through its array.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.util.Arrays;
import java.util.List;

public final class CdMultiColumnValue implements Comparable {
    private Comparable[] instance;

    public CdMultiColumnValue(Comparable[] instance) {
        // The array is kept as given, not copied, so later writes to it change this value's
        // equality and hash.
        this.instance = instance;
    }

    public <T extends Comparable> CdMultiColumnValue(List<T> list) {
        instance = list.toArray(new Comparable[list.size()]);
    }

    public int size() {
        return instance.length;
    }

    public Comparable get(int idx) {
        return instance[idx];
    }

    public Comparable[] getArray() {
        return instance;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof CdMultiColumnValue) {
            CdMultiColumnValue oArray = (CdMultiColumnValue) o;
            // Ordering is handed to CdArrays.compareTo, with the other value's array as the first
            // argument and this one's as the second.
            return CdArrays.compareTo(oArray.getArray(), getArray());
        }
        // Comparing with anything that is not a CdMultiColumnValue, null included, throws instead
        // of returning an order.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CdMultiColumnValue that = (CdMultiColumnValue) o;
        return Arrays.equals(instance, that.instance);
    }

    @Override
    public int hashCode() {
        return instance != null ? Arrays.hashCode(instance) : 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(instance);
    }
}
