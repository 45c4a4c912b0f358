/*
 * Base type for the results of MDX statements. It stores the schema name, the MDX text and the
 * execution time. Every other query method has a default answer: no cube, no errors, no audit,
 * English locale, default name context and no calculated members. Subclasses override only what
 * applies to them, and must implement log, toString and asScriptResultInfo.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.ICdException;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Results of MDX statements (select/...).
 */
public abstract class OlapResStatementDataSet<STATS> extends OlapOtherNonScalarAbstractEntity {

  private final String     schemaName;
  private final String     mdx;

  /**
   * Holds -1 until setExecutionTimeMS runs; the AtomicLong makes a value written on one thread
   * visible to readers on another.
   */
  private final AtomicLong executionTimeMS = new AtomicLong(-1L);

  protected OlapResStatementDataSet(String schemaName, String mdx) {
    this.schemaName = schemaName;
    this.mdx = mdx;
  }

  //
  // internal

  /**
   * Execution time in ms; -1 until set.
   */
  public long getExecutionTimeMS() {
    return executionTimeMS.get();
  }

  public void setExecutionTimeMS(long startMS) {
    // The argument is the start time in ms and not a duration. A start of 1000 read at 1250 stores
    // 250; calling again overwrites the value.
    this.executionTimeMS.set(System.currentTimeMillis() - startMS);
  }

  public boolean isBlank() {
    return false;
  }

  public boolean isCommand() {
    return false;
  }

  public STATS getEvalStatistics() {
    // Returns an empty map cast unchecked to STATS. The select results override this with the
    // statistics from their context.
    return (STATS) Collections.emptyMap();
  }

  public OlapNameContext getNameContext() {
    return OlapNameContext.DEFAULT_VALUES;
  }

  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    return null;
  }

  public Locale getLocale() {
    return Locale.ENGLISH;
  }

  //
  // api

  public String getSchemaName() {
    return schemaName;
  }

  @Nullable
  public String getCubeName() {
    return null;
  }

  public String getMdx() {
    return mdx;
  }

  //
  // specifics (to extend in subclasses)

  /**
   * Audit enabled.
   */
  public boolean isMdxAudit() {
    return false;
  }

  /**
   * Cube name for mdx audit.
   */
  @Nullable
  public String getCubeNameForMdxAudit() {
    return null;
  }

  public boolean isError() {
    return false;
  }

  @Nullable
  public String getErrorMessage() {
    return null;
  }

  public boolean hasCellsOnError() {
    return false;
  }

  @Nullable
  public OlapException getCellError() {
    return null;
  }

  @Nullable
  public ICdException getException() {
    return null;
  }

  @Override
  public String getFriendlyTypeName() {
    return "MDX Result";
  }

  //
  // audit

  public abstract void log(Logger logger, long requestId);

  /**
   * Log details specific to the mdx statement.
   */
  public String logInfo() {
    // Empty by default, so callers can append the result to a log line unconditionally.
    return "";
  }

  @Override
  abstract public String toString();

  //
  // script

  abstract public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon);

  //
  // olap entity api

  @Override
  public String toMdxString(OlapNameContext context, boolean truncate, int maxLength) throws OlapTruncatedString {
    // A statement result has no MDX text of its own, so this returns "" and never throws
    // OlapTruncatedString.
    return "";
  }

  @Override
  public String toStringForDebugger() {
    // Falls back to the friendly type name, "MDX Result" unless a subclass overrides it.
    return getFriendlyTypeName();
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toStringForDebugger();
  }

}
