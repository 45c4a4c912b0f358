/*
 * Holds a WITH-clause hierarchy declaration: its opening token, the identifier and optional
 * properties, plus a session-scope flag. Its span begins at the opening token and ends at the
 * properties' last token when present, otherwise at the identifier's end, since no formula follows
 * the identifier.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectCategoryHierarchy extends MdxSelectWithClause
{
   private final boolean sessionScoped;
   private final CdMdxToken hierarchyMember;
   private final MdxIdentifierExpression id;
   private final @Nullable MdxSelectCategoryProperties properties;

   public MdxSelectCategoryHierarchy(boolean sessionScoped, CdMdxToken hierarchyMember, MdxIdentifierExpression id,
      @Nullable MdxSelectCategoryProperties properties)
   {
      this.sessionScoped = sessionScoped;
      this.hierarchyMember = hierarchyMember;
      this.id = id;
      this.properties = properties;
   }

   @Override
   public CdMdxToken getFirstToken()
   {
      return hierarchyMember;
   }

   @Override
   public CdMdxToken getLastToken()
   {
      if (properties != null)
      {
         return properties.getLastToken();
      }

      return id.getLastToken();
   }

   public boolean isSessionScoped()
   {
      return sessionScoped;
   }

   public MdxIdentifierExpression getId()
   {
      return id;
   }

   public @Nullable MdxSelectCategoryProperties getProperties()
   {
      return properties;
   }

   /*------------------------------------------------------------------------------------ Overridden methods ----*/
   @Override
   public String toString()
   {
      // Prints only the identifier, unlike member definitions, which append " AS ...".
      return id.toString();
   }
}
