/*
 * Base for non-scalar entities. Its Java-native view is Object only: asJavaNativeValue returns the
 * entity itself for Object and null for any other class. These entities are never filtered out and
 * never dynamic categories, and they serve as their own constant. Debugger output uses the
 * friendly type name, plus an MDX rendering with maxLength 512 as the value.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapAbstractEntity;
import rallemex.iccube.olap.entity.OlapEntity;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNonScalarAbstractEntity extends OlapAbstractEntity
    implements OlapNonScalarEntity {

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return Object.class;
  }

  @Override
  public boolean isConvertibleToJavaNativeValueType(Class target) {
    return Object.class.equals(target);
  }

  @Nullable
  @Override
  public Object asJavaNativeValue(Class<?> parametersType) {
    if (Object.class.equals(parametersType)) {
      return this;
    }
    return null;
  }

  @Override
  public boolean isFilteredOut() {
    return false;
  }

  @Override
  public boolean isDynamicCategory() {
    return false;
  }

  @Override
  public OlapEntity asConstant() {
    return this;
  }

  @Override
  public String toStringForDebugger() {
    return getFriendlyTypeName();
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toMdxString(OlapNameContext.DEFAULT_VALUES, true, 512);
  }
}
