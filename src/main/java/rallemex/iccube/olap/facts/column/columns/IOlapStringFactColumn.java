/*
 * Describes a string fact column that also serves as a level's string column, adding
 * case-insensitive search and equality to the general column contract.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.memory.IOlapStringColumnForLevel;

import org.jetbrains.annotations.Nullable;

public interface IOlapStringFactColumn
      extends IOlapFactColumn<String>,
              IOlapStringColumnForLevel<String>
{
   /**
    * The member key is dropped, and only the name is stored as the row's value.
    */
   @Override
   default void addNewValue( @Nullable OlapMemberKey key, String name )
   {
      addNewValue( name );
   }

   @Override
   void addNewValue( String value );

   @Override
   String getValueAsObject( int rowId );

   @Override
   int binarySearchIgnoreCase( CdPaginatedIntList sortList, String key );

   @Override
   boolean equalsIgnoreCase( int rowId, String value );
}
