/*
 * Represents a dimension-properties clause in one of two forms. The list form holds explicit
 * property identifiers; the flag-only form has no list, records its own last token and whether all
 * member properties are requested. getLastToken returns the last identifier's end when the list
 * has entries and the stored last token otherwise.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.Collections;
import java.util.List;

public class MdxSelectDimensionPropertyListClause extends MdxSelectEntity
{
   private final CdMdxToken dimensionProperties;
   private final CdMdxToken lastToken;
   private final List<MdxIdentifierExpression> properties;
   private final boolean allMemberProperties;

   public MdxSelectDimensionPropertyListClause(CdMdxToken dimensionProperties, List<MdxIdentifierExpression> properties)
   {
      this.dimensionProperties = dimensionProperties;
      // In the list form the last token defaults to the opening token, so an empty list passed
      // here gives a span that starts and ends at that token.
      this.lastToken = dimensionProperties;
      this.properties = properties;
      // The list form never requests all member properties; only the flag-only constructor can set
      // this.
      this.allMemberProperties = false;
   }

   /**
    * This form always has an empty list, so getLastToken() returns the closing PROPERTIES token for it. Use
    * getProperties() together with isAllMemberProperties().
    */
   public MdxSelectDimensionPropertyListClause(CdMdxToken dimensionProperties, CdMdxToken lastToken, boolean allMemberProperties)
   {
      this.dimensionProperties = dimensionProperties;
      this.lastToken = lastToken;
      this.properties = Collections.emptyList();
      this.allMemberProperties = allMemberProperties;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return dimensionProperties;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      // The list is always empty for the flag-only constructor; it ends at its PROPERTIES token.
      if (properties.isEmpty())
      {
         return lastToken;
      }

      // For a non-empty list the span ends at the last identifier; for [A, B] it ends at B's last
      // token.
      MdxIdentifierExpression property = properties.get(properties.size() - 1);

      return property.getLastToken();
   }

   public List<MdxIdentifierExpression> getProperties()
   {
      return properties;
   }

   public boolean isAllMemberProperties()
   {
      return allMemberProperties;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      return "DIMENSION PROPERTIES ...";
   }
}
