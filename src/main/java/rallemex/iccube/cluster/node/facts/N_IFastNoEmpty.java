/*
 * Extends IBaseFastNoEmpty with per-tuple loading through addAndClear. Both isEmpty and the
 * always-zero check come from isNoEmpty.
 */
package rallemex.iccube.cluster.node.facts;

public interface N_IFastNoEmpty extends IBaseFastNoEmpty {

    @Override
    default boolean isAlwaysZero() {
        return isEmpty();
    }

    default boolean isEmpty() {
        return !isNoEmpty();
    }

    boolean isNoEmpty();

    void addAndClear(N_FactPage factPage, int tupleIdx);
}
