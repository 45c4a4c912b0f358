/*
 * Cell that failed to evaluate. It keeps the OlapException, flags itself as on error and returns
 * that exception to callers.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

public class OlapResErrorCell extends OlapResCell
{
  private final OlapException error;


  public OlapResErrorCell(int ordinal, OlapException error, List<OlapCellProperty> properties, OlapScalarEntity[] pvalues)
  {
    super(ordinal, properties, pvalues);
    this.error = error;
  }


  @Override
  public boolean isOnError()
  {
    return true;
  }


  @Override
  public OlapException getException()
  {
    return error;
  }


  @Override
  public String toString()
  {
    // String concatenation turns a null message into "ERROR:null" rather than throwing.
    return "ERROR:" + error.getMessage();
  }
}
