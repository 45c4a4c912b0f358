/*
 * Base result of running an MDX script, known to users by its friendly type name. The defaults
 * describe a non-empty, error-free result that holds no statement results and renders as an empty
 * MDX string. Subclasses override isEmpty, getStatementResults, isError and getError to carry
 * either a list of per-statement results or a single error.
 */
package rallemex.iccube.olap.entity.result.script;

import rallemex.common.exception.ICdException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResScriptDataSet extends OlapOtherNonScalarAbstractEntity {
  private final String name;
  private final String schemaName;

  public OlapResScriptDataSet(String name, String schemaName) {
    this.name = name;
    this.schemaName = schemaName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public String getFriendlyTypeName() {
    return "MDX Script Result";
  }

  /**
   * Returns false by default, so a script result counts as non-empty unless a subclass decides
   * otherwise.
   */
  public boolean isEmpty() {
    return false;
  }

  public List<OlapResStatementDataSet> getStatementResults() {
    return Collections.emptyList();
  }

  public boolean isError() {
    return false;
  }

  @Nullable
  public ICdException getError() {
    return null;
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
    return "";
  }

  @Override
  public String toStringForDebugger() {
    return getFriendlyTypeName();
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toStringForDebugger();
  }
}
