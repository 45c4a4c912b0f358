/*
 * Stores a column of boolean facts, with a null mark per row, in a list made by the factory.
 * Reading, writing, aggregation, lookup, sizing, backup and restore all pass through to that list.
 * binarySearch walks a sorted index of row ids that treats false as lower than true and lets an
 * optional comparator settle ties. Every aggregation type gets the same generic aggregator.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnGenericAggregator;
import rallemex.iccube.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapBooleanScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn
{
   private final IOlapFactBooleanList facts;

   public OlapBooleanScalarEntityFactColumn( IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType )
   {
      super( listFactory, id, valueInputType );
      // The list is handed this column while the column is still being constructed.
      this.facts = listFactory.createBooleanList( this );
   }

   @Override
   public OlapScalarEntityTidyType getTidyEntityType()
   {
      return OlapScalarEntityTidyType.LOGICAL;
   }

   @Override
   public void cleanupResources( OlapFileCleaner cleaner )
   {
      this.facts.cleanupResources( cleaner );
   }

   @Override
   public String getFriendlyTypeName()
   {
      return "boolean";
   }

   @Override
   public int size()
   {
      return this.facts.size();
   }

   @Override
   public @Nullable Comparable getValueAsObject( int rowId )
   {
      // Null marks are checked only once the column has recorded nulls; otherwise the raw boolean
      // is returned directly.
      if( hasNulls() && isNullFact( rowId ) )
         return null;
      else
         return getRawFact( rowId );
   }

   @Override
   public final boolean isNullFact( int rowId )
   {
      return this.facts.isNull( rowId );
   }

   public boolean getRawFact( int rowId )
   {
      return this.facts.getQuick( rowId );
   }

   @Override
   protected void addNewNullFact()
   {
      this.facts.addNull();
   }

   @Override
   protected void addNewNonNullFact( Object value )
   {
      // The value must be a Boolean; any other type throws ClassCastException.
      Boolean fact = (Boolean) value;
      this.facts.add( fact );
   }

   @Override
   protected void setRawFact( int rowId, @Nullable Object value )
   {
      if( value != null )
      {
         Boolean fact = (Boolean) value;
         this.facts.setQuick( rowId, fact );
      }
      else
      {
         // The column is flagged as having nulls before the row is marked, so that
         // getValueAsObject starts checking null marks.
         setHasNulls();
         this.facts.setQuickNull( rowId );
      }
   }

   @Override
   protected void doAggregateFact( int rowId, Object value )
   {
      Boolean fact = (Boolean) value;
      // Merging uses logical AND: true then false leaves false, so any false wins. The value must
      // be a non-null Boolean to unbox.
      this.facts.setQuick( rowId, fact & this.facts.getQuick( rowId ) );
   }

   @Override
   public Aggregator createAggregator( OlapAggregationType aggregationType )
   {
      // Every aggregation type gets the same generic aggregator, with null as its first argument.
      return new OlapFactColumnGenericAggregator( null, aggregationType );
   }

   @Override
   public void aggregateRange( Aggregator aggregator, int startRowId, int endRowId )
   {
      this.facts.aggregateRange( aggregator, startRowId, endRowId );
   }

   @Override
   public void aggregatePoint( Aggregator aggregator, int rowId )
   {
      this.facts.aggregatePoint( aggregator, rowId );
   }

   @Override
   public void aggregatePoints( Aggregator aggregator, int[] rowIds, int len )
   {
      this.facts.aggregatePoints( aggregator, rowIds, len );
   }

   @Override
   public OlapScalarEntity getValuedForDrillthrough( int rowId )
   {
      // Null rows give the empty entity whether or not the column has recorded nulls.
      if( isNullFact( rowId ) )
         return OlapEmptyEntity.INSTANCE;
      boolean rawValue = getRawFact( rowId );
      return OlapBooleanEntity.value( rawValue );
   }

   @Override
   public void trimToSize()
   {
      this.facts.trimToSize();
   }

   @Override
   public long sizeOf()
   {
      return this.facts.sizeOf();
   }

   @Override
   public long sizeOfFiles()
   {
      return this.facts.sizeOfFiles();
   }

   @Override
   public int lookup( Comparable lookupValue, int start )
   {
      // A non-Boolean lookup value returns -1 without searching.
      if( lookupValue instanceof Boolean )
         return this.facts.lookup( (Boolean) lookupValue, start );
      return -1;
   }

   @Override
   public int binarySearch( CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator )
   {
      // The search runs over positions in sortList, which maps each sorted position to a row id,
      // so that list must be ordered with false before true.
      int low = 0;
      int high = sortList.size() - 1;

      if( compKey instanceof Boolean )
      {
         boolean value = (boolean) compKey;

         while( low <= high )
         {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = ( low + high ) >>> 1;
            int misKeySortedIdx = sortList.getInt( mid );
            boolean midVal = getRawFact( misKeySortedIdx );

            // The result is 1 when the key is true and the row false, and -1 the other way round,
            // matching an order with false before true.
            long comp = value == midVal ? 0 : value ? 1 : -1;
            // The extra comparator is used only when the booleans are equal.
            if( comp == 0L && extraComparator != null )
               comp = extraComparator.compareOtherColumns( misKeySortedIdx );
            if( comp > 0L )
               low = mid + 1;
            else if( comp < 0L )
               high = mid - 1;
            else
               return mid;
         }
         // With three rows all false and key true, low climbs from 0 to 3 and -4 is returned; the
         // insertion point is -(-4) - 1 = 3.
         return -low - 1;  // key not found.
      }

      // Integer.MIN_VALUE marks a key of the wrong type rather than a miss.
      return Integer.MIN_VALUE;
   }

   @Override
   public int compareToValueForCompare( Object value, int rowId )
   {
      // A null value sorts before any non-null row, and a non-null value after a null row.
      // Otherwise the row's comparison is negated, so a true value against a false row gives -(-1)
      // = 1.
      Comparable valueAsObject = getValueAsObject( rowId );
      if( value == null )
         return valueAsObject == null ? 0 : -1;

      return valueAsObject == null ? 1 : -valueAsObject.compareTo( value );
   }

   @Override
   protected void doSave( N_BackupContext context, S_BackupOutputStream out ) throws IOException
   {
      // Backup and restore are handed wholly to the list, so the saved format is the list's own.
      this.facts.save( context, out );
   }

   @Override
   protected void doRestore( N_RestoreContext context, S_BackupInputStream in ) throws IOException
   {
      this.facts.restore( context, in );
   }
}
