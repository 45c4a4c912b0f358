/*
 * Binds the generic member property list to measure properties and adds no behaviour of its own.
 */
package rallemex.iccube.mdx.parser.ast.select;

import java.util.List;

public class MdxSelectMeasureProperties extends
                                        MdxSelectMemberProperties<MdxSelectMeasureProperty> {

  public MdxSelectMeasureProperties(List<MdxSelectMeasureProperty> properties) {
    super(properties);
  }
}
