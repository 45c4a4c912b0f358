/*
 * Sums double vectors element by element into one array that grows as needed. When avg is set, it
 * then divides each element by the number of vectors aggregated, giving an element-wise average.
 * Each aggregate call widens the array to the longest vector seen so far, adds each element at its
 * own index and counts the call. asScalarEntity wraps the array, or returns the empty entity if no
 * non-empty vector ever arrived.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import org.jetbrains.annotations.Nullable;

public final class OlapFactColumnSumDoubleVectorAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private final boolean avg;
   private double[]      vector;
   private int           count;

   public OlapFactColumnSumDoubleVectorAggregator(boolean avg )
   {
      this.count = 0;
      this.avg = avg;
   }

   public @Nullable double[] getVector()
   {
      return this.vector;
   }

   @Override
   public void aggregate( IOlapDoubleValueIterable values )
   {
      int size = values.size();
      // A shorter vector adds into the front of the existing array: after [1,2,3] then [4], the
      // array holds [5,2,3].
      if( this.vector == null || size > this.vector.length )
         ensureCapacity( values.size() );

      // Empty vectors are still counted, so they lower the average.
      this.count++;
      for( int i = 0; i < size; i++ )
         this.vector[ i ] += values.value( i );
   }

   private void ensureCapacity( int size )
   {
      // A zero-size vector leaves the array null, so empty inputs alone end in the empty entity.
      if( size == 0 )
         return;

      if( this.vector == null )
         this.vector = new double[ size ];
      else
      {
         double[] nVector = new double[ size ];
         // Copying keeps the sums so far, and the new tail slots start at zero.
         System.arraycopy( this.vector, 0, nVector, 0, this.vector.length );
         this.vector = nVector;
      }
   }

   @Override
   public OlapScalarEntity asScalarEntity()
   {
      if( this.vector != null )
      {
         // The division is done in place on the summed array: sums [6,9] over 3 vectors become
         // [2,3].
         if( this.avg )
            divideByCount();
         return new OlapDoubleVectorEntity( this.vector );
      }
      return OlapEmptyEntity.INSTANCE;
   }

   private void divideByCount()
   {
      for( int i = 0; i < this.vector.length; i++ )
         this.vector[ i ] /= this.count;
   }
}
