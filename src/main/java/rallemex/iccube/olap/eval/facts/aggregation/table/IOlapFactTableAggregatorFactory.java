/*
 * Supplies a new IOlapFactTableAggregator on each newInstance call.
 */
package rallemex.iccube.olap.eval.facts.aggregation.table;

public interface IOlapFactTableAggregatorFactory
{
	IOlapFactTableAggregator newInstance();
}
