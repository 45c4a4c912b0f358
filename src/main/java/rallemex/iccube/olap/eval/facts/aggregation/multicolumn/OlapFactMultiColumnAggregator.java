/*
 * Combines several column aggregators into one, indexed by position, with a parallel array of
 * error slots filled through setError. aggregateFactPage broadcasts each page to every inner
 * aggregator in array order. asScalarEntity gathers every inner result into one vector entity,
 * putting null in place of any result whose slot holds an error.
 */
package rallemex.iccube.olap.eval.facts.aggregation.multicolumn;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.scalar.OlapCellMeasureVectorScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public class OlapFactMultiColumnAggregator extends OlapScalarEntityFactColumn.Aggregator {
   /**
    * Inner aggregators; position ii here matches position ii in errors and in the resulting
    * vector.
    */
   private final OlapScalarEntityFactColumn.Aggregator[] aggregators;
   /**
    * One slot per aggregator, sized in the constructor; a null slot means no error for that
    * position.
    */
   private final OlapException[] errors;

   public OlapFactMultiColumnAggregator(OlapScalarEntityFactColumn.Aggregator[] aggregators) {
      this.aggregators = aggregators;
      this.errors = new OlapException[aggregators.length];
   }

   public OlapScalarEntityFactColumn.Aggregator getAggregator(int idx) {
      return aggregators[idx];
   }

   /**
    * idx must lie within the aggregators array or the array store throws; a second call for the
    * same idx overwrites the first error.
    */
   public void setError(int idx, OlapException error) {
      errors[idx] = error;
   }

   @Override
   public OlapScalarEntity asScalarEntity() {
      OlapScalarEntity[] values = new OlapScalarEntity[aggregators.length];
      for (int ii = 0; ii < aggregators.length; ii++) {
         OlapScalarEntityFactColumn.Aggregator aggregator = aggregators[ii];
         OlapScalarEntity value = aggregator.asScalarEntity();
         OlapException error = errors[ii];
         // The inner value is still computed for an erroring slot but is then dropped. For
         // example, with three aggregators and an error only at 1, the values are {v0, null, v2}.
         values[ii] = error == null ? value : null;
      }
      // The errors array goes into the vector alongside the values, so each slot's error travels
      // with its null value.
      OlapCellMeasureVectorScalarEntity entities = new OlapCellMeasureVectorScalarEntity<>(values, errors);
      return entities;
   }

   @Override
   public void aggregateFactPage(N_FactPage page) {
      for (OlapScalarEntityFactColumn.Aggregator aggregator : aggregators) {
         aggregator.aggregateFactPage(page);
      }
   }
}
