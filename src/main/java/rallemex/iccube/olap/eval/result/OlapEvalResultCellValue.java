/*
 * Base of a cell result: it keeps the cell's position, optional cell property values, an attached
 * measure and its debugger placement. The defaults report a non-empty cell with no scalar and no
 * error, so subclasses override only what they carry.
 */
package rallemex.iccube.olap.eval.result;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEvalResultCellValue {
  private final OlapEvalResultSi cellSi;
  /**
   * Stays null until setCellPropertyValues is called.
   */
  private OlapScalarEntity [] cellPropertyValues;
  @Nullable
  private OlapMember cellMeasure;
  @Nullable
  private OlapEvalResultTidyInfo debuggerTidyInfo;

  public OlapEvalResultCellValue(OlapEvalResultSi cellSi) {
    super();
    this.cellSi = cellSi;
  }

  public OlapEvalResultSi getCellSi() {
    return this.cellSi;
  }

  public OlapScalarEntity [] getCellPropertyValues() {
    return this.cellPropertyValues;
  }

  public void setCellPropertyValues(OlapScalarEntity [] cellPropertyValues) {
    this.cellPropertyValues = cellPropertyValues;
  }

  /**
   * Defaults to non-empty, so a subclass that does not override this is always stored and marks
   * NON EMPTY axes.
   */
  public boolean isEmpty() {
    return false;
  }

  @Nullable
  public OlapScalarEntity getScalarValue() {
    return null;
  }

  @Nullable
  public OlapException getError() {
    return null;
  }

  public void attachCellMeasure(OlapMember cellMeasure) {
    this.cellMeasure = cellMeasure;
  }

  @Nullable
  public OlapMember getAttachedCellMeasure() {
    return this.cellMeasure;
  }

  /**
   * Replaces any earlier debugger info; the page and row indexes are stored as given.
   */
  public void addDebuggerInfo(OlapResMdxTidyBuilderCellsColumn debuggerTidyColumn, int pageIndex, int rowIndex) {
    this.debuggerTidyInfo = new OlapEvalResultTidyInfo(debuggerTidyColumn, pageIndex, rowIndex);
  }

  @Nullable
  public OlapEvalResultTidyInfo getDebuggerTidyInfo() {
    return this.debuggerTidyInfo;
  }
}
