/*
 * Adapts the fact-page processing callbacks to a table aggregator. Each row id received through
 * onPoint or onRange is passed to an OlapFactsTableAggregator, which wraps the supplied
 * aggregator. The result is read back through asScalarEntity.
 */
package rallemex.iccube.olap.eval.facts.aggregation.table;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public class OlapFactsTableAggregationProcessor extends OlapFactsAggregationProcessor
{
	private final OlapFactsTableAggregator aggregator;

	public OlapFactsTableAggregationProcessor(GFContext gfContext,
											  IOlapFactTableAggregator aggregator,
											  N_FactPage factPage,
											  OlapMeasureMember measure,
											  OlapScalarEntityFactColumn column)
	{
		// The wrapper calls init on the supplied aggregator inside its constructor, so the
		// aggregator is ready before any row arrives.
		this.aggregator = new OlapFactsTableAggregator(gfContext, factPage, measure, column, aggregator);
	}

	@Override
	public OlapScalarEntity asScalarEntity()
	{
		return aggregator.asScalarEntity();
	}

	@Override
	public boolean onRange(int startRowId, int endRowId)
	{
		// endRowId is exclusive. Each row's boolean result is ignored, so every row in the range
		// is visited and the method returns true.
		for (int i = startRowId; i < endRowId; i++)
		{
			onPoint(i);
		}

		return true;
	}

	@Override
	public boolean onPoint(int point)
	{
		return aggregator.onPoint(point);
	}

	@Override
	public boolean onApplied()
	{
		return true;
	}

	@Override
	public void processingPartitionedFactPage(N_FactPage factPage)
	{
		aggregator.aggregateFactPage(factPage);
	}
}
