/*
 * Supplies the aggregation processors for a fact page when no drillthrough is active. A processor
 * works on one column or on several columns at once and is built straight from the given
 * aggregator and columns.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsMultiColumnAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsSingleColumnAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Plain aggregation, no fact row is collected for a drillthrough. Stateless, so shared.
 */
public class N_NoDrillthroughContext extends N_FactPageAggregationHelper {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final N_NoDrillthroughContext INSTANCE = new N_NoDrillthroughContext();

	private N_NoDrillthroughContext() {
	}

	/**
	 * Despite its name, this overload builds a single-column processor; the aggregation type and
	 * the fact page are not used.
	 */
	@Override
	public OlapFactsAggregationProcessor createMultiColumnAggrProcessor(
			OlapAggregationType aggregationType,
			N_FactPage partition,
			OlapScalarEntityFactColumn.Aggregator aggregator,
			OlapScalarEntityFactColumn column) {
		return new OlapFactsSingleColumnAggregationProcessor(aggregator, column);
	}

	/**
	 * The fact page is not used; only the aggregator and its columns go into the processor.
	 */
	@Override
	public OlapFactsAggregationProcessor createMultiColumnAggrProcessor(
			N_FactPage partition,
			OlapFactMultiColumnAggregator aggregator,
			OlapScalarEntityFactColumn[] columns) {
		return new OlapFactsMultiColumnAggregationProcessor(aggregator, columns);
	}
}
