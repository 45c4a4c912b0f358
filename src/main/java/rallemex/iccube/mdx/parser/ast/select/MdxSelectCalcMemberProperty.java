/*
 * A single name-and-value property of a member definition; the identifier name and value
 * expression are handed unchanged to the shared base class.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

public class MdxSelectCalcMemberProperty extends MdxSelectMemberProperty
{
   public MdxSelectCalcMemberProperty(MdxIdentifierExpression name, MdxExpression value)
   {
      super(name, value);
   }
}
