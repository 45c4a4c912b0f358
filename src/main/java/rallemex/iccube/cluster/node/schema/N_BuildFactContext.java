/*
 * Per-measure-group state for one fact build inside a schema build. It is created from init data
 * and registers itself on its reference, so N_BuildSchemaContext.resolveFactContext can reach it
 * directly. Configuration and load-mode queries are forwarded to the owning schema context. Its
 * two actions, creating a fact partition and adding fact rows, hand the stored cube, measure
 * group, aggregation type and stats to the schema or to the batch info.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import org.jetbrains.annotations.Nullable;

public class N_BuildFactContext {
    /**
     * Full-load statistics from the init data; may be null and is passed unchanged to the row
     * batches.
     */
    @Nullable
    private final OlapSchemaFactsBuilderStats stats;

    private final N_BuildSchemaContext buildSchemaContext;
    private final S_BuildFactContextRef ref;
    private final S_CubeRef cubeRef;
    private final S_MeasureGroupRef measureGroupRef;

    private final OlapFactRowAggregationType rowAggregationType;

    public N_BuildFactContext(N_BuildSchemaContext buildSchemaContext, S_BuildFactContextInitData data) {
        this.stats = data.getFullLoadStats();

        this.buildSchemaContext = buildSchemaContext;
        this.ref = data.getRef();

        // Back-link from the shared reference to this object; resolveFactContext returns it
        // without a map lookup.
        this.ref.setReferenced(this);

        this.cubeRef = data.getCubeRef();
        this.measureGroupRef = data.getMeasureGroupRef();
        this.rowAggregationType = data.getRowAggregationType();
    }

    public N_BuildSchemaContext getSchemaContext() {
        return buildSchemaContext;
    }

    public String getSchemaName() {
        return buildSchemaContext.getSchemaName();
    }

    public OlapEngineComponentConfiguration getConfiguration() {
        return buildSchemaContext.getConfiguration();
    }

    public int getFactsMetaIndexThreadCount() {
        final OlapProperties props = getConfiguration().getProperties();
        return props.getFactsMetaIndexThreadCount();
    }

    public OlapRuntimeContext asRuntimeContext() {
        return buildSchemaContext.asRuntimeContext();
    }

    /**
     * Reads the builder context's flag, not the schema context's restore data.
     */
    public boolean isRestoring() {
        return buildSchemaContext.asBuilderContext().isRestoring();
    }

    public boolean isIncrLoad() {
        return buildSchemaContext.isIncrLoad();
    }

    public boolean isLoadPartitions() {
        return buildSchemaContext.isLoadPartitions();
    }

    /**
     * Creates a fact page in the schema for this context's cube and measure group; empty, backupID
     * and nameForStats are passed through unchanged.
     */
    public void createPartition(S_FactPageRef factPageRef, boolean empty, int backupID, String nameForStats) {
        final N_Schema schema = this.buildSchemaContext.getSchema();
        schema.createFactPage(this, this.cubeRef, this.measureGroupRef, factPageRef, empty, backupID, nameForStats);
    }

    /**
     * The batch info adds the rows itself, given this context, its stored references, its
     * aggregation type and its stats.
     */
    public void addFactRows(N_FactPageBatchInfo info) {
        info.addFactsRows(this.stats, this.buildSchemaContext, this, this.cubeRef, this.measureGroupRef, this.rowAggregationType);
    }
}
