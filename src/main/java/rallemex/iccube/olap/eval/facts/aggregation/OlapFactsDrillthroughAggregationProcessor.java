/*
 * Decorator that records each row range with the drillthrough collector for one partition and
 * column, then passes the same range to the wrapped processor and returns that processor's answer.
 * Only onRange and asScalarEntity are overridden. The other callbacks, including
 * processingPartitionedFactPage, are therefore not collected or forwarded to the wrapped processor
 * by this class.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollector;

public class OlapFactsDrillthroughAggregationProcessor extends OlapFactsAggregationProcessor {

    private final GFContext context;

    private final OlapDrillthroughCollector collector;
    private final IOlapFactPartitionForDrillthrough partition;
    private final OlapScalarEntityFactColumn column;
    private final OlapFactsAggregationProcessor decorated;

    public OlapFactsDrillthroughAggregationProcessor(
            GFContext context,
            OlapDrillthroughCollector collector,
            IOlapFactPartitionForDrillthrough partition,
            OlapScalarEntityFactColumn column,
            OlapFactsAggregationProcessor decorated) {
        this.context = context;
        this.collector = collector;
        this.partition = partition;
        this.column = column;
        this.decorated = decorated;
    }

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        // Collection runs before aggregation and happens even if the wrapped processor then
        // returns false.
        collector.collectRange(context, partition, column, startRowId, endRowId);
        return decorated.onRange(startRowId, endRowId);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return decorated.asScalarEntity();
    }

}
