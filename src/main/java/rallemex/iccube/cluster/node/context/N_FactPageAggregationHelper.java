package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregator;
import rallemex.iccube.olap.eval.facts.aggregation.table.OlapFactsTableAggregationProcessor;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Creates the fact aggregators and aggregation processors for a fact page: the measure's table
 * aggregator when it has one, a column aggregator otherwise.
 */
public abstract class N_FactPageAggregationHelper {

	/**
	 * Create the aggregation processor used when the measure has no table aggregator
	 *
	 * @param aggregationType aggregation type
	 * @param partition underlying fact partition
	 * @param aggregator column aggregator
	 * @param column aggregated column
	 * @return aggregation processor
	 */
	public abstract OlapFactsAggregationProcessor createMultiColumnAggrProcessor(
			OlapAggregationType aggregationType,
			N_FactPage partition,
			OlapScalarEntityFactColumn.Aggregator aggregator,
			OlapScalarEntityFactColumn column);



	public N_MeasureGroup.IFactAggregator createAggregator(
			OlapMeasureMember measure,
			OlapAggregationType aggregationType,
			OlapScalarEntityFactColumn column) {
		// A table aggregator on the measure takes precedence over the column and aggregation type.
		IOlapFactTableAggregator tableAggregator = measure.getTableAggregator();
		if (tableAggregator != null) {
			return tableAggregator;
		}
		return OlapScalarEntityFactColumn.createMultiColumnAggregator(column, aggregationType);
	}

	public OlapFactsAggregationProcessor createProcessor(
			GFContext gfContext,
			N_MeasureGroup.IFactAggregator aggregator,
			OlapMeasureMember measure,
			OlapAggregationType aggregationType,
			N_FactPage factPage,
			OlapScalarEntityFactColumn column) {
		// The aggregator must come from createAggregator; a non-table aggregator is cast to a
		// column Aggregator and fails otherwise.
		if (aggregator instanceof IOlapFactTableAggregator) {
			IOlapFactTableAggregator tableAggregator = (IOlapFactTableAggregator)aggregator;
			return new OlapFactsTableAggregationProcessor(gfContext, tableAggregator, factPage, measure, column);
		}
		return createMultiColumnAggrProcessor(aggregationType, factPage,
				(OlapScalarEntityFactColumn.Aggregator)aggregator, column);
	}



	/**
	 * @param partition underlying fact partition
	 * @param aggregator multi-column aggregator
	 * @param columns tested columns
	 * @return multi-column aggregator processor
	 */
	public abstract OlapFactsAggregationProcessor createMultiColumnAggrProcessor(
			N_FactPage partition,
			OlapFactMultiColumnAggregator aggregator,
			OlapScalarEntityFactColumn[] columns);


}
