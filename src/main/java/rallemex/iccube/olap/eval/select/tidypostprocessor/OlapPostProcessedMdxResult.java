/*
 * Collects the tidy tables produced by a query's post-processing steps, keyed by step number,
 * together with metadata copied once from the raw MDX result. The highest step is treated as the
 * main table. Both materialize and serializeTable build their output from it and attach every
 * lower step as a secondary table. At least one table must be added through addToResult before
 * either is called, because both read the last entry of the sorted step list.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import rallemex.common.collection.CdStrPair;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapPostProcessedMdxResult {
  private final String schemaName;
  private final String cubeName;

  /**
   * May be null, as copied from the raw result.
   */
  @org.jetbrains.annotations.Nullable private final OlapException cellError;

  private final String logCellCount;
  private final String logAxesTupleCount;
  private final String logRowCount;

  private final String maxRowCount;
  private final String maxRowCountReached;

  /**
   * Adding a table for a step that is already present replaces the earlier one.
   */
  private final Map<Integer, OlapResTidyTable> tables = new HashMap<>();

  public OlapPostProcessedMdxResult(OlapResMdxTidyTable rawMdxResult) {
    this.schemaName = rawMdxResult.getSchemaName();
    this.cubeName = rawMdxResult.getCubeName();
    this.cellError = rawMdxResult.getCellError();
    this.logCellCount = rawMdxResult.logCellCount();
    this.logAxesTupleCount = rawMdxResult.logAxesTupleCount();
    this.logRowCount = rawMdxResult.logRowCount();
    // The limit and the flag are stored as strings, so a limit of 1000 becomes "1000" and the flag
    // becomes "true" or "false".
    this.maxRowCount = "" + rawMdxResult.getTidyMaxRowCount();
    this.maxRowCountReached = "" + rawMdxResult.isTidyMaxRowCountReached();
  }

  public void addToResult(int step, OlapResTidyTable table) {
    this.tables.put(step, table);
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getCubeName() {
    return cubeName;
  }

  @org.jetbrains.annotations.Nullable
  public OlapException getCellError() {
    return cellError;
  }

  public String logCellCount() {
    return logCellCount;
  }

  public String logAxesTupleCount() {
    return logAxesTupleCount;
  }

  public String logRowCount() {
    return logRowCount;
  }

  public String getTidyMaxRowCount() {
    return maxRowCount;
  }

  public String isTidyMaxRowCountReached() {
    return maxRowCountReached;
  }

  public OlapResTidyMaterializedTable<?> materialize(
      boolean json, @org.jetbrains.annotations.Nullable OlapResultStoreInformation info) {
    // Step numbers are sorted so that the greatest one becomes the main table whatever the
    // insertion order; with no tables, steps.get(-1) throws.
    List<Integer> steps = tables.keySet().stream().sorted().toList();
    Integer lastStep = steps.get(steps.size() - 1);
    OlapResTidyTable<?> lastStepTable = tables.get(lastStep);
    OlapResTidyMaterializedTable<?> materialized = lastStepTable.materialize(json);

    // Cache information is attached only to the main table, not to the lower steps.
    if (info != null) {
      List<CdStrPair> cacheProperties = new ArrayList<>();
      info.createQueryProperties(cacheProperties);
      materialized.addCacheProperties(cacheProperties);
    }

    // Every step except the last is materialized with the same json flag and attached under its
    // own step number.
    for (int i = 0; i < steps.size() - 1; i++) {
      int step = steps.get(i);
      OlapResTidyTable<?> stepTable = tables.get(step);

      OlapResTidyMaterializedTable<?> table = stepTable.materialize(json);
      materialized.addStep(step, table);
    }

    return materialized;
  }

  public IOlapSerializedTidyResource serializeAsJson(
      OlapEngineRequestContext context, @org.jetbrains.annotations.Nullable OlapResultStoreInformation info)
      throws IOException {
    return OlapSerializedTidyResourceFactory.create(
        OlapSerializedTidyResourceFactory.Prefix.mdx,
        context,
        out -> {
          // Output is UTF-8 and buffered; closing the JsonWriter at the end flushes the buffer and
          // closes the stream that was passed in.
          JsonWriter writer =
              new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));

          GsonBuilder gsonB = new GsonBuilder();
          // Lenient writing together with special floating point serialization lets NaN and
          // infinite values be written instead of raising an error, and regression statistics can
          // produce such values.
          writer.setStrictness(Strictness.LENIENT);

          gsonB.serializeSpecialFloatingPointValues();
          Gson gson = gsonB.create();

          // The table is written with json set and flat unset.
          this.serializeTable(writer, gson, context, true, false, info);

          writer.close();
        });
  }

  public void serializeTable(
      JsonWriter writer,
      Gson gson,
      OlapEngineRequestContext context,
      boolean json,
      boolean flat,
      @org.jetbrains.annotations.Nullable OlapResultStoreInformation info)
      throws IOException {

    // Uses the same step ordering as materialize: the last step writes the output and receives the
    // other steps in a map keyed by step number.
    List<Integer> stepIndices = tables.keySet().stream().sorted().toList();
    int lastStepIndex = stepIndices.get(stepIndices.size() - 1);

    OlapResTidyTable<?> lastStep = tables.get(lastStepIndex);
    Map<Integer, OlapResTidyTable<?>> steps = new HashMap<>();
    for (int i = 0; i < stepIndices.size() - 1; i++) {
      int step = stepIndices.get(i);
      steps.put(step, tables.get(step));
    }
    lastStep.serializeTable(writer, gson, context, json, flat, info, steps, 0L);
  }
}
