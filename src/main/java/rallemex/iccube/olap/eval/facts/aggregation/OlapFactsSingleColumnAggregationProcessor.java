/*
 * Lets the fact column itself aggregate rows into the supplied aggregator, for both single rows
 * and half-open row ranges. Reads the result back through the aggregator. Every callback returns
 * true.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public class OlapFactsSingleColumnAggregationProcessor extends OlapFactsAggregationProcessor {
   private final OlapScalarEntityFactColumn.Aggregator aggregator;
   private final OlapScalarEntityFactColumn factColumn;

   public OlapFactsSingleColumnAggregationProcessor(OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn column) {
      this.aggregator = aggregator;
      this.factColumn = column;
   }

   @Override
   public OlapScalarEntity asScalarEntity() {
      return aggregator.asScalarEntity();
   }

   @Override
   public boolean onRange(int startRowId, int endRowId) {
      // The whole range goes to the column in one call rather than a per-row loop, so the column
      // decides how to walk rows startRowId up to endRowId.
      factColumn.aggregateRange(aggregator, startRowId, endRowId);
      return true;
   }

   @Override
   public boolean onPoint(int point) {
      // Same aggregator instance as for ranges, so points and ranges accumulate into one result.
      factColumn.aggregatePoint(aggregator, point);
      return true;
   }

   @Override
   public boolean onApplied() {
      return true;
   }
}
