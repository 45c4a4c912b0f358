/*
 * Accumulates the sum of squares of long inputs and returns it as a numeric entity, or the empty
 * entity if no value was aggregated.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumSquareLongAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private long sum2;
   private boolean hit;

   public OlapFactColumnSumSquareLongAggregator()
   {
      this.sum2 = 0;
      this.hit = false;
   }

   @Override
   public void aggregate( long value )
   {
      // Long arithmetic wraps silently, so any value whose magnitude exceeds about 3.04e9 squares
      // past Long.MAX_VALUE.
      this.sum2 += value * value;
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
