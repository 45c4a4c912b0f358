/*
 * Keeps each distinct aggregated value once in a hash set, with longs widened to double, so a long
 * 2 and a double 2.0 count as one value. The result is a double vector with the false flag, or the
 * empty entity.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import it.unimi.dsi.fastutil.doubles.DoubleOpenHashBigSet;

public final class OlapFactColumnSumVectorUniqueAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private DoubleOpenHashBigSet set = new DoubleOpenHashBigSet();

   @Override
   public void aggregate( double value )
   {
      this.set.add( value );
   }

   @Override
   public void aggregate( long value )
   {
      this.set.add( value );
   }

   @Override
   public OlapScalarEntity asScalarEntity()
   {
      if( this.set.isEmpty() )
         return OlapEmptyEntity.INSTANCE;
      // The array follows the set's iteration order, not arrival order.
      double[] values = this.set.toDoubleArray();
      return new OlapDoubleVectorEntity( values, false );
   }
}
