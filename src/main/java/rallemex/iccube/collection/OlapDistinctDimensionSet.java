/*
 * Set of dimensions stored as bits at each dimension's dimensionality index, so membership,
 * equality and hashing depend only on those indexes. Two dimensions sharing an index count as one
 * entry, and nothing can be removed.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

public class OlapDistinctDimensionSet {
    private final OlapBitSet dimensions = new OlapBitSet();

    public void add(OlapDimension item) {
        dimensions.set(item.getDimensionalityIndex());
    }

    public boolean contains(OlapDimension item) {
        return dimensions.get(item.getDimensionalityIndex());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapDistinctDimensionSet that = (OlapDistinctDimensionSet) o;

        return dimensions.equals(that.dimensions);
    }

    @Override
    public int hashCode() {
        return dimensions.hashCode();
    }
}
