/*
 * Groups row numbers by fact page. aggregateFactPage selects, and creates if needed, the list for
 * a page, and each following aggregate(long) call appends to that list. A page must therefore be
 * selected before any row arrives. Double input throws. The whole map becomes the result when at
 * least one page holds rows.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTableRowNumbersEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;

public final class OlapFactColumnTableRowNumbersAggregator extends OlapScalarEntityFactColumn.Aggregator
{
   private final HashMap<N_FactPage, IntArrayList> map = new HashMap<>();
   private IntArrayList currentArrayList;

   @Override
   public void aggregateFactPage( N_FactPage page )
   {
      // Selecting the same page again reuses its list, so its rows keep accumulating.
      this.currentArrayList = this.map.computeIfAbsent( page, nFactPage -> new IntArrayList() );
   }

   @Override
   public void aggregate( double value )
   {
      throw new CdShouldNotBeHereProgrammingException();
   }

   @Override
   public void aggregate( long value )
   {
      // The cast keeps only the low 32 bits of the long.
      this.currentArrayList.add( (int) value );
   }

   @Override
   public OlapScalarEntity asScalarEntity()
   {
      // A page that was selected but got no rows leaves an empty list behind, so every list is
      // checked, and the result is empty when all of them are empty.
      if( this.map.values().stream().filter( rows -> !rows.isEmpty() ).findAny().isEmpty() )
         return OlapEmptyEntity.INSTANCE;
      return new OlapTableRowNumbersEntity( this.map );
   }
}
