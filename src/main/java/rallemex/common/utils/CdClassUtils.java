package rallemex.common.utils;

import rallemex.common.exception.CdCommonError;
import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdRuntimeException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Стандартные операции над классами
 *
 */
public abstract class CdClassUtils {

    /**
     * Сравнивает 2 объекта на равенство
     *
     * @param e1 один
     * @param e2 другой
     * @return true если они равны (если оба нулл, тоже возвращает true)
     */
    public static <T> boolean equals(@Nullable T e1, @Nullable T e2) {
        // Covers nulls and identity first, so equals is only called with two distinct non-null
        // objects.
        if (e1 == null || e2 == null || e1 == e2) {
            return e1 == e2;
        }

        return e1.equals(e2);
    }

    /**
     * Возвращает только `простое` имя класса (остаток после правого .)
     *
     * @param className Имя исходного класса
     * @return Простое имя
     */
    public static String getSimpleName(String className) {
        if (className == null) {
            return "null";
        }

        // With no dot, lastIndexOf is -1 and the whole name is returned. For example, "a.b.C"
        // gives "C".
        return className.substring(className.lastIndexOf(".") + 1);
    }

    /**
     * Классы, которые являются суперклассами (в том числе через интерфейсы) для
     * указанного класса, и попадают в поддеревья до cls
     * Класс выстраиваются строго снизу вверх
     *
     * @param cls2       проверяемый класс
     * @param superClass требуемый суперкласс
     * @return Унаследованные классы
     */
    public static <T> List<Class<T>> getSupersR(Class<? extends T> cls2, Class<T> superClass) {
        if (!superClass.isAssignableFrom(cls2)) {
            // This early result is immutable. The normal result below is a fresh mutable list.
            return Collections.emptyList();
        }

        List<Class<T>> classes = new ArrayList();

        doGetSupersR(classes, cls2, superClass);

        return classes;
    }

    private static <T> void doGetSupersR(List<Class<T>> classes, Class cls2, Class<T> superClass) {
        // The contains check stops revisiting interfaces reached by several paths. Types not
        // assignable to superClass end the walk, so nothing above superClass is listed.
        if (superClass.isAssignableFrom(cls2) && !classes.contains(cls2)) {
            classes.add(cls2);

            // The superclass chain is added depth-first before this class's interfaces.
            Class xclass = cls2.getSuperclass();
            if (xclass != null) {
                doGetSupersR(classes, xclass, superClass);
            }

            Class[] xintfs = cls2.getInterfaces();
            for (Class xintf : xintfs) {
                doGetSupersR(classes, xintf, superClass);
            }
        }
    }

    /**
     * Получить аннотацию для класса
     *
     * @param annotation вид аннотации
     * @return аннотацию
     */
    public static <A extends Annotation> A getExistingAnnotation(Class clazz, Class<A> annotation) {
        // Throws instead of returning null. This sees only annotations that getAnnotation reports,
        // so they need runtime retention.
        Annotation an = clazz.getAnnotation(annotation);
        if (an == null) {
            throw new CdRuntimeException("Unable to find annotation [" + annotation + "] in class [" + clazz + "]");
        }
        return (A) an;
    }


    /**
     * Сверяет сигнатуру метода с ожидаемой
     *
     * @param paramTypes ожидаемые типы параметров
     */
    public static void assertMethodParameterTypes(Method method, Class... paramTypes) {
        Class<?>[] methodParamTypes = method.getParameterTypes();

        // Varargs with no arguments arrive as an empty array, so a no-parameter method passes only
        // with an empty paramTypes.
        if (methodParamTypes.length == 0 && (paramTypes == null || paramTypes.length != 0)) {
            throw new CdRuntimeException("Expected no parameters in method[" + method + "]");
        }
        if (methodParamTypes.length != paramTypes.length) {
            throw new CdRuntimeException("Expected [" + methodParamTypes.length + "] parameters in method[" + method + "], got [" + paramTypes.length + "]");
        }
        for (int i = 0; i < methodParamTypes.length; i++) {
            Class<?> methodParamType = methodParamTypes[i];
            Class<?> paramType = paramTypes[i];
            // Requires exact identity: a subtype, or int against Integer, fails.
            if (methodParamType != paramType) {
                throw new CdRuntimeException("Different parameters types method[" + method + "], got [" + paramTypes.length + "] at pos [" + i + "]");
            }
        }
    }

    public static void assertMethodReturnType(Method method, Class returnType, Class... genericType) {
        Class<?> methodReturnType = method.getReturnType();
        if (methodReturnType != returnType) {
            throw new CdRuntimeException("Expected [" + returnType + "] return class is different from the one defined [" + methodReturnType + "] in the method [" + method + "]");
        }

        Type generic = method.getGenericReturnType();
        // The generic check runs only when genericType is given and the declared return type is
        // parameterized. A raw return type skips it.
        if (genericType != null && genericType.length != 0 && generic instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) generic;
            Type[] types = parameterizedType.getActualTypeArguments();
            if (types.length != genericType.length) {
                throw new CdRuntimeException("Expected same generic type numbers,in the method [" + method + "]: expected ["
                        + types.length + "], got [" + genericType.length + "]");
            }
            for (int i = 0; i < types.length; i++) {
                Type type = types[i];
                Type gtype = genericType[i];
                // Identity comparison, so only Class arguments can match. A nested argument such
                // as List<String> never equals a Class.
                if (gtype != type) {
                    throw new CdRuntimeException("Expected [" + Arrays.toString(genericType) + "] return generic type is different from the one defined [" + parameterizedType + "] in the method [" + method + "]");
                }
            }
        }
    }


    /**
     * Includes private and static fields. Subclass fields come first and Object's own fields are
     * left out.
     */
    public static List<Field> getAllDeclaredFields(Class aClass) {
        List<Field> fields = new ArrayList<>();
        Class clazz = aClass;
        do {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        } while (clazz != Object.class);

        return fields;
    }

    /**
     * Получить объекты статических филдов класса определенного типа
     *
     * @param ofType    тип поля
     * @param fromClass корневой класс
     * @return список объектов
     */
    public static List<Field> getAllDeclaredStaticFields(Class ofType, Class fromClass) {
        // Only fields declared directly in fromClass. A field matches if its type is ofType or a
        // subtype of it.
        Field[] fields = fromClass.getDeclaredFields();
        List<Field> staticFields = new ArrayList<>();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) && ofType.isAssignableFrom(field.getType())) {
                staticFields.add(field);
            }
        }

        return staticFields;
    }

    /**
     * Получить аннотацию для класса
     *
     * @param annotation вид аннотации
     * @return аннотацию
     */
    public static <A extends Annotation> A getAnnotation(Class clazz, Class<A> annotation) {
        Annotation an = clazz.getAnnotation(annotation);
        if (an != null) {
            return (A) an;
        }

        throw new CdRuntimeException("Missing annotation [" + annotation + "] in class [" + clazz + "]");
    }

    /**
     * Получить аннотацию для интерфейса класса
     *
     * @param annotation вид аннотации
     * @return аннотацию
     */
    public static <A extends Annotation> A getAnnotationOnInterface(Class clazz, Class<A> annotation) {
        // Only direct interfaces, in declaration order, and the first match wins. Superinterfaces
        // and interfaces of superclasses are not searched.
        for (Class aInterface : clazz.getInterfaces()) {
            Annotation an = aInterface.getAnnotation(annotation);
            if (an != null) {
                return (A) an;
            }
        }

        throw new CdRuntimeException("Missing annotation [" + annotation + "] in class [" + clazz + "]");
    }

    /**
     * Create an instance of a Class.
     *
     * @param clazz Class to instantiate
     * @return instance
     * @throws CdRuntimeException Class without default constructor
     */
    public static <T> T instantiateClass(Class<T> clazz) {
        // Rejects kinds that never have a usable constructor. Abstract classes reach the
        // InstantiationException branch instead.
        if (clazz.isInterface() || clazz.isAnnotation() || clazz.isEnum() || clazz.isPrimitive()) {
            throw new CdRuntimeException(new CdCommonError(CdCommonErrorCode.TYPE_CANNOT_BE_INSTANTIATED, clazz));
        }

        try {
            // Takes the no-argument constructor of any visibility. setAccessible lifts private or
            // protected access.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.CLASS_WITHOUT_DEFAULT_CONSTRUCTOR, clazz));
        } catch (InvocationTargetException e) {
            // The constructor itself threw. Its message goes into the error.
            throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.UNABLE_TO_INVOKE_CLASS_CONSTRUCTOR, clazz, e.getLocalizedMessage()));
        } catch (InstantiationException e) {
            throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.IMPOSSIBLE_TO_INSTANTIATE_ABSTRACT_CLASS, clazz));
        } catch (IllegalAccessException e) {
            throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.ACCESS_TO_THE_CONSTRUCTOR_DENIED, clazz));
        }
    }


    /**
     * Установить значение поля обьектa private
     *
     * @param field  поле
     * @param object обьект у которого проставляем значение
     * @param value  значение
     */
    public static void setFieldValue(Field field, Object object, Object value) {
        try {
            // Leaves the passed Field accessible for later callers as well. For a static field,
            // object is ignored.
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.FIELD_VALUE_CANNOT_BE_SET, field.getName(), String.valueOf(value)));
        }
    }


    /**
     * Получить значение поля обьектa private
     *
     * @param field  поле
     * @param object обьект у которого проставляем значение
     * @return значение
     */
    public static Object getFieldValue(Field field, Object object) {
        try {
            // Leaves the passed Field accessible for later callers as well. For a static field,
            // object is ignored.
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.FIELD_VALUE_CANNOT_BE_GET, field.getName()));
        }
    }

    /**
     * Получает private поле из класса или иерархии класса
     *
     * @param clazz класс
     * @param name  поля
     * @return поле
     * @throws NoSuchFieldException если не оно не определено
     */
    public static Field getDeclaredField(final Class<?> clazz, final String name) throws NoSuchFieldException {
        Class internalClazz = clazz;

        // The nearest declaration wins, so a subclass field shadows a superclass field of the same
        // name. Object's fields are never searched.
        while (internalClazz != Object.class) {
            try {
                return internalClazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                internalClazz = internalClazz.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Missing field [" + name + "] from class [" + clazz.getName() + "]");
    }


    /**
     * Возвращает артифакт (путь файла) из которой загружен класс
     *
     * @param clazz класс
     * @return путь файла
     */
    public static @Nullable
    URL getClassLocation(Class clazz) {
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();

        // Classes loaded by the bootstrap loader have no code source, which gives null.
        return codeSource == null ? null : codeSource.getLocation();
    }

    /**
     * Пытается получить методом по имени класса и метода
     *
     * @param className  имя класса
     * @param methodName имя метода
     * @return метод, null если не получилось
     */
    public static @Nullable
    Method getMethod(String className, String methodName) {
        try {
            // forName also initializes the class. getMethod finds only public methods with no
            // parameters, inherited ones included.
            Class<?> clazz = Class.forName(className);

            return clazz.getMethod(methodName);

        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Возвращает имя родительского пакета, если он есть
     *
     * @param packageName текущее имя пакета
     * @return имя родительского
     */
    public static @Nullable
    String getParentPackageName(String packageName) {

        // Null, blank and top-level names such as "com" give null. "a.b.c" gives "a.b", and ".x"
        // gives null.
        if (CdStringUtils.isNullOrBlank(packageName)) {
            return null;
        }

        int dotPos = packageName.lastIndexOf(".");
        if (dotPos == -1) {
            return null;
        }

        String parent = packageName.substring(0, dotPos);

        return CdStringUtils.isNullOrBlank(parent) ? null : parent;
    }

    /**
     * Перегружаем стандартный метод compareTo, когда один из объектов может быть null
     *
     * @param v1 первый объект
     * @param v2 второй объект
     * @return результат сравнения
     */
    @SuppressWarnings("unchecked")
    public static int compareTo(@Nullable Comparable v1, @Nullable Comparable v2) {
        // Null sorts before any non-null value, and two nulls are equal.
        return v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo(v2));
    }

    /**
     * Если значение не null, применяет к нему функцию, иначе возвращает значение по умолчанию
     *
     * @param t               проверяемое значение на нулл
     * @param funIfNotNull    функция если значение не нулл
     * @param valueIfNull     значение если с ним нулл
     * @return результат
     */
    public static <R, T> R coales(T t, Function<T, R> funIfNotNull, R valueIfNull) {
        // funIfNotNull is skipped for null. Its own null result is returned as it is.
        if (t == null) {
            return valueIfNull;
        }

        return funIfNotNull.apply(t);
    }


}
