/*
 * Describes a column of fact values of type T. Values are appended row by row, read back as
 * Comparable, and compared or searched by row id through a sorted index. The column also reports
 * its size and memory use and releases its resources to a cleaner.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.cleaner.OlapFileCleaner;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactColumn<T>
{
   IOlapFactColumnId getId();

   void cleanupResources( OlapFileCleaner cleaner );

   int size();

   long sizeOf();

   void addNewValue( @Nullable T value );

   void trimToSize();

   @Nullable Comparable getValueAsObject( int rowId );

   Object transformValueForCompare( Comparable value );

   int compareToValueForCompare( Object value, int rowId );

   int getSortOrder();

   int lookup( Comparable lookupValue, int start );

   int binarySearch( CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator );

   /**
    * By default there is no underlying value and null is returned, so callers must handle null
    * unless an implementation overrides this.
    */
   default byte[] getUnderlyingHackValue( int dataHandlerIdx )
   {
      return null;
   }
}
