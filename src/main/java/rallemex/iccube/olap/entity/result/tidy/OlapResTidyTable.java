/*
 * Abstract base for a tidy result table: subclasses supply the table's metadata, its columns and
 * the serialization of its body, while this class writes the shared "query" and "steps" JSON
 * fields. Both helpers write a named field into a JSON object the caller has already opened on the
 * writer. serializeSteps calls serializeTable on every step table, so each step is written with
 * the subclass logic of its own type.
 */
package rallemex.iccube.olap.entity.result.tidy;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableBuilder;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellError;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableQuery;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResTidyTable<COL extends IOlapResTidyTableColumn<?>> extends OlapResSerializableTidyTable {
  public abstract OlapResTidyMaterializedTable<?> materialize(boolean binary);

  public abstract OlapMdxStatementExecutionContext getContext();

  public abstract String getSchemaName();

  public abstract String getCubeName();

  public abstract boolean isAxis0asColumns();

  @Nullable
  public abstract OlapResMdxTidyMaterializedTableCellError getErrorInCells();

  public abstract boolean isTidyMaxRowCountReached();

  public abstract boolean isWithPaging();

  public abstract List<COL> getColumns();

  public abstract void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext ctx, boolean binary, boolean paging, @Nullable OlapResultStoreInformation resultInfo, @Nullable Map<Integer, OlapResTidyTable<?>> steps, long time) throws IOException;

  /**
   * Builds the query descriptor from the result info and this table, adds the paging entries when
   * given, and writes the result under "query".
   */
  public void serializeQuery(JsonWriter w, Gson g, @Nullable OlapResultStoreInformation resultInfo, @Nullable Map<String, Object> paging) throws IOException {
    OlapResMdxTidyMaterializedTableQuery query = OlapResMdxTidyMaterializedTableBuilder.createQuery(resultInfo, this);
    if (paging != null) {
      query.putAll(paging);
    }

    // The descriptor is turned into a JSON string first so jsonValue can insert it raw, without
    // escaping.
    var queryJ = g.toJson(query);

    w.name("query");
    w.jsonValue(queryJ);
  }

  public void serializeSteps(JsonWriter w, Gson g, OlapEngineRequestContext ctx, boolean binary, boolean paging, @Nullable Map<Integer, OlapResTidyTable<?>> steps) throws IOException {
    // A null or empty map writes nothing, not even the "steps" name.
    if (steps == null || steps.isEmpty()) return;

    w.name("steps");
    w.beginObject();

    for (var e : steps.entrySet()) {
      // Checked before each step so a long step list stops early on cancellation; the text names
      // the check site.
      ctx.assertNotCancelling("materialized-tidy:create-steps");

      // Step keys are written as decimal strings, so step 3 appears as "3".
      w.name(e.getKey().toString());

      var step = e.getValue();
      // Steps get no result info, no nested steps and a time of 0, so serialization never goes
      // deeper than one level.
      step.serializeTable(w, g, ctx, binary, paging, null, null, 0L);
    }

    w.endObject();
  }
}
