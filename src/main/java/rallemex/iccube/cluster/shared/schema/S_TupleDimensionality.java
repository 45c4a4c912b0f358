package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.index.bitmap.OlapBitSet;

/**
 * The set of hierarchies, by tuple dimensionality index, that a tuple or a filter spans.
 */
public interface S_TupleDimensionality {

    OlapBitSet asBitSet();

    boolean isEmpty();

    int cardinality();

    boolean isIn(S_MemberDef member);

    /**
     * Hierarchies present in both.
     */
    S_TupleDimensionality and(S_TupleDimensionality that);

    /**
     * Hierarchies present in either.
     */
    S_TupleDimensionality union(S_TupleDimensionality that);
}
