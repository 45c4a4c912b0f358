/*
 * Represents a brace-delimited set literal: the open and close tokens bound its span and the
 * listed item expressions are its children. extractMeasures asks every item for its measures and
 * concatenates the results.
 */
package rallemex.iccube.mdx.parser.ast.expression.set;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSetExpression extends MdxExpression
{
   private final CdMdxToken open;
   private final CdMdxToken close;
   private final List<MdxExpression> exprs;

   public MdxSetExpression(CdMdxToken open, CdMdxToken close, List<MdxExpression> exprs)
   {
      this.open = open;
      this.close = close;
      // A null list is normalized to an empty one, so getChildren, getExprs and extractMeasures
      // need no null check.
      this.exprs = (exprs == null) ? Collections.emptyList() : exprs;
   }

   @Override
   public List<MdxExpression> getChildren()
   {
      // Children are copied into a new list, so callers editing the result don't alter exprs.
      List<MdxExpression> children = new ArrayList<>();
      for (MdxExpression expr : exprs)
      {
         children.add(expr);
      }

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

   @Override
   public @Nullable List<String> extractMeasures()
   {
      // measures stays null until some item yields a non-empty list, so a set whose items all give
      // null or empty lists returns null rather than an empty list; items giving null, [a] and []
      // give [a], and duplicates across items are kept.
      List<String> measures = null;
      for (MdxExpression expr : exprs)
      {
         List<String> extracted = expr.extractMeasures();
         if (extracted != null && !extracted.isEmpty())
         {
            if (measures == null)
            {
               measures = new ArrayList<>();
            }

            measures.addAll(extracted);
         }
      }

      return measures;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      return "{ ... }";
   }
}
