/*
 * A string value marked as a Java format pattern, and create rebuilds this same subclass so
 * derived strings keep that mark.
 */
package rallemex.iccube.olap.entity.scalar;

public class OlapJavaFormatStringEntity extends OlapStringEntity<OlapJavaFormatStringEntity> {

  public OlapJavaFormatStringEntity(String value) {
    super(value);
  }

  @Override
  protected OlapJavaFormatStringEntity create(String value) {
    return new OlapJavaFormatStringEntity(value);
  }

  @Override
  public boolean isJavaFormatString() {
    return true;
  }
}
