/*
 * Holds a bitset tuple dimensionality built from the words of an engine dimensionality, hands it
 * out as the shared interface, and compares by its bits.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Cluster-side copy of a tuple dimensionality; later changes to the source are not seen.
 */
public class S_TupleDimensionalityDef {
    private final S_BitSetTupleDimensionality dimensionality;

    public S_TupleDimensionalityDef(OlapTupleDimensionality dimensionality) {
        this.dimensionality = new S_BitSetTupleDimensionality(dimensionality.getWords());
    }

    public S_TupleDimensionality getTupleDimensionality() {
        return dimensionality;
    }

    public boolean isIn(int hierarchyIndex) {
        // True when the bit of that hierarchy's tuple dimensionality index is set.
        return dimensionality.get(hierarchyIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two defs are equal when their bitsets are, and hashCode below uses the same bitset, so
        // equal defs also hash alike.
        return dimensionality.equals(((S_TupleDimensionalityDef) o).dimensionality);
    }

    @Override
    public int hashCode() {
        return dimensionality.hashCode();
    }
}
