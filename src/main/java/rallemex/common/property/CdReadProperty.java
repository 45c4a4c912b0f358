/*
 * Provides a read-only property backed by either a getter method or a field of a bean class,
 * chosen once at construction. With Access.UNDEFINED a getter is tried first, named get or is plus
 * the capitalized name, and the field is used only when no getter is found. FIELD or METHOD force
 * one source and fail with CdRuntimeException when it is absent. Every set call throws, and get
 * invokes the getter when one was found, otherwise reads the field.
 */
package rallemex.common.property;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdClassUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class CdReadProperty extends CdProperty {

  private final String name;
  private Class<?> type;
  @Nullable
  private Method readMethod;
  private Field field;
  /**
   * Stays false unless the boolean constructor sets it, so the other constructors yield a property
   * that is hidden in the UI and reported as editable there.
   */
  private boolean isVisible;

  public CdReadProperty(Class<?> beanClass, String name) {
    this(beanClass, name, Access.UNDEFINED);
  }

  public CdReadProperty(Class<?> beanClass, String name, boolean isVisible) {
    this(beanClass, name, Access.UNDEFINED);
    this.isVisible = isVisible;
  }

  public CdReadProperty(Class<?> beanClass, String name, Access access) {
    this.name = name;
    if (access == Access.FIELD) {
      try {
        setupFromField(beanClass, name);
      } catch (NoSuchFieldException ex) {
        throw new CdRuntimeException("Missing field for property [" + name + "] for class [" + beanClass.getName() + "]!");
      }
    } else
    if (access == Access.METHOD) {
      try {
        setupFromGetterMethod(beanClass, name);
      } catch (IntrospectionException ex) {
        throw new CdRuntimeException("Missing getter for property [" + name + "] for class [" + beanClass.getName() + "]!");
      }
    } else {
      try {
        setupFromGetterMethod(beanClass, name);
      } catch (IntrospectionException ignored) {
        try {
          setupFromField(beanClass, name);
        } catch (NoSuchFieldException ex) {
          throw new CdRuntimeException("Missing field for property [" + name + "] for class [" + beanClass.getName() + "]!");
        }
      }
    }
  }

  private void setupFromField(Class<?> beanClass, String name) throws NoSuchFieldException {
    // Clearing readMethod makes get fall through to the field.
    readMethod = null;
    field = CdClassUtils.getDeclaredField(beanClass, name);
    type = field.getType();
    // Opened so get can read non-public fields.
    field.setAccessible(true);
  }

  private void setupFromGetterMethod(Class<?> beanClass, String name) throws IntrospectionException {
    field = null;
    PropertyDescriptor propertyDescriptor = createPropertyDescriptor(name, beanClass);
    readMethod = propertyDescriptor.getReadMethod();
    type = propertyDescriptor.getPropertyType();
  }

  // tries a "get" getter first, then falls back to an "is" getter
  private static PropertyDescriptor createPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
    try {
      // For example, the name "active" tries getActive first and then isActive; if neither exists,
      // the second IntrospectionException reaches the caller.
      String readMethodName = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
      return new PropertyDescriptor(name, beanClass, readMethodName, null);
    } catch (IntrospectionException ignored) {
      String readMethodName = "is" + name.substring(0, 1).toUpperCase() + name.substring(1);
      return new PropertyDescriptor(name, beanClass, readMethodName, null);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class<?> getType() {
    return type;
  }

  @Override
  public Class<?> getCollectionType() {
    // Gives null for getter-backed properties, since field is null then.
    return getCollectionType(field);
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    if (readMethod != null) {
      // Method.invoke wraps any exception thrown by the getter in InvocationTargetException.
      return readMethod.invoke(bean);
    } else {
      return field.get(bean);
    }
  }

  @Override
  public void set(Object bean, Object value) {
    throw new CdProgrammingException("Read-only property [" + getName() + "]!");
  }

  @Override
  public boolean isVisibleInUi() {
    return isVisible;
  }

  @Override
  public boolean isEditableUi() {
    return !isVisible;
  }
}
