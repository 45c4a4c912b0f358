/*
 * Cell holding a regular value. It adds nothing to the base cell except a toString that prints the
 * word VALUE, not the value itself.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

public class OlapResRegularCell extends OlapResCell
{


  public OlapResRegularCell(int ordinal, List<OlapCellProperty> properties, OlapScalarEntity[] pvalues)
  {
    super(ordinal, properties, pvalues);
  }


  @Override
  public String toString()
  {
    return String.valueOf("VALUE");
  }
}
