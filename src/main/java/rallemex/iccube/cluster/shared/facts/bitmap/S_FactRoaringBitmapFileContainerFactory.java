/*
 * Plugs file-backed roaring bitmaps into fact page building: createBitmapContainer asks the
 * application context for an index directory for the schema and hands it, through a file
 * configuration, to a file guts container that also gets the context's meta-index thread count.
 * isInFile reports this choice to callers.
 */
package rallemex.iccube.cluster.shared.facts.bitmap;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.roaring.mmap.N_FactPageRoaringBitmapFileConfiguration;
import rallemex.iccube.cluster.node.facts.roaring.mmap.N_FactPageRoaringBitmapFileGutsContainer;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;

import java.io.File;

/**
 * Keeps the roaring bitmap index of each fact page in files: every page gets a new directory in
 * the schema's index data directory, deleted with the page.
 */
public class S_FactRoaringBitmapFileContainerFactory implements S_FactBitmapContainerFactory {
    private final OlapEngineApplicationContext appContext;

    public S_FactRoaringBitmapFileContainerFactory(OlapEngineApplicationContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public boolean isInFile() {
        // Constant true, which tells callers that the index lives in files rather than in RAM.
        return true;
    }

    @Override
    public N_FactPageBitmapGutsContainer<?> createBitmapContainer(N_BuildFactContext context, N_FactPage factPage,
                                                                  N_MeasureGroup measureGroup, String nameForStats,
                                                                  S_SchemaDef schemaDef) {
        // Called once per page, so each page gets its own directory, placed by the runtime context
        // and the schema name.
        File container = appContext.createFactsIndexDirectory(context.asRuntimeContext(), context.getSchemaName());
        return new N_FactPageRoaringBitmapFileGutsContainer(schemaDef, context.getFactsMetaIndexThreadCount(), measureGroup,
                nameForStats, new N_FactPageRoaringBitmapFileConfiguration(container));
    }
}
