/*
 * Represents a set expression bound to a named-set identifier. Its span runs from the start of the
 * set expression to the end of the identifier, and getChildren lists exactly those two nodes,
 * expression first, so walkers visit the set before its name.
 */
package rallemex.iccube.mdx.parser.ast.expression.set;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxAsNamedSetExpression extends MdxExpression
{
   private final MdxExpression expr;
   private final MdxIdentifierExpression namedSetId;

   public MdxAsNamedSetExpression(MdxExpression expr, MdxIdentifierExpression namedSetId)
   {
      this.expr = expr;
      this.namedSetId = namedSetId;
   }

   @Override
   public List<MdxExpression> getChildren()
   {
      List<MdxExpression> children = new ArrayList<>();

      children.add(expr);
      children.add(namedSetId);

      return children;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return expr.getFirstToken();
   }

   @Override
   protected CdMdxToken doGetLastToken()
   {
      // The identifier follows the expression, so its last token closes the span.
      return namedSetId.getLastToken();
   }

   public MdxExpression getExpr()
   {
      return expr;
   }

   public MdxIdentifierExpression getNamedSetId()
   {
      return namedSetId;
   }
}
