/*
 * Script result that holds the per-statement results of a script; it counts as empty exactly when
 * that list has no entries.
 */
package rallemex.iccube.olap.entity.result.script;

import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;

import java.util.Collections;
import java.util.List;

public class OlapResScriptRegularDataSet extends OlapResScriptDataSet {
  private final List<OlapResStatementDataSet> statements;

  public OlapResScriptRegularDataSet(String name, String schemaName) {
    // Delegates with an empty list, so isEmpty returns true and getStatementResults yields no
    // entries.
    this(name, schemaName, Collections.emptyList());
  }

  public OlapResScriptRegularDataSet(String name, String schemaName, List<OlapResStatementDataSet> statementResults) {
    super(name, schemaName);
    this.statements = statementResults;
  }

  @Override
  public boolean isEmpty() {
    return statements.isEmpty();
  }

  @Override
  public List<OlapResStatementDataSet> getStatementResults() {
    return statements;
  }
}
