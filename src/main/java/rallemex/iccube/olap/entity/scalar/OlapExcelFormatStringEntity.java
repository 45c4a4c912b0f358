/*
 * A string value marked as an Excel format string, and create rebuilds this same subclass so
 * strings derived from it keep that mark.
 */
package rallemex.iccube.olap.entity.scalar;

public class OlapExcelFormatStringEntity extends OlapStringEntity<OlapExcelFormatStringEntity> {
  public OlapExcelFormatStringEntity(String value) {
    super(value);
  }

  @Override
  protected OlapExcelFormatStringEntity create(String value) {
    return new OlapExcelFormatStringEntity(value);
  }

  @Override
  public boolean isExcelFormatString() {
    return true;
  }
}
