/*
 * Base for date columns. It reports the DATETIME tidy type and hands every aggregation except
 * DISTINCT_COUNT to the parent. DISTINCT_COUNT gets a private aggregator that forwards long values
 * to a distinct-count long aggregator. The distinct-count transform is requested only under the
 * AGGRESSIVE optimisation.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnDistinctCountLongAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

public abstract class OlapBaseDateScalarEntityFactColumn<T extends Comparable> extends OlapComparableScalarEntityFactColumn<T>
{
   public OlapBaseDateScalarEntityFactColumn( IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType )
   {
      super( listFactory, id, valueInputType );
   }

   @Override
   public OlapScalarEntityTidyType getTidyEntityType()
   {
      return OlapScalarEntityTidyType.DATETIME;
   }

   @Override
   public Aggregator createAggregator( OlapAggregationType aggregationType )
   {
      if( aggregationType == OlapAggregationType.DISTINCT_COUNT )
         return new DatesDistinctCountAggregator();
      return super.createAggregator( aggregationType );
   }

   @Override
   public boolean shouldTransformToDistinctCount( DistinctCountOptimType distinctCountOptim )
   {
      return distinctCountOptim == DistinctCountOptimType.AGGRESSIVE;
   }

   /**
    * Only aggregate(long) is overridden, so distinct counting sees only values delivered as longs;
    * asScalarEntity returns the wrapped aggregator's result.
    */
   private static final class DatesDistinctCountAggregator extends Aggregator
   {
      private final OlapFactColumnDistinctCountLongAggregator aggregator = new OlapFactColumnDistinctCountLongAggregator();

      @Override
      public void aggregate( long value )
      {
         this.aggregator.aggregate( value );
      }

      @Override
      public boolean useLongInDates()
      {
         return true;
      }

      @Override
      public OlapScalarEntity asScalarEntity()
      {
         return this.aggregator.asScalarEntity();
      }
   }
}
