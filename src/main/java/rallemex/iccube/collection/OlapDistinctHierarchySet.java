/*
 * Set of hierarchies kept as bits at each hierarchy's tuple dimensionality index, with a separate
 * count so size and isEmpty need no bit scan. Each mutator sets a bit only when it was clear and
 * then increments size, which keeps size equal to the number of set bits. Equality, hashing and
 * toString use only the bits, never the count.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

public class OlapDistinctHierarchySet {
    private final OlapBitSet hierarchies;
    private int size;

    public OlapDistinctHierarchySet() {
        this.hierarchies = new OlapBitSet();
        this.size = 0;
    }

    /**
     * Builds a new OlapBitSet from the other set's bits and takes over its count.
     */
    public OlapDistinctHierarchySet(OlapDistinctHierarchySet other) {
        this.hierarchies = new OlapBitSet(other.hierarchies);
        this.size = other.size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void add(OlapHierarchy item) {
        if (!hierarchies.get(item.getTupleDimensionalityIndex())) {
            hierarchies.set(item.getTupleDimensionalityIndex());
            size++;
        }
    }

    public void addAll(OlapDistinctHierarchySet other) {
        // Walks the other set's bits with nextSetBit; e.g. adding bits {1, 4} to {4} sets only bit
        // 1 and raises size from 1 to 2.
        for (int idx = other.hierarchies.nextSetBit(0); idx >= 0; idx = other.hierarchies.nextSetBit(idx + 1)) {
            if (!hierarchies.get(idx)) {
                hierarchies.set(idx);
                size++;
            }
        }
    }

    public boolean contains(OlapHierarchy item) {
        return hierarchies.get(item.getTupleDimensionalityIndex());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapDistinctHierarchySet that = (OlapDistinctHierarchySet) o;

        return hierarchies.equals(that.hierarchies);
    }

    @Override
    public int hashCode() {
        return hierarchies.hashCode();
    }

    @Override
    public String toString() {
        return hierarchies.toString();
    }
}
