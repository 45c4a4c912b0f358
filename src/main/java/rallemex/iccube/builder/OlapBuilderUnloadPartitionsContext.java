/*
 * Unload context for the UNLOAD_PARTITIONS command, which also forwards backup setup for an
 * unloaded partition to the builder context of its request.
 */
package rallemex.iccube.builder;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

import org.apache.log4j.Logger;

public class OlapBuilderUnloadPartitionsContext extends OlapBuilderUnloadEntityContext {
    private final OlapEngineRequestContext requestContext;

    public OlapBuilderUnloadPartitionsContext(OlapEngineRequestContext requestContext, Logger schemaLogger, OlapFileCleaner fileCleaner) {
        super(schemaLogger, fileCleaner);
        this.requestContext = requestContext;
    }

    @Override
    public String commandForLogsAndErrors() {
        return "UNLOAD_PARTITIONS";
    }

    public void setupUnloadPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
        OlapBuilderContext context = requestContext.getBuilderContext_();
        // When the request has no builder context, the backup setup is skipped.
        if (context != null) {
            context.setupUnloadPartitionForBackup(measureGroup, partition);
        }
    }
}
