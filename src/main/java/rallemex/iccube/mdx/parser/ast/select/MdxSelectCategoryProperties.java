/*
 * Typed property list for category member and hierarchy declarations; all behavior comes from the
 * generic base class.
 */
package rallemex.iccube.mdx.parser.ast.select;

import java.util.List;

public class MdxSelectCategoryProperties extends MdxSelectMemberProperties<MdxSelectCategoryProperty>
{
   public MdxSelectCategoryProperties(List<MdxSelectCategoryProperty> properties)
   {
      super(properties);
   }
}
