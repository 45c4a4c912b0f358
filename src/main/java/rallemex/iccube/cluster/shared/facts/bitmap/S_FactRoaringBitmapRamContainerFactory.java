/*
 * Factory that gives fact pages a roaring bitmap guts container held in memory and reports that
 * its bitmaps are not file based.
 */
package rallemex.iccube.cluster.shared.facts.bitmap;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageRoaringBitmapRamGutsContainer;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;

/**
 * Keeps the roaring bitmap index of each fact page in RAM; the application context is not needed.
 */
public class S_FactRoaringBitmapRamContainerFactory implements S_FactBitmapContainerFactory {

    /**
     * The argument is accepted but not stored, so this factory keeps no state.
     */
    public S_FactRoaringBitmapRamContainerFactory(OlapEngineApplicationContext appContext) {
    }

    @Override
    public boolean isInFile() {
        return false;
    }

    @Override
    public N_FactPageBitmapGutsContainer<?> createBitmapContainer(N_BuildFactContext context, N_FactPage factPage,
                                                                  N_MeasureGroup measureGroup, String nameForStats,
                                                                  S_SchemaDef schemaDef) {
        // The fact page is not used: a new container is built from the schema, the measure group,
        // the stats name and the context's index thread count.
        return new N_FactPageRoaringBitmapRamGutsContainer(schemaDef, context.getFactsMetaIndexThreadCount(), measureGroup, nameForStats);
    }
}
