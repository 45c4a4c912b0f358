/*
 * Resolves public fields and methods of a class by reflection and caches them, so repeated
 * evaluations skip the lookup. Three concurrent maps hold fields by class and name, zero-argument
 * methods by class and name, and argument-typed methods keyed also by the argument entity types.
 * Each lookup first reads its map without a lock. On a miss it takes that map's monitor, checks
 * again and resolves once, so concurrent misses on one key do a single reflective lookup. Methods
 * are wrapped in OlapJavaRegularMethod before they are cached.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.entity.OlapEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class OlapJavaMethodReflectionUtils {

	private static final Map<FieldKey, Field> fields = new ConcurrentHashMap<>();
	private static final Map<MethodKey, OlapJavaRegularMethod> methods
			= new ConcurrentHashMap<>();
	private static final Map<MethodKeyX, OlapJavaRegularMethod> methodsX
			= new ConcurrentHashMap<>();

	public static Field lookupField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		FieldKey key = new FieldKey(clazz, fieldName);
		Field field = fields.get(key);
		if (field != null) {
			return field;
		}
		synchronized (fields) {
			field = fields.get(key);
			if (field == null) {
				// getField finds only public fields, inherited ones included. NoSuchFieldException
				// propagates and nothing is cached.
				field = key.clazz.getField(key.fieldName);
				field.setAccessible(true);
				fields.put(key, field);
			}
		}
		return field;
	}
	public static OlapJavaMethod lookupMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
		MethodKey key = new MethodKey(clazz, methodName);
		OlapJavaRegularMethod javaMethod = methods.get(key);
		if (javaMethod != null) {
			return javaMethod;
		}
		synchronized (methods) {
			javaMethod = methods.get(key);
			if (javaMethod == null) {
				// getMethod with no parameter types matches only a public zero-argument method.
				Method method = clazz.getMethod(methodName);
				javaMethod = new OlapJavaRegularMethod(method);
				methods.put(key, javaMethod);
			}
		}
		return javaMethod;
	}

	public static <T extends OlapEntity> OlapJavaMethod lookupMethod(Class<?> clazz, String methodName, T[] methodParams) throws NoSuchMethodException {
		MethodKeyX key = new MethodKeyX(clazz, methodName, methodParams);
		OlapJavaRegularMethod javaMethod = methodsX.get(key);
		if (javaMethod != null) {
			return javaMethod;
		}
		synchronized (methodsX) {
			javaMethod = methodsX.get(key);
			if (javaMethod == null) {
				// If resolution throws, put is skipped, so a miss is tried again on the next call
				// instead of being cached.
				javaMethod = lookupMethodX(clazz, methodName, methodParams);
				methodsX.put(key, javaMethod);
			}
		}
		return javaMethod;
	}

	/**
	 * Tries three strategies in order. First, an exact match on the entity classes. Second, a
	 * match on each entity's underlying Java native type. Third, a scan of public methods with
	 * that name and the same parameter count, where every non-null argument converts. If all three
	 * fail, the exception from the second attempt is thrown.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends OlapEntity> OlapJavaRegularMethod lookupMethodX(Class<?> clazz, String methodName, T[] methodParams) throws NoSuchMethodException {
		try {
			Class[] underlyingJavaTypes = new Class[methodParams.length];
			for (int idx = 0; idx < methodParams.length; idx++) {
				T methodParamType = methodParams[idx];
				// A null argument leaves a null slot in the type array.
				underlyingJavaTypes[idx] = methodParamType == null ? null : methodParamType.getClass();
			}

			Method method = clazz.getMethod(methodName, underlyingJavaTypes);
			return new OlapJavaRegularMethod(method);
		} catch (NoSuchMethodException ex2) {
			try {
				Class[] underlyingJavaTypes = new Class[methodParams.length];
				for (int idx = 0; idx < methodParams.length; idx++) {
					T methodParamType = methodParams[idx];
					underlyingJavaTypes[idx] = methodParamType == null ? null : methodParamType.getUnderlyingJavaNativeValueType();
				}

				Method method = clazz.getMethod(methodName, underlyingJavaTypes);
				return new OlapJavaRegularMethod(method);
			} catch (NoSuchMethodException ex) {
				// getMethods lists public methods, inherited ones included, in no guaranteed
				// order. When several same-name methods of equal arity accept the arguments, the
				// first one returned is used.
				Method[] availableMethods = clazz.getMethods();
				for (int idx = 0; idx < availableMethods.length; idx++) {
					Method availableMethod = availableMethods[idx];
					if (availableMethod.getName().equals(methodName)) {
						// do not support method override with the same amount of parameters and different types
						Class[] availableMethodParamTypes = availableMethod.getParameterTypes();
						if (areTypesCompatibles(availableMethodParamTypes, methodParams)) {
							return new OlapJavaRegularMethod(availableMethod);
						}
					}
				}
				throw ex;
			}
		}
	}

	/**
	 * A null source matches any target. A length mismatch fails at once. Targets (String, double)
	 * against two entities pass only if both entities convert.
	 */
	private static boolean areTypesCompatibles(Class[] targets, OlapEntity[] sources) {
		if (targets.length != sources.length) {
			return false;
		}
		Class target;
		OlapEntity source;
		for (int idx = 0; idx < targets.length; idx++) {
			source = sources[idx];
			target = targets[idx];
			if (source != null && !source.isConvertibleToJavaNativeValueType(target)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares class and field name by value. Neither may be null, because equals and hashCode
	 * dereference both.
	 */
	static class FieldKey
	{
		final Class<?> clazz;
		final String fieldName;

		FieldKey(Class<?> clazz, String fieldName) {
			this.clazz = clazz;
			this.fieldName = fieldName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			FieldKey fieldKey = (FieldKey) o;

			if (!clazz.equals(fieldKey.clazz)) return false;
			return fieldName.equals(fieldKey.fieldName);
		}

		@Override
		public int hashCode() {
			int result = clazz.hashCode();
			result = 31 * result + fieldName.hashCode();
			return result;
		}
	}

	/**
	 * Same value key as FieldKey, for the zero-argument method cache.
	 */
	static class MethodKey
	{
		final Class<?> clazz;
		final String methodName;

		MethodKey(Class<?> clazz, String methodName) {
			this.clazz = clazz;
			this.methodName = methodName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MethodKey methodKey = (MethodKey) o;

			if (!clazz.equals(methodKey.clazz)) return false;
			return methodName.equals(methodKey.methodName);
		}

		@Override
		public int hashCode() {
			int result = clazz.hashCode();
			result = 31 * result + methodName.hashCode();
			return result;
		}
	}

	/**
	 * Two calls share an entry only when every argument has the same entity class and the same
	 * underlying Java type. A null argument matches only a null argument.
	 */
	static class MethodKeyX
	{
		final Class<?> clazz;
		final String methodName;
		final Class<?>[] paramTypes;
		final Class<?>[] paramUnderlyingTypes;

		MethodKeyX(Class<?> clazz, String methodName, OlapEntity[] methodParams) {
			this.clazz = clazz;
			this.methodName = methodName;
			this.paramTypes = new Class[methodParams.length];
			this.paramUnderlyingTypes = new Class[methodParams.length];

			for (int ii = 0; ii < methodParams.length; ii++) {
				OlapEntity methodParam = methodParams[ii];
				// A null argument is stored as null in both arrays. Arrays.equals and
				// Arrays.hashCode accept null elements.
				this.paramTypes[ii] = methodParam != null ? methodParam.getClass() : null;
				this.paramUnderlyingTypes[ii] = methodParam != null ? methodParam.getUnderlyingJavaNativeValueType() : null;
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MethodKeyX that = (MethodKeyX) o;

			if (!clazz.equals(that.clazz)) return false;
			if (!methodName.equals(that.methodName)) return false;
			if (!Arrays.equals(paramTypes, that.paramTypes)) return false;
			return Arrays.equals(paramUnderlyingTypes, that.paramUnderlyingTypes);
		}

		@Override
		public int hashCode() {
			int result = clazz.hashCode();
			result = 31 * result + methodName.hashCode();
			result = 31 * result + Arrays.hashCode(paramTypes);
			result = 31 * result + Arrays.hashCode(paramUnderlyingTypes);
			return result;
		}
	}
}
