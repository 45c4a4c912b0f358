/*
 * Holds one member definition of a WITH clause: the token that opens it, the member identifier,
 * its formula and optional trailing properties, plus a flag and a declaration counter passed in by
 * the parser. The span starts at the opening token and ends at the last property when properties
 * are present, otherwise at the end of the formula.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSelectCalcMember extends MdxSelectWithClause
{
   private final boolean definedAtSelectLevel;
   /**
    * Stored as given and read only through getDeclarationOrder, so any ordering between members
    * depends on the caller numbering them consistently.
    */
   private final long declarationOrder;
   private final CdMdxToken calculatedMember;
   private final MdxIdentifierExpression id;
   private final MdxExpression formula;
   private final @Nullable MdxSelectCalcMemberProperties properties;

   public MdxSelectCalcMember(boolean definedAtSelectLevel, long declarationOrder, CdMdxToken calculatedMember,
      MdxIdentifierExpression id, MdxExpression formula, @Nullable MdxSelectCalcMemberProperties properties)
   {
      this.definedAtSelectLevel = definedAtSelectLevel;
      this.declarationOrder = declarationOrder;
      this.calculatedMember = calculatedMember;
      this.id = id;
      this.formula = formula;
      this.properties = properties;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return calculatedMember;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      // Without properties, the formula is the last part of the definition.
      if (properties == null)
      {
         return formula.getLastToken();
      }
      else
      {
         // A non-null properties object must hold at least one property, because get(size - 1) on
         // an empty list throws IndexOutOfBoundsException; pass null when there are no properties.
         List<MdxSelectCalcMemberProperty> memberProperties = properties.getProperties();

         MdxSelectCalcMemberProperty property = memberProperties.get(memberProperties.size() - 1);

         return property.getLastToken();
      }
   }

   public boolean isDefinedAtSelectLevel()
   {
      return definedAtSelectLevel;
   }

   public long getDeclarationOrder()
   {
      return declarationOrder;
   }

   public MdxIdentifierExpression getId()
   {
      return id;
   }

   public MdxExpression getFormula()
   {
      return formula;
   }

   public @Nullable MdxSelectCalcMemberProperties getProperties()
   {
      return properties;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      // Shows only the identifier followed by " AS ...", leaving out the formula.
      return id.toString() + " AS ...";
   }
}
