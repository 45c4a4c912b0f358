/*
 * Typed list of properties attached to a WITH-clause member definition; storage and access come
 * from the generic base class.
 */
package rallemex.iccube.mdx.parser.ast.select;

import java.util.List;

public class MdxSelectCalcMemberProperties extends MdxSelectMemberProperties<MdxSelectCalcMemberProperty>
{
   public MdxSelectCalcMemberProperties(List<MdxSelectCalcMemberProperty> properties)
   {
      super(properties);
   }
}
