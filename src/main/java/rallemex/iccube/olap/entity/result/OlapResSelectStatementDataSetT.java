/*
 * Presents a select result held as a tidy table, sending almost every call to the
 * OlapResMdxTidyTable it wraps. The execution context, and through it the statistics and
 * calculated-member lookup, is taken from table.getContext(). The cube name, cell error, row
 * limits and log counts come straight from the table. Callers can turn the result into JSON with
 * serializeAsJson or into a materialized table with materialize.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableBuilder;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Tidy result of a select statement.
 */
public class OlapResSelectStatementDataSetT extends OlapResStatementDataSet<OlapMdxStatementEvalStatistics> {

  /**
   * Apart from the schema name and MDX text held by the base class, this is the only state; every
   * override reads from it.
   */
  private final OlapResMdxTidyTable table;

  public OlapResSelectStatementDataSetT(OlapResMdxTidyTable table, String mdx) {
    // The schema name is taken from the table, so getSchemaName in the base class matches the
    // table.
    super(table.getSchemaName(), mdx);
    this.table = table;
  }

  //
  // delegates

  @Override
  @Nullable
  public String getCubeName() {
    return table.getCubeName();
  }

  //
  // audit

  @Override
  public boolean isMdxAudit() {
    return true;
  }

  @Override
  @Nullable
  public String getCubeNameForMdxAudit() {
    // The same value as getCubeName, and it may be null.
    return table.getCubeName();
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    return new OlapResScriptInfo("select", "...");
  }

  @Override
  @Nullable
  public OlapMdxStatementEvalStatistics getEvalStatistics() {
    return table.getContext().getEvalStatistics();
  }

  public OlapMdxStatementExecutionContext getContext() {
    return table.getContext();
  }

  @Override
  public OlapNameContext getNameContext() {
    return table.getNameContext();
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    return table.getContext().getCalcMemberManager().lookupCalculatedMember(nameContext, id);
  }

  @Override
  public boolean hasCellsOnError() {
    // Derived from getCellError rather than from a separate flag, so the two always agree.
    return getCellError() != null;
  }

  @Override
  @Nullable
  public OlapException getCellError() {
    return table.getCellError();
  }

  //
  // audit

  @Override
  public void log(Logger logger, long requestId) {
    // Writes four lines tagged with the request id. The last gives the tidy row limit and whether
    // it was reached.
    logger.info("MDX " + requestId + "    cells: " + table.logCellCount());
    logger.info("MDX " + requestId + "     axes: " + table.logAxesTupleCount());
    logger.info("MDX " + requestId + "     rows: " + table.logRowCount());
    logger.info("MDX " + requestId + " max-rows: " + table.getTidyMaxRowCount() + " [reached:" + table.isTidyMaxRowCountReached() + "]");
  }

  public int getTidyMaxRowCount() {
    return table.getTidyMaxRowCount();
  }

  public boolean isTidyMaxRowCountReached() {
    return table.isTidyMaxRowCountReached();
  }

  public OlapResMdxTidyTable getTable() {
    return table;
  }

  @Override
  public String toString() {
    return "SELECT-RESULT";
  }

  public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info) throws IOException {
    // Passes the request context and the store information to the table; any IOException reaches
    // the caller unchanged.
    return table.serializeAsJson(context, info);
  }

  public OlapResMdxTidyMaterializedTable materialize(boolean json) {
    // The json flag is passed to the builder, which builds a new materialized table from the
    // wrapped table on each call.
    return OlapResMdxTidyMaterializedTableBuilder.create(json, table);
  }

  public OlapResMdxTidyMaterializedTable materializeForTests() {
    // Always materializes with json set to true.
    return materialize(true);
  }
}
