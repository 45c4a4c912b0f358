/*
 * Cell result carrying a scalar value. The cell is empty exactly when that scalar is an MDX null,
 * which decides whether OlapEvalResult stores it and marks NON EMPTY axes for it.
 */
package rallemex.iccube.olap.eval.result;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapEvalResultCellScalarValue extends OlapEvalResultCellValue {
  private final OlapScalarEntity value;

  public OlapEvalResultCellScalarValue(OlapEvalResultSi cellSi, OlapScalarEntity value) {
    super(cellSi);

    this.value = value;
  }

  @Override
  public void setCellPropertyValues(OlapScalarEntity[] cellPropertyValues) {
    super.setCellPropertyValues(cellPropertyValues);
  }

  @Override
  public OlapScalarEntity getScalarValue() {
    return this.value;
  }

  @Override
  public boolean isEmpty() {
    return this.value.isMdxNull();
  }

  @Override
  public String toString() {
    return this.value.toString();
  }
}
