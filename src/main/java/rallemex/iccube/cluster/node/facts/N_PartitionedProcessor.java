/*
 * Base for processors that create one aggregation processor per partition index and then expose
 * the combined result as a scalar.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;

import java.util.List;

public abstract class N_PartitionedProcessor {
    protected final GFContext gfContext;
    protected final List<N_FactPage> partitions;

    public N_PartitionedProcessor(GFContext gfContext, List<N_FactPage> partitions) {
        this.gfContext = gfContext;
        this.partitions = partitions;
    }

    /**
     * partitionIdx indexes partitions and, in N_PartitionedBitmap, the matching bitmap visitor.
     */
    public abstract OlapFactsAggregationProcessor createPartitionProcessor(int partitionIdx);

    public abstract OlapScalarEntity asScalarEntity();
}
