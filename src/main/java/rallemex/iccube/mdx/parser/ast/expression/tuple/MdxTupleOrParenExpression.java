/*
 * Represents a parenthesized list of expressions, read either as a tuple or as grouping
 * parentheses. The open and close tokens bound its span and the listed expressions are its
 * children. Construction rejects an empty list, so every instance holds at least one expression.
 */
package rallemex.iccube.mdx.parser.ast.expression.tuple;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

public class MdxTupleOrParenExpression extends MdxExpression
{
   private final CdMdxToken open;
   private final CdMdxToken close;
   private final List<MdxExpression> exprs;

   public MdxTupleOrParenExpression(CdMdxToken open, CdMdxToken close, List<MdxExpression> exprs) throws MdxParserException
   {
      // The error is reported at the open token, pointing at the start of the empty parentheses;
      // exprs must be non-null because isEmpty is called on it.
      if (exprs.isEmpty())
      {
         throw new MdxParserException(open, CdMdxErrorCode.PARSE_EMPTY_TUPLE);
      }

      this.open = open;
      this.close = close;
      this.exprs = exprs;
   }

   @Override
   public List<MdxExpression> getChildren()
   {
      // Copied into a fresh list so callers can't change exprs through the result.
      List<MdxExpression> children = new ArrayList<>();
      children.addAll(exprs);

      return children;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return open;
   }

   @Override
   protected CdMdxToken doGetLastToken()
   {
      return close;
   }

   public List<MdxExpression> getExprs()
   {
      return exprs;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      return "( ... )";
   }
}
