/*
 * Cell result carrying an evaluation error instead of a value; it inherits isEmpty false, so error
 * cells are stored and count as non-empty.
 */
package rallemex.iccube.olap.eval.result;

import rallemex.iccube.exception.OlapException;

public class OlapEvalResultCellErrorValue extends OlapEvalResultCellValue {
  private final OlapException error;

  public OlapEvalResultCellErrorValue(OlapEvalResultSi cellSi, OlapException error) {
    super(cellSi);
    this.error = error;
  }

  @Override
  public OlapException getError() {
    return this.error;
  }

  @Override
  public String toString() {
    return this.error.getMessage();
  }
}
