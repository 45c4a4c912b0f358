/*
 * Declares a container of bitmap internals that can fill fact page-level stats for a from/till
 * range, duplicate by index, range and offset, and compact itself.
 */
package rallemex.iccube.olap.index.bitmap.guts;

import rallemex.iccube.cluster.node.facts.N_FactPageLevelStats;

public interface IOlapBitmapGutsContainer {
    void getGutsForStats(final N_FactPageLevelStats stats, final int from, final int till);

    void duplicate(final int index, final int from, final int till, final int off);

    void compact();
}
