/*
 * Provides a readable and writable property backed by a getter/setter pair or by a non-final
 * field, resolved once at construction. With Access.UNDEFINED the bean introspector is asked for
 * both accessors first, and the field is used only when that fails. FIELD or METHOD force one
 * source and wrap a failure in CdRuntimeException. The constructors chain down to the six-argument
 * one, which also fixes the UI flags. Mandatory and visible default to true, except that the
 * group-name constructor without a flag passes mandatory as false.
 */
package rallemex.common.property;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdClassUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CdReadWriteProperty extends CdProperty {

  private final String name;
  private final boolean mandatoryForUi;
  private final boolean visibleForUi;

  /**
   * Set only by the group-name constructors; when it is null, getGroupName falls back to the base
   * class's null.
   */
  private String groupName;
  private Class<?> type;
  @Nullable
  private Method readMethod;
  @Nullable
  private Method writeMethod;
  /**
   * Null for accessor-backed properties, so getCollectionType gives null for them.
   */
  private Field field;

  public CdReadWriteProperty(String groupName, Class<?> beanClass, String name) {
    this(beanClass, name, false);
    this.groupName = groupName;
  }

  public CdReadWriteProperty(String groupName, Class<?> beanClass, String name, boolean isMandatoryForUi) {
    this(beanClass, name, isMandatoryForUi);
    this.groupName = groupName;
  }

  public CdReadWriteProperty(Class<?> beanClass, String name, boolean isMandatoryForUi) {
    this(beanClass, name, isMandatoryForUi, true);
  }

  public CdReadWriteProperty(Class<?> beanClass, String name, boolean mandatoryForUi, boolean visibleForUi) {
    this(beanClass, name, Access.UNDEFINED, Collections.emptyList(), mandatoryForUi, visibleForUi);
  }

  public CdReadWriteProperty(Class<?> beanClass, String name) {
    this(beanClass, name, Access.UNDEFINED);
  }

  public CdReadWriteProperty(Class<?> beanClass, String name, Access access) {
    this(beanClass, name, access, Collections.emptyList());
  }

  public CdReadWriteProperty(Class<?> beanClass, String name, Access access, List<Object> prototypes) {
    this(beanClass, name, access, prototypes, true, true);
  }

  public CdReadWriteProperty(Class<?> beanClass, String name, Access access, List<Object> prototypes, boolean mandatoryForUi, boolean visibleForUi) {
    // The prototypes go to the base class, which returns them from getAllPrototypes.
    super(prototypes);
    this.name = name;
    this.mandatoryForUi = mandatoryForUi;
    this.visibleForUi = visibleForUi;
    if (access == Access.FIELD) {
      try {
        setupFromField(beanClass, name);
      } catch (NoSuchFieldException ex) {
        throw new CdRuntimeException(ex, "Missing field for property [" + name + "] for class [" + beanClass.getName() + "]!");
      }
    } else
    if (access == Access.METHOD) {
      try {
        setupFromMethod(beanClass, name);
      } catch (IntrospectionException ex) {
        throw new CdRuntimeException(ex, "Missing getter/setter for property [" + name + "] for class [" + beanClass.getName() + "]!");
      }
    } else {
      try {
        setupFromMethod(beanClass, name);
      } catch (IntrospectionException ignored) {
        try {
          setupFromField(beanClass, name);
        } catch (NoSuchFieldException ex) {
          throw new CdRuntimeException(ex, "Missing field for property [" + name + "] for class [" + beanClass.getName() + "]!");
        }
      }
    }
  }

  @Override
  @Nullable
  public String getGroupName() {
    return groupName != null ? groupName : super.getGroupName();
  }

  private void setupFromMethod(Class<?> beanClass, String name) throws IntrospectionException {
    // This PropertyDescriptor form looks up both an is/get and a set accessor for the name. It
    // throws IntrospectionException when either is absent, for example a getter without a setter,
    // and under UNDEFINED that sends setup to the field.
    PropertyDescriptor propertyDescriptor = new PropertyDescriptor(name, beanClass);
    readMethod = propertyDescriptor.getReadMethod();
    writeMethod = propertyDescriptor.getWriteMethod();
    type = propertyDescriptor.getPropertyType();

    field = null;
  }

  private void setupFromField(Class<?> beanClass, String name) throws NoSuchFieldException {
    field = CdClassUtils.getDeclaredField(beanClass, name);
    // Final fields are refused here with CdShouldNotBeHereProgrammingException, so the property is
    // never backed by a final field.
    if (Modifier.isFinal(field.getModifiers())) {
      String mess = "Property field can not be final ! " + field.getDeclaringClass().getSimpleName() + ":" + field.getName();
      throw new CdShouldNotBeHereProgrammingException(mess);
    }
    // Opened so get and set reach non-public fields.
    field.setAccessible(true);
    type = field.getType();

    readMethod = null;
    writeMethod = null;
  }

  @Override
  public boolean isMandatoryInUI() {
    return mandatoryForUi;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public Class<?> getType() {
    return type;
  }

  @Override
  @Nullable
  public Class<?> getCollectionType() {
    return getCollectionType(field);
  }

  @Override
  public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    if (readMethod != null) {
      return readMethod.invoke(bean);
    } else {
      return field.get(bean);
    }
  }

  @Override
  public void set(Object bean, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    // A write method found by introspection takes priority; otherwise the field is written
    // directly, and a value of the wrong type raises IllegalArgumentException.
    if (writeMethod != null) {
      writeMethod.invoke(bean, value);
    } else {
      field.set(bean, value);
    }
  }

  @Override
  public boolean isVisibleInUi() {
    return visibleForUi;
  }
}
