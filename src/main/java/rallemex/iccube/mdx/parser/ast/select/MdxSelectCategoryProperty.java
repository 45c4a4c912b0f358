/*
 * One name-and-value pair for a category declaration; the identifier name and value expression go
 * unchanged to the shared base class.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

public class MdxSelectCategoryProperty extends MdxSelectMemberProperty
{
   public MdxSelectCategoryProperty(MdxIdentifierExpression name, MdxExpression value)
   {
      super(name, value);
   }
}
