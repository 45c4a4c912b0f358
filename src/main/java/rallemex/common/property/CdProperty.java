/*
 * Defines the common contract for a named, typed bean property that is read and written by
 * reflection, plus UI-facing defaults that subclasses may override. Subclasses supply the name,
 * type, read-only status, get and set, and the UX variants route through get and set. Equality and
 * hashing rest only on the concrete class and the name.
 */
package rallemex.common.property;

import rallemex.common.utils.CdEnumerableForUi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class CdProperty {

  /**
   * These candidate values are returned by getAllPrototypes whatever model is passed; the no-arg
   * constructor uses an empty list.
   */
  private List<Object> prototypes;

  public CdProperty() {
    this(Collections.emptyList());
  }

  protected CdProperty(List<Object> prototypes) {
    this.prototypes = prototypes;
  }

  public abstract String getName();

  public String getNameForDescription() {
    return getName();
  }

  @Nullable
  public String getGroupName() {
    return null;
  }

  public abstract Class<?> getType();

  public Class<?> getTypeForDefaultEditor() {
    return getType();
  }

  @Nullable
  public String getTabularDataId(@Nullable Object model) {
    return null;
  }

  @Nullable
  public CdProperty dependsOn() {
    return null;
  }

  public List<String> getPossibleValues(@Nullable Object modelOwner, @Nullable Object model) {
    return Collections.emptyList();
  }

  public boolean isVisibleInUi() {
    return true;
  }

  public boolean isMandatoryInUI() {
    return true;
  }

  /**
   * Follows isReadOnly unless a subclass overrides it.
   */
  public boolean isReadOnlyInUi() {
    return isReadOnly();
  }

  public boolean isForIncrLoad() {
    return false;
  }

  public boolean isForPartitioning() {
    return false;
  }

  @Nullable
  public Class<?> getCollectionType() {
    return null;
  }

  @Nullable
  protected static Class<?> getCollectionType(@Nullable Field field) {
    if (field == null) {
      return null;
    }
    Type genericType = field.getGenericType();
    if (genericType instanceof ParameterizedType parameterizedType) {
      Type[] args = parameterizedType.getActualTypeArguments();
      if (args != null) {
        if (args.length == 1) {
          Type arg = args[0];
          if (arg instanceof Class) {
            return (Class<?>) arg;
          }
        }
      }
    }
    return null;
  }

  public abstract boolean isReadOnly();

  @Nullable
  public abstract Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException;

  public Object getForUX(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    return get(bean);
  }

  public abstract void set(Object bean, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException;

  /** converts primitive bool from ui's null to bool's false  */
  public void setFromUX(Object bean, @Nullable Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    if (getType().equals(Boolean.TYPE) && value == null) {
      set(bean, false);
    } else
    if (value instanceof CdEnumerableForUi) {
      set(bean, ((CdEnumerableForUi)value).getValue());
    } else {
      set(bean, value);
    }
  }

  public List<Object> getAllPrototypes(@Nullable Object model) {
    return prototypes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Two properties are equal when they share a concrete class and a name, even if they belong to
    // different bean classes; hashCode uses the same name, so the two stay consistent.
    if (o == null || getClass() != o.getClass()) return false;
    CdProperty that = (CdProperty) o;
    return getName() != null ? getName().equals(that.getName()) : that.getName() == null;
  }

  @Override
  public int hashCode() {
    return getName() != null ? getName().hashCode() : 0;
  }

  @Override
  public String toString() {
    return getName();
  }

  public boolean isEditableUi() {
    return true;
  }

  public enum Access {UNDEFINED, METHOD, FIELD}
}
