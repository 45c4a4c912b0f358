/*
 * Bitmap guts container that keeps one N_FactPageRamImmutableContainers per indexing hierarchy in
 * RAM. It plugs into the base class by supplying the slot array, a per-hierarchy factory and the
 * backup restore that rebuilds the slots from a stream.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.IOException;

/**
 * A custom container of Roaring bitmap.
 * <p>
 * Keeps the immutable containers of each hierarchy in RAM.
 */
public class N_FactPageRoaringBitmapRamGutsContainer extends N_FactPageBitmapGutsContainer<N_FactPageRamImmutableContainers> {
    /**
     * Shallow size shared by all instances and computed on the first call; -1 means not yet
     * measured.
     */
    private static long SHALLOW_SIZE_OF = -1;

    public N_FactPageRoaringBitmapRamGutsContainer(S_SchemaDef schemaDef, int factsMetaIndexThreadCount, N_MeasureGroup measureGroup, String nameForStats) {
        super(schemaDef, factsMetaIndexThreadCount, measureGroup, nameForStats, new N_FactPageRamImmutableContainers[schemaDef.getIndexingHierarchyArraySize()]);
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected N_FactPageRamImmutableContainers createImmutableContainer(int hierarchyIdx) {
        return new N_FactPageRamImmutableContainers(schemaDef, nameForStats, hierarchyIdx);
    }

    @Override
    protected void restoreImmutableContainers(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Stream layout: the hierarchy count, then per slot an int marker, where -1 leaves the
        // slot null and any other value is followed by that hierarchy's restored data.
        this.iContainers = new N_FactPageRamImmutableContainers[in.readInt()];
        for (int hh = 0; hh < iContainers.length; hh++) {
            // On cancellation this returns at once, leaving the remaining slots null.
            if (context.isCancelling()) {
                return;
            }
            var marker = in.readInt();
            if (marker != -1) {
                var hierarchy = this.iContainers[hh] = new N_FactPageRamImmutableContainers(schemaDef, nameForStats, hh);
                hierarchy.restore(context, in);
            }
        }
    }
}
