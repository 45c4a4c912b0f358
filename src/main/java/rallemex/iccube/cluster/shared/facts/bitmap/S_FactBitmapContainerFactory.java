package rallemex.iccube.cluster.shared.facts.bitmap;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

/**
 * Creates the bitmap index container of each fact page, kept in RAM or in files.
 */
public interface S_FactBitmapContainerFactory {

    /**
     * True when the page indexes are stored in files rather than kept in RAM.
     */
    boolean isInFile();

    /**
     * Builds the bitmap container of one fact page of the measure group; nameForStats labels it in
     * stats.
     */
    N_FactPageBitmapGutsContainer<?> createBitmapContainer(N_BuildFactContext context, N_FactPage factPage,
                                                           N_MeasureGroup measureGroup, String nameForStats,
                                                           S_SchemaDef schemaDef);
}
