/*
 * Presents a post-processed select result. Its data comes from an OlapPostProcessedMdxResult,
 * while the execution context is passed in separately. The context serves statistics, the name
 * context and calculated-member lookup. The post-processed table serves the cube name, the cell
 * error, the log counts and JSON serialization.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapPostProcessedMdxResult;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Post processed result of a select statement.
 */
public class OlapResSelectStatementDataSetTpp extends OlapResStatementDataSet<OlapMdxStatementEvalStatistics> {

  /**
   * Stored separately because it is never read from postProcessedTable. Statistics, names and
   * calculated members all come from here.
   */
  private final OlapMdxStatementExecutionContext context;
  private final OlapPostProcessedMdxResult       postProcessedTable;

  public OlapResSelectStatementDataSetTpp(OlapMdxStatementExecutionContext context, OlapPostProcessedMdxResult postProcessedTable, String mdx) {
    // The schema name comes from the post-processed table and not from the context.
    super(postProcessedTable.getSchemaName(), mdx);
    this.context = context;
    this.postProcessedTable = postProcessedTable;
  }

  //
  // delegates

  @Override
  @Nullable
  public String getCubeName() {
    return postProcessedTable.getCubeName();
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
    return postProcessedTable.getCubeName();
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    return new OlapResScriptInfo("select", "...");
  }

  @Override
  @Nullable
  public OlapMdxStatementEvalStatistics getEvalStatistics() {
    return context.getEvalStatistics();
  }

  @Override
  public OlapNameContext getNameContext() {
    return context.getNameContext();
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    return context.getCalcMemberManager().lookupCalculatedMember(nameContext, id);
  }

  @Override
  public boolean hasCellsOnError() {
    // Derived from getCellError, so it is true exactly when the post-processed table reports an
    // error.
    return getCellError() != null;
  }

  @Override
  @Nullable
  public OlapException getCellError() {
    return postProcessedTable.getCellError();
  }

  public OlapPostProcessedMdxResult getTable() {
    return postProcessedTable;
  }

  //
  // audit

  @Override
  public void log(Logger logger, long requestId) {
    // Writes the same four log lines as the tidy result, with the counts taken from the
    // post-processed table.
    logger.info("MDX " + requestId + "    cells: " + postProcessedTable.logCellCount());
    logger.info("MDX " + requestId + "     axes: " + postProcessedTable.logAxesTupleCount());
    logger.info("MDX " + requestId + "     rows: " + postProcessedTable.logRowCount());
    logger.info("MDX " + requestId + " max-rows: " + postProcessedTable.getTidyMaxRowCount() + " [reached:" + postProcessedTable.isTidyMaxRowCountReached() + "]");
  }

  @Override
  public String toString() {
    return "SELECT-RESULT";
  }

  /**
   * The context parameter is the request context for serialization; it is not the
   * execution-context field of the same name.
   */
  public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info) throws IOException {
    return postProcessedTable.serializeAsJson(context, info);
  }
}
