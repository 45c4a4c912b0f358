/*
 * Represents a cell-properties clause: a leading keyword token followed by a list of property
 * identifiers. Its span runs from that token to the last identifier's end.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxSelectCellPropertyListClause extends MdxSelectEntity
{
   private final CdMdxToken cellProperties;
   private final List<MdxIdentifierExpression> properties;

   public MdxSelectCellPropertyListClause(CdMdxToken cellProperties, List<MdxIdentifierExpression> properties)
   {
      this.cellProperties = cellProperties;
      this.properties = properties;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return cellProperties;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      // The list must be non-empty, because getLast throws NoSuchElementException on an empty
      // list; unlike the dimension-properties clause, there is no fallback token.
      MdxIdentifierExpression property = properties.getLast();

      return property.getLastToken();
   }

   public List<MdxIdentifierExpression> getProperties()
   {
      return properties;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      return "CELL PROPERITIES ...";
   }
}
