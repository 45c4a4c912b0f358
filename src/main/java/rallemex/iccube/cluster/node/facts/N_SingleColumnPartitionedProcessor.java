package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;

/**
 * Aggregates one measure column across a list of fact-page partitions by creating one processor
 * per partition. All of those processors feed a single aggregator. The aggregator is created
 * lazily, from the column of the first partition that gets a processor, and is reused for all
 * later partitions. The combined value is then read from that aggregator. createPartitionProcessor
 * must run at least once before asScalarEntity, or the result is the empty entity.
 */
public class N_SingleColumnPartitionedProcessor extends N_PartitionedProcessor {
    private final N_MdxRequestContext context;
    private final OlapAggregationType aggregationType;
    private final S_MeasureDef measureDef;
    private final OlapMeasureMember measure;
    /**
     * Null until the first createPartitionProcessor call, then shared by every processor this
     * instance creates.
     */
    private N_MeasureGroup.IFactAggregator aggregator;

    public N_SingleColumnPartitionedProcessor(N_MdxRequestContext context, GFContext dtContext, List<N_FactPage> partitions, OlapMeasureMember measure,
            OlapAggregationType aggregationType, S_MeasureDef measureDef) {
        super(dtContext, partitions);
        this.context = context;
        this.aggregationType = aggregationType;
        this.measureDef = measureDef;
        this.measure = measure;
    }

    @Override
    public OlapFactsAggregationProcessor createPartitionProcessor(int partitionIdx) {
        N_FactPage partition = partitions.get(partitionIdx);
        // The column is looked up per partition through the measure definition, because each page
        // holds its own column.
        OlapScalarEntityFactColumn column = partition.getColumn(measureDef);
        N_FactPageAggregationHelper dtContext = gfContext.factPageAggregationHelper();
        // Built only once, from the first partition's column, so all partitions accumulate into
        // the same aggregator.
        if (aggregator == null) {
            aggregator = dtContext.createAggregator(measure, aggregationType, column);
        }
        OlapFactsAggregationProcessor processor = dtContext.createProcessor(gfContext, aggregator, measure, aggregationType, partition, column);
        return processor;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (aggregator != null) {
            OlapScalarEntity res = aggregator.asScalarEntity();
            return res;
        }
        // Reached when no partition processor was ever created, for example when there are zero
        // partitions.
        return OlapEmptyEntity.INSTANCE;
    }
}
