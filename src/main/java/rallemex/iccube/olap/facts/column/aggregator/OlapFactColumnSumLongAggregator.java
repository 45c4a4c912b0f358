/*
 * Sums long and double inputs in separate accumulators, each with a flag for whether that kind of
 * input arrived. The result is a double when any double was seen, an integer when only longs were,
 * and the empty entity when nothing was aggregated.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumLongAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private long sum;
   private double sumd;
   private boolean hit;
   private boolean hitd;

   public OlapFactColumnSumLongAggregator()
   {
      this.sum = 0;
      this.sumd = 0;
      this.hit = false;
      this.hitd = false;
   }

   @Override
   public void aggregate( long value )
   {
      this.sum += value;
      this.hit = true;
   }

   @Override
   public void aggregate( double value )
   {
      this.sumd += value;
      this.hitd = true;
   }

   /**
    * Returns only the long part and leaves out any double inputs.
    */
   public long aggregation()
   {
      return this.sum;
   }

   @Override
   public OlapScalarEntity asScalarEntity()
   {
      // Longs 2 and 3 plus double 0.5 give double 5.5, while longs 2 and 3 alone give integer 5.
      if( this.hitd )
         return new OlapNumericEntity( OlapNumericEntity.DOUBLE_TYPE, (double) this.sum + this.sumd );
      else if( this.hit )
         return new OlapNumericEntity( OlapNumericEntity.INT_TYPE, this.sum );
      else
         return OlapEmptyEntity.INSTANCE;
   }
}
