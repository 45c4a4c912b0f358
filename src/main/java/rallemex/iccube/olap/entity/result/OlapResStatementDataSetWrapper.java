/*
 * Carries the outcome of one execution: either an MDX statement result or a script result. Each
 * constructor sets one field and leaves the other null. getException reads the error from
 * whichever result is present.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.exception.ICdException;
import rallemex.iccube.olap.entity.result.script.OlapResScriptDataSet;

import org.jetbrains.annotations.Nullable;

/**
 * Result of an execution: either the result of a mdx statement or the result of a script execution.
 */
public class OlapResStatementDataSetWrapper {

  private final OlapResStatementDataSet statement;
  private final OlapResScriptDataSet    script;

  public OlapResStatementDataSetWrapper(OlapResStatementDataSet statement) {
    this.statement = statement;
    this.script = null;
  }

  public OlapResStatementDataSetWrapper(OlapResScriptDataSet script) {
    this.statement = null;
    this.script = script;
  }

  public boolean hasResult() {
    // False only when a constructor was given null.
    return statement != null || script != null;
  }

  public OlapResStatementDataSet getStatement() {
    return statement;
  }

  public OlapResScriptDataSet getScript() {
    return script;
  }

  @Nullable
  public ICdException getException() {
    // The statement is checked first; each constructor sets only one field, so at most one branch
    // can apply.
    if (statement != null) {
      return statement.getException();
    }

    if (script != null) {
      return script.getError();
    }

    return null;
  }

}
