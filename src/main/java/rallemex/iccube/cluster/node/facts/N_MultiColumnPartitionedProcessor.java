/*
 * Creates one aggregation processor per fact page, all feeding a single multi-column aggregator
 * over the given measures, and reports that aggregator's combined result. The aggregator is built
 * lazily from the first processed partition's columns and reused for every later partition.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;

public class N_MultiColumnPartitionedProcessor extends N_PartitionedProcessor {
    private final S_MeasureDef[] measureDefs;
    private final OlapAggregationType[] aggregationTypes;

    /**
     * Null until createPartitionProcessor first runs; after that it is shared by all partition
     * processors.
     */
    private OlapFactMultiColumnAggregator aggregator;

    public N_MultiColumnPartitionedProcessor(GFContext dtContext, List<N_FactPage> partitions, S_MeasureDef[] measureDefs, OlapAggregationType[] aggregationTypes) {
        super(dtContext, partitions);
        this.measureDefs = measureDefs;
        this.aggregationTypes = aggregationTypes;
    }

    @Override
    public OlapFactsAggregationProcessor createPartitionProcessor(int partitionIdx) {
        N_FactPage partition = partitions.get(partitionIdx);
        OlapScalarEntityFactColumn[] columns = partition.getColumns(measureDefs);
        // Only the first partition's columns build the aggregator; later partitions pass only
        // their own columns to their processor.
        if (aggregator == null) {
            aggregator = OlapScalarEntityFactColumn.createMultiColumnAggregator(columns, aggregationTypes);
        }
        N_FactPageAggregationHelper dtContext = gfContext.factPageAggregationHelper();
        OlapFactsAggregationProcessor processor = dtContext.createMultiColumnAggrProcessor(partition, aggregator, columns);
        return processor;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (aggregator != null) {
            OlapScalarEntity res = aggregator.asScalarEntity();
            return res;
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
