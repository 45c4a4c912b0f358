/*
 * Accumulates the sum of squares of double inputs and returns it as a numeric entity, or the empty
 * entity if nothing was aggregated; inputs 1.5 and -2 give 2.25 + 4 = 6.25.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumSquareDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private double sum2;
   private boolean hit;

   public OlapFactColumnSumSquareDoubleAggregator()
   {
      this.sum2 = 0;
      this.hit = false;
   }

   @Override
   public void aggregate( double value )
   {
      this.sum2 += value * value;
      // The flag tells no input apart from inputs whose squares sum to zero.
      this.hit = true;
   }

   @Override
   public OlapScalarEntity asScalarEntity()
   {
      if( this.hit )
         return new OlapNumericEntity( this.sum2 );
      else
         return OlapEmptyEntity.INSTANCE;
   }
}
