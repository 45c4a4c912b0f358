/*
 * Read-only view of one fact tuple: its validity flags, dimensionality, member count and a visitor
 * over its fact member indices. isAll and isAllForFacts answer false unless an implementation
 * overrides them.
 */
package rallemex.iccube.cluster.shared.schema;

public interface S_FactTupleDef {
    boolean isInvalid();
    boolean isFilteredOut();
    S_TupleDimensionality getClusterTupleDimensionality();
    void forEach(S_FactMemberDefIndices indices);

    default boolean isAll() {
        return false;
    }

    default boolean isAllForFacts() {
        return false;
    }
    boolean isMeasure();
    int getMemberCount();
}
