/*
 * Cell with no value. It is built like any other cell and differs only by reporting itself empty
 * and printing as EMPTY.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

public class OlapResEmptyCell extends OlapResCell
{


  public OlapResEmptyCell(int ordinal, List<OlapCellProperty> properties, OlapScalarEntity[] pvalues)
  {
    super(ordinal, properties, pvalues);
  }


  @Override
  public boolean isEmpty()
  {
    return true;
  }


  @Override
  public String toString()
  {
    return "EMPTY";
  }
}
