/*
 * Feeds row ids one at a time into a single aggregator and reports the aggregator's result as a
 * scalar entity. When processingPartitionedFactPage announces a fact page, the page is held. The
 * next onPoint call passes that page's name to the aggregator once, then passes the row id.
 * onRange expands its rows into onPoint calls so the pending page name is also handled for ranges.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactsRowNumberAggregationProcessor extends OlapFactsAggregationProcessor {
   private final OlapScalarEntityFactColumn.Aggregator aggregator;

   /**
    * Page announced by processingPartitionedFactPage and not yet passed on; onPoint resets it to
    * null after aggregating its name, so each page name is aggregated at most once.
    */
   private N_FactPage currentFactPage;

   public OlapFactsRowNumberAggregationProcessor(OlapScalarEntityFactColumn.Aggregator aggregator) {
      this.aggregator = aggregator;
   }

   @Override
   public OlapScalarEntity asScalarEntity() {
      return aggregator.asScalarEntity();
   }


   @Override
   public boolean onRange(int startRowId, int endRowId) {
      for (int i = startRowId; i < endRowId; i++) {
         onPoint(i);
      }
      return true;
   }

   @Override
   public boolean onPoint(int point) {
      // The name goes in before the first row id that follows the page. If no row arrives before
      // another page is announced, the earlier page is replaced and its name is never aggregated.
      if (currentFactPage != null) {
         aggregator.aggregate(currentFactPage.getName());
         currentFactPage = null;
      }
      aggregator.aggregate(point);
      return true;
   }

   @Override
   public void processingPartitionedFactPage(N_FactPage factPage) {
      currentFactPage = factPage;
   }
}
