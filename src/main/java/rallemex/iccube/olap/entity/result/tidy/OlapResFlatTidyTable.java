/*
 * Wraps a list of already-filled flat columns as a tidy table derived from an input table, whose
 * context, schema, cube and axis orientation it reuses. The constructor takes the row count from
 * the first column and then checks that every other column has that same count, throwing
 * otherwise. Query properties added through addQueryProperty go into a map that is read each time
 * the table is materialized or serialized. Serialization writes the fixed header fields, then the
 * query map, each column as a materialized column rendered by Gson, and finally the given steps.
 */
package rallemex.iccube.olap.entity.result.tidy;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResFlatTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResFlatTidyMaterializedTableColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellError;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapResFlatTidyTable extends OlapResTidyTable<OlapResFlatTidyTableColumn<?>> {

   /**
    * Joins a column name and a property name into one column name, for example column "city" with
    * property "caption" gives "city", then this separator, then "caption".
    */
   private static final String IC_3_COLUMN_SEPARATOR = "_@ic3@_";

   private final OlapResTidyTable input;
   private final OlapMdxStatementExecutionContext context;
   private final int rowCount;
   private final int tidyMaxRowCount;
   /**
    * Set to false in the constructor and never changed, so the serialized field is always false.
    */
   private final boolean tidyMaxRowCountReached;
   private final Map<String, Object> query;
   private final List<OlapResFlatTidyTableColumn<?>> columns;

   public OlapResFlatTidyTable(OlapResTidyTable input,
                               List<OlapResFlatTidyTableColumn<?>> columns) {

      // Starts empty; addQueryProperty fills it afterwards, and materialize and serializeTable
      // read whatever it holds when they run.
      this.query = new HashMap<>();
      this.input = input;
      this.context = input.getContext();
      this.tidyMaxRowCount = context.getTidyMaxRowCount();
      this.tidyMaxRowCountReached = false;
      // Computed before the columns field is set, so it comes from the argument list; an empty
      // list gives 0.
      this.rowCount = extractRowCount(columns);
      this.columns = columns;

      // Runs last because it reads the columns field assigned just above.
      sanityCheck();
   }

   /**
    * The first column decides the row count; sanityCheck then requires every other column to match
    * it.
    */
   private static int extractRowCount(List<OlapResFlatTidyTableColumn<?>> columns) {
      if (!columns.isEmpty()) {
         return columns.get(0).getRowCount();
      }
      return 0;
   }

   public static String propertyColumnName(String columnName, String propertyName) {
      return columnName + IC_3_COLUMN_SEPARATOR + propertyName;
   }


   /**
    * Builds one materialized column per column from its type, name, caption and value list, then
    * wraps them together with the query map and the row counters; with json set, setNaN is applied
    * to the whole table.
    */
   @Override
   public OlapResTidyMaterializedTable<?> materialize(boolean json) {
      List<OlapResFlatTidyMaterializedTableColumn<?>> cols = new ArrayList<>();
      for (OlapResFlatTidyTableColumn<?> column : columns) {
         cols.add(new OlapResFlatTidyMaterializedTableColumn<>(column.getType(), column.getName(), column.getCaption(), column.getValues()));
      }
      final OlapResFlatTidyMaterializedTable table = new OlapResFlatTidyMaterializedTable(query,
         rowCount,
         tidyMaxRowCount,
         tidyMaxRowCountReached,
         cols);
      if (json) {
         table.setNaN();
      }
      return table;
   }

   /**
    * With zero or one column there is nothing to compare. For columns holding 3, 3 and 2 rows, the
    * third column fails and the exception names it with count 2 against 3 expected.
    */
   private void sanityCheck() {
      if (columns.size() > 1) {
         final int expectedSize = columns.get(0).getRowCount();
         for (int i = 1; i < columns.size(); i++) {
            OlapResFlatTidyTableColumn<?> col = columns.get(i);
            if (col.getRowCount() != expectedSize) {
               throw new RuntimeException("internal error : output table : unexpected row count of column [" + col.getName() + "]" +
                  " count: " + col.getRowCount() + " - expected: " + expectedSize);
            }
         }
      }
   }

   @Override
   public OlapMdxStatementExecutionContext getContext() {
      return context;
   }

   @Override
   public String getSchemaName() {
      return input.getSchemaName();
   }

   @Override
   public String getCubeName() {
      return input.getCubeName();
   }

   @Override
   public boolean isAxis0asColumns() {
      return input.isAxis0asColumns();
   }

   @Override
   public @Nullable OlapResMdxTidyMaterializedTableCellError getErrorInCells() {
      return null;
   }

   @Override
   public boolean isTidyMaxRowCountReached() {
      // Constant false, matching the field that is never set to true.
      return false;
   }

   @Override
   public boolean isWithPaging() {
      return false;
   }

   @Override
   public List<OlapResFlatTidyTableColumn<?>> getColumns() {
      return columns;
   }

   public void addQueryProperty(String key, String value) {
      query.put(key, value);
   }


   @Override
   public void serializeTable(JsonWriter w,
                              Gson g,
                              OlapEngineRequestContext context,
                              boolean json,
                              boolean flat,
                              @Nullable OlapResultStoreInformation info,
                              @Nullable Map<Integer, OlapResTidyTable<?>> steps,
                              long executionTimeMS) throws IOException {
      w.beginObject();

      serialize(w, "classID", TidyTableClassID.TIDY_TABLE.name());

      // The values written here are the constructor's fields, not the overridable getters, except
      // withPaging.
      serialize(w, "rowCount", rowCount);
      serialize(w, "tidyMaxRowCount", tidyMaxRowCount);
      serialize(w, "tidyMaxRowCountReached", tidyMaxRowCountReached);
      serialize(w, "withPaging", isWithPaging());

      serializeQuery(w, g, info, query);
      serializeColumns(w, g, context, json);
      serializeSteps(w, g, context, json, flat, steps);

      w.endObject();
   }

   private void serializeColumns(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json) throws IOException {
      w.name("columns");
      w.beginArray();

      // With zero rows the columns array is written empty even when columns exist, so a table with
      // two empty columns serializes as "columns": [].
      if (rowCount > 0) {
         for (OlapResFlatTidyTableColumn<?> column : columns) {
            // Checked once per column, so a cancelled request stops between columns rather than
            // partway through one.
            context.assertNotCancelling("materialized-tidy:create-columns");
            serializeColumn(w, g, context, json, column);
         }
      }

      w.endArray();
   }

   private void serializeColumn(JsonWriter w,
                                Gson g,
                                OlapEngineRequestContext context,
                                boolean json,
                                OlapResFlatTidyTableColumn<?> column) throws IOException {
      // Each column is turned into its materialized form the same way materialize does, so both
      // outputs share one JSON shape for columns.
      OlapResFlatTidyMaterializedTableColumn<?> columnM = new OlapResFlatTidyMaterializedTableColumn<>(column.getType(),
         column.getName(),
         column.getCaption(),
         column.getValues());
      if (json) {
         columnM.setNaN();
      }

      // Gson renders the whole column to a string first; jsonValue then writes it into the stream
      // as raw JSON without escaping it again.
      String cellsJ = g.toJson(columnM);
      w.jsonValue(cellsJ);
   }
}
