/*
 * Mutable per-level statistics for a fact page: whether the level is indexed, its member count and
 * the serialized size of its bitmaps.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.entity.level.OlapLevel;

public class N_FactPageLevelStats {

    public final OlapLevel level;
    public boolean isIndexingLevel;
    public long levelMemberCount;
    public long levelBitmapsSerializedSize;

    public N_FactPageLevelStats(OlapLevel level) {
        this.level = level;
    }
}
