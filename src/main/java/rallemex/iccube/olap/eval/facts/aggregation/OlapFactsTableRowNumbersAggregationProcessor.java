/*
 * Passes each row id in a range, one by one, to a single aggregator. Hands every partitioned fact
 * page directly to the aggregator's aggregateFactPage as soon as it is announced. The result is
 * the aggregator's own scalar entity.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactsTableRowNumbersAggregationProcessor extends OlapFactsAggregationProcessor {
   private final OlapScalarEntityFactColumn.Aggregator aggregator;

   public OlapFactsTableRowNumbersAggregationProcessor(OlapScalarEntityFactColumn.Aggregator aggregator) {
      this.aggregator = aggregator;
   }

   @Override
   public OlapScalarEntity asScalarEntity() {
      return aggregator.asScalarEntity();
   }


   @Override
   public boolean onRange(int startRowId, int endRowId) {
      // Half-open range: start 3 and end 6 give points 3, 4 and 5. If start is greater than or
      // equal to end, nothing is aggregated.
      for (int i = startRowId; i < endRowId; i++) {
         onPoint(i);
      }
      return true;
   }

   @Override
   public boolean onPoint(int point) {
      aggregator.aggregate(point);
      return true;
   }

   @Override
   public void processingPartitionedFactPage(N_FactPage factPage) {
      // The page reaches the aggregator right away rather than waiting for the next row id.
      aggregator.aggregateFactPage(factPage);
   }
}
