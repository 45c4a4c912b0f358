/*
 * Represents one FILTERBY clause as its keyword token and filter expression, spanning from the
 * keyword to the end of the expression. It can turn itself into a sub-select axis clause numbered
 * by the caller.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

public class MdxSelectFilterByClause extends MdxSelectEntity {

  private final CdMdxToken filterBy;

  private final MdxExpression expression;

  public MdxSelectFilterByClause(CdMdxToken filterBy, MdxExpression expression) {
    this.filterBy = filterBy;
    this.expression = expression;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return filterBy;
  }

  @Override
  public CdMdxToken getLastToken() {
    return expression.getLastToken();
  }

  public MdxExpression getExpression() {
    return expression;
  }

  public MdxSelectQueryAxisClause asSubSelectAxisClause(
      int axis) {
    CdMdxTokenLocation location = filterBy.getLocation();
    // Builds a numeric axis-name token at the FILTERBY keyword's location, so axis 2 gives lexeme
    // "2" and value 2. The new clause has no NON EMPTY token or property list and is flagged as
    // coming from FILTERBY.
    CdMdxLongToken value = new CdMdxLongToken(location, "" + axis, axis);
    MdxSelectAxisName axisName = new MdxSelectAxisName(value, value, value.getValue());
    return new MdxSelectQueryAxisClause(null, expression, null, axisName, true);
  }

  @Override
  public String toString() {
    return "FILTERBY ...";
  }
}
