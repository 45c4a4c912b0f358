/*
 * Names a fact column and gives its text for errors and logs, optionally backed by a measure
 * definition.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.cluster.shared.schema.S_MeasureDef;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactColumnId
{
   String getColumnName();

   OlapFactMeasureColumnId copyForDistinctCountTransform();

   String toStringForError();

   String toStringForLogs();

   default @Nullable S_MeasureDef getMeasureDef()
   {
      return null;
   }

   /**
    * A facts column name from the measure definition wins over getColumnName. Without a
    * definition, which is the default, getColumnName is returned.
    */
   default String getFactColumnName()
   {
      String factsColumnName = null;
      S_MeasureDef def = getMeasureDef();
      if( def != null )
         factsColumnName = def.getFactsColumnName();
      return factsColumnName == null ? getColumnName() : factsColumnName;
   }
}
