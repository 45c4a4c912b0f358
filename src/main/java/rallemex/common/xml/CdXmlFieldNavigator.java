package rallemex.common.xml;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the persistent fields of a JAXB bean, and of the JAXB beans it holds, resolving the type
 * and the annotations of each field. A field whose type or adapter class cannot be loaded shows
 * up here (NoClassDefFoundError) rather than when the bean is first read or written.
 */
public abstract class CdXmlFieldNavigator {

    private CdXmlFieldNavigator() {
    }

    /**
     * Receives each persistent field with its value; does nothing by default.
     */
    public static class Navigator {

        public void onField(Object bean, Field field, @Nullable Object value) {
        }
    }

    public static void navigate(Object bean, Navigator navigator) {
        // Identity set: it stops cycles and walks a shared bean only once, while equal but
        // distinct beans are each walked.
        navigate(bean, navigator, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static void navigate(Object bean, Navigator navigator, Set<Object> visited) {
        if (!visited.add(bean)) {
            return;
        }
        for (Class<?> clazz = bean.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // Static and transient fields are skipped before their types are resolved.
                // @XmlTransient fields, checked later, are still resolved.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                // resolves the classes of the type and of the annotations (e.g., an adapter class)
                field.getGenericType();
                field.getAnnotations();
                if (field.isAnnotationPresent(XmlTransient.class)) {
                    continue;
                }
                final Object value = valueOf(bean, field);
                // The navigator sees a field before the beans that field holds are walked.
                navigator.onField(bean, field, value);
                // Only collection items are followed; map values and arrays are not.
                if (value instanceof Collection<?> items) {
                    for (Object item : items) {
                        if (isBean(item)) {
                            navigate(item, navigator, visited);
                        }
                    }
                } else if (isBean(value)) {
                    navigate(value, navigator, visited);
                }
            }
        }
    }

    private static boolean isBean(@Nullable Object value) {
        return value != null && (value.getClass().isAnnotationPresent(XmlType.class) || value.getClass().isAnnotationPresent(XmlRootElement.class));
    }

    @Nullable
    private static Object valueOf(Object bean, Field field) {
        try {
            field.setAccessible(true);
            return field.get(bean);
        } catch (IllegalAccessException | RuntimeException ex) {
            // A field that cannot be read is reported with a null value and is not walked, so one
            // inaccessible field does not stop the walk.
            return null;
        }
    }
}
