/*
 * Chains several properties into one dotted path so a nested value can be read or written from the
 * outer bean. The path name joins each part's name with dots, while the type and read-only status
 * come from the last part. A read walks the whole chain and returns null at the first null link. A
 * write walks every part but the last, throws CdProgrammingException on a null link, then sets the
 * value on the innermost bean.
 */
package rallemex.common.property;

import rallemex.common.exception.programming.CdProgrammingException;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

public class CdEmbeddedProperty extends CdProperty {
  private final String name;
  private final CdProperty[] properties;

  /**
   * At least one property is needed: with an empty array, getType, isReadOnly and set reach index
   * -1 and throw ArrayIndexOutOfBoundsException.
   */
  public CdEmbeddedProperty(CdProperty... properties) {
    this.name = setupName(properties);
    this.properties = properties;
  }

  /**
   * For example, parts named address and city give "address.city".
   */
  private static String setupName(CdProperty[] properties) {
    StringBuffer sb = new StringBuffer();
    for (int idx = 0; idx < properties.length; idx++) {
      CdProperty property = properties[idx];
      if (idx > 0) {
        sb.append(".");
      }
      sb.append(property.getName());
    }
    return sb.toString();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class<?> getType() {
    return getLastProperty().getType();
  }

  @Override
  public boolean isReadOnly() {
    return getLastProperty().isReadOnly();
  }

  @Override
  @Nullable
  public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    Object embedded = bean;
    for (int idx = 0; idx < properties.length; idx++) {
      CdProperty property = properties[idx];
      embedded = property.get(embedded);
      if (embedded == null) {
        return null;
      }
    }
    return embedded;
  }

  @Override
  public void set(Object bean, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    Object embedded = bean;
    for (int idx = 0; idx < properties.length - 1; idx++) {
      CdProperty property = properties[idx];
      embedded = property.get(embedded);
      if (embedded == null) {
        throw new CdProgrammingException("embedded bean [" + property.getName() + "] is null - [" + name + "]!");
      }
    }
    getLastProperty().set(embedded, value);
  }

  private CdProperty getLastProperty() {
    return properties[properties.length - 1];
  }
}
