/*
 * Represents indexing into a set with a bracketed index expression. The span starts at the set
 * expression's first token, not at the open bracket, and ends at the closing token; the children
 * are the set and then the index.
 */
package rallemex.iccube.mdx.parser.ast.expression.set;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxSetItemOperatorExpression extends MdxExpression
{
   private final CdMdxToken open;
   private final CdMdxToken close;
   private final MdxExpression set;
   private final MdxExpression index;

   public MdxSetItemOperatorExpression(CdMdxToken open, CdMdxToken close, MdxExpression set, MdxExpression index)
   {
      this.open = open;
      this.close = close;
      this.set = set;

      // An index parsed as a function-argument wrapper is unwrapped to its inner argument, so
      // getIndex and getChildren expose the bare expression instead of the wrapper.
      if (index instanceof MdxFunctionArgExpression)
      {
         this.index = ((MdxFunctionArgExpression) index).getArg();
      }
      else
      {
         this.index = index;
      }
   }

   @Override
   public List<MdxExpression> getChildren()
   {
      List<MdxExpression> children = new ArrayList<>();

      children.add(set);
      children.add(index);

      return children;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return set.getFirstToken();
   }

   @Override
   protected CdMdxToken doGetLastToken()
   {
      return close;
   }

   public MdxExpression getSet()
   {
      return set;
   }

   public MdxExpression getIndex()
   {
      return index;
   }
}
