/*
 * Specializes the name and value member property for measures, keeping its token span and name
 * resolution unchanged.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

public class MdxSelectMeasureProperty extends MdxSelectMemberProperty {

  public MdxSelectMeasureProperty(MdxIdentifierExpression name, MdxExpression value) {
    super(name, value);
  }
}
