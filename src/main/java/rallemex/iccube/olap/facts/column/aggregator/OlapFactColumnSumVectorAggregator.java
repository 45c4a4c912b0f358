/*
 * Collects every aggregated value, long or double, in arrival order, and combines none of them.
 * The values come back as a double vector, or as the empty entity when none arrived.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

public final class OlapFactColumnSumVectorAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private DoubleArrayList array = new DoubleArrayList();

   @Override
   public void aggregate( double value )
   {
      this.array.add( value );
   }

   @Override
   public void aggregate( long value )
   {
      // Longs are widened to double, so values beyond 2^53 in magnitude may lose precision.
      this.array.add( value );
   }

   @Override
   public OlapScalarEntity asScalarEntity()
   {
      if( this.array.isEmpty() )
         return OlapEmptyEntity.INSTANCE;
      double[] values = this.array.toDoubleArray();
      return new OlapDoubleVectorEntity( values );
   }
}
