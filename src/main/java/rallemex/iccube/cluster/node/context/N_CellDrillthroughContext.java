/*
 * Builds fact aggregation processors for a drillthrough on a single cell. Each single-column
 * aggregation is wrapped so that the drillthrough collector is fed while the usual column
 * aggregation still runs. The multi-column variant is not supported and throws.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsDrillthroughAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsSingleColumnAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollector;

public class N_CellDrillthroughContext extends N_FactPageAggregationHelper {


	private final OlapDrillthroughCollector collector;
	private final GFContext context;


	public N_CellDrillthroughContext(OlapDrillthroughCollector collector, GFContext context) {
		// Precondition: the context must be evaluating a cell; any other kind of context is
		// rejected at construction with an internal error naming its class.
		if (!context.isCellEvaluation()) {
			throw new RuntimeException("internal error: unexpected DRILLTHROUGH context [" + context.getClass().getSimpleName() + "]");
		}
		this.collector = collector;
		this.context = context;
	}



	@Override
	public OlapFactsAggregationProcessor createMultiColumnAggrProcessor(
			OlapAggregationType aggregationType,
			N_FactPage partition,
			OlapScalarEntityFactColumn.Aggregator aggregator,
			OlapScalarEntityFactColumn column) {
		// The plain column processor does the real aggregation; the drillthrough processor wraps
		// it and also gets the cell context, collector and partition.
		OlapFactsSingleColumnAggregationProcessor actual = new OlapFactsSingleColumnAggregationProcessor(aggregator, column);
		OlapFactsDrillthroughAggregationProcessor processor =
				new OlapFactsDrillthroughAggregationProcessor(context, collector, partition, column, actual);
		return processor;
	}



	@Override
	public OlapFactsAggregationProcessor createMultiColumnAggrProcessor(
			N_FactPage partition, OlapFactMultiColumnAggregator aggregator,
			OlapScalarEntityFactColumn[] columns) {
		// Measures-vector (multi-column) processing is never valid in a drillthrough context, so
		// reaching this method always throws.
		throw new RuntimeException("internal error: inconsistent measures-vector processing (drillthrough)");
	}

}
