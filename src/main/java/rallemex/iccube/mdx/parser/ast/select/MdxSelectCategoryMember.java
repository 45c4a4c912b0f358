/*
 * Holds a WITH-clause member declaration with an identifier, a formula and optional properties. It
 * also carries three flags (session scope, dynamic evaluation and calculated) that are stored as
 * given and only exposed through getters. The first token is supplied by the caller rather than
 * being a fixed keyword. The span starts there and ends at the last property or, without
 * properties, at the formula's end.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSelectCategoryMember extends MdxSelectWithClause
{
   private final boolean sessionScoped;
   private final CdMdxToken firstToken;
   private final MdxIdentifierExpression id;
   private final boolean dynamicEvaluation;
   private final boolean calculated;
   private final MdxExpression formula;
   private final @Nullable MdxSelectCategoryProperties properties;

   public MdxSelectCategoryMember(boolean sessionScoped, CdMdxToken firstToken, MdxIdentifierExpression id,
      boolean dynamicEvaluation, boolean calculated, MdxExpression formula,
      @Nullable MdxSelectCategoryProperties properties)
   {
      this.sessionScoped = sessionScoped;
      this.firstToken = firstToken;
      this.id = id;
      this.dynamicEvaluation = dynamicEvaluation;
      this.calculated = calculated;
      this.formula = formula;
      this.properties = properties;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return firstToken;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      if (properties == null)
      {
         return formula.getLastToken();
      }
      else
      {
         // As with other member definitions, a non-null properties object needs at least one
         // entry, since get(size - 1) on an empty list throws IndexOutOfBoundsException.
         List<MdxSelectCategoryProperty> memberProperties = properties.getProperties();
         MdxSelectCategoryProperty property = memberProperties.get(memberProperties.size() - 1);

         return property.getLastToken();
      }
   }

   public boolean isSessionScoped()
   {
      return sessionScoped;
   }

   public MdxIdentifierExpression getId()
   {
      return id;
   }

   public boolean isDynamicEvaluation()
   {
      return dynamicEvaluation;
   }

   public boolean isCalculated()
   {
      return calculated;
   }

   public MdxExpression getFormula()
   {
      return formula;
   }

   public @Nullable MdxSelectCategoryProperties getProperties()
   {
      return properties;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      // Shows the identifier followed by " AS ..."; the formula and flags are left out.
      return id.toString() + " AS ...";
   }
}
