/*
 * Represents one axis of a select, the expression placed ON an axis name, with an optional NON
 * EMPTY token and dimension property list. isExtra returns false here, and tidy paging is taken
 * from the axis name.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectQueryAxisClause extends MdxSelectEntity {

  @Nullable
  protected final CdMdxToken nonEmpty;

  protected final MdxExpression expression;

  @Nullable
  protected final MdxSelectDimensionPropertyListClause dimensionPropertyListClause;

  protected final MdxSelectAxisName axisName;

  /**
   * Set for axes that MdxSelectFilterByClause builds from a FILTERBY expression; those have no NON
   * EMPTY token and no property list.
   */
  private final boolean fromFilterBy;

  public MdxSelectQueryAxisClause(@Nullable CdMdxToken nonEmpty,
                                  MdxExpression expression,
                                  @Nullable MdxSelectDimensionPropertyListClause dimensionPropertyListClause,
                                  MdxSelectAxisName axisName, boolean fromFilterBy) {
    this.nonEmpty = nonEmpty;
    this.expression = expression;
    this.dimensionPropertyListClause = dimensionPropertyListClause;
    this.axisName = axisName;
    this.fromFilterBy = fromFilterBy;
  }

  @Override
  public CdMdxToken getFirstToken() {
    // The span starts at NON EMPTY when present, otherwise at the expression, and ends at the axis
    // name's last token.
    return nonEmpty != null ? nonEmpty : expression.getFirstToken();
  }

  @Override
  public CdMdxToken getLastToken() {
    return axisName.getLastToken();
  }

  public boolean isExtra() {
    return false;
  }

  public boolean isFromFilterBy() {
    return fromFilterBy;
  }

  public boolean isNonEmpty() {
    return nonEmpty != null;
  }

  public MdxExpression getExpression() {
    return expression;
  }

  @Nullable
  public MdxSelectDimensionPropertyListClause getDimensionPropertyListClause() {
    return dimensionPropertyListClause;
  }

  public MdxSelectAxisName getAxisName() {
    return axisName;
  }

  public boolean isTidyPaging() {
    return axisName.isTidyPaging();
  }

  @Override
  public String toString() {
    return "... ON " + axisName;
  }
}
