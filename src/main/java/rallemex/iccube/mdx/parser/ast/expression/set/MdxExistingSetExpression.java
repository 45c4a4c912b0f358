/*
 * Wraps a set expression that is preceded by the EXISTING keyword. The keyword token only marks
 * where the node starts and is not a child, so getChildren yields just the wrapped expression
 * while the span runs from the keyword to the expression's last token.
 */
package rallemex.iccube.mdx.parser.ast.expression.set;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxExistingSetExpression extends MdxExpression
{
   private final CdMdxToken existing;
   private final MdxExpression expr;

   public MdxExistingSetExpression(CdMdxToken existing, MdxExpression expr)
   {
      this.existing = existing;
      this.expr = expr;
   }

   @Override
   public List<MdxExpression> getChildren()
   {
      List<MdxExpression> children = new ArrayList<>();

      children.add(expr);

      return children;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return existing;
   }

   @Override
   protected CdMdxToken doGetLastToken()
   {
      return expr.getLastToken();
   }

   public MdxExpression getExpr()
   {
      return expr;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      // Prints the keyword followed by whatever the inner expression's own toString gives.
      return "EXISTING " + expr.toString();
   }
}
