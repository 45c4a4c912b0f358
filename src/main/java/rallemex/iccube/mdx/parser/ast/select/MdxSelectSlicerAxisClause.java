/*
 * Represents the WHERE slicer of a select as the WHERE keyword token and the slicer expression,
 * spanning from the keyword to the end of the expression.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

public class MdxSelectSlicerAxisClause extends MdxSelectEntity {

  private final CdMdxToken where;
  private final MdxExpression expr;

  public MdxSelectSlicerAxisClause(CdMdxToken where, MdxExpression expr) {
    this.where = where;
    this.expr = expr;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return where;
  }

  @Override
  public CdMdxToken getLastToken() {
    return expr.getLastToken();
  }

  public MdxExpression getExpr() {
    return expr;
  }

  @Override
  public String toString() {
    return "WHERE ...";
  }
}
