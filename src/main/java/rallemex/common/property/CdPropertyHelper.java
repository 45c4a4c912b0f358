/*
 * Collects the CdProperty constants declared as static fields on a bean class and its
 * superclasses, returning them as a list or as a map keyed by property name. The list is built
 * subclass first, walking up until Object. It rejects any property name seen twice anywhere in
 * that hierarchy with CdProgrammingException.
 */
package rallemex.common.property;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdClassUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class CdPropertyHelper {

  public static Map<String, CdProperty> getAllDeclaredProperties(Class<?> beanClass) {
    List<CdProperty> properties = getAllDeclaredPropertiesAsList(beanClass);
    // Duplicate names were already rejected while building the list, so toMap meets no key clash
    // here.
    return properties.stream().collect(Collectors.toMap(CdProperty::getName, (p) -> p));
  }

  public static List<CdProperty> getAllDeclaredPropertiesAsList(Class<?> beanClass) {
    try {
      Set<String> names = new HashSet<>();
      List<CdProperty> properties = new ArrayList<>();
      Class clazz = beanClass;
      do {
        List<Field> fields = CdClassUtils.getAllDeclaredStaticFields(CdProperty.class, clazz);
        for (Field field : fields) {
          // Static fields are read with a null receiver; an IllegalAccessException becomes
          // CdProgrammingException below.
          Object value = field.get(null);
          CdProperty property = (CdProperty) value;

          if (names.contains(property.getName())) {
            throw new CdProgrammingException("Duplicated CdProperty [" + property.getName() + "]!");
          } else {
            names.add(property.getName());
            properties.add(property);
          }
        }
        clazz = clazz.getSuperclass();
      } while (clazz != Object.class);
      return properties;
    } catch (IllegalAccessException ex) {
      throw new CdProgrammingException("CdProperty declaration error!", ex);
    }
  }

}
