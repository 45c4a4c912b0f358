/*
 * Evaluates an MDX reference to a Java field or method and turns the Java outcome into an
 * OlapEntity. execute uses the isField flag and the argument nodes given through addGFNodes to
 * pick one of three subclass hooks: field read, call with no arguments, or call with arguments.
 * The returned object then goes through convertJavaResultToEntity. Each reflective failure is
 * logged and rethrown as an OlapEvaluationException with an error code for its kind. Static
 * helpers convert entity arguments to Java values for a resolved OlapJavaMethod, and lookups go to
 * the caches in OlapJavaMethodReflectionUtils.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapWrappedEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapJavaMethodHelper extends OlapGenericObjectMethodHelper {

	protected final OlapInstrLocationRange location;
	private final boolean isField;
	private final String moduleName;
	private final String methodName;

	/**
	 * Stays null until addGFNodes is called. isNoArgMethod treats null like an empty array, but
	 * forEachNode needs the array to be set.
	 */
	protected GFNode[] gfArgs;

	public OlapJavaMethodHelper(OlapMethodCallInstr instr, boolean isField) {
		this.location = instr.getLocationRange();
		this.isField = isField;
		this.moduleName = instr.getModuleName();
		this.methodName = instr.getMethodName();
	}

	public String getModuleName() {
		return moduleName;
	}
	public String getModulePrefix() {
		// The module name followed by the subclass's call notation, used as the prefix in every
		// error that execute raises.
		return moduleName + getCallNotation();
	}
	protected abstract String getCallNotation();
	public String getMethodName() {
		return methodName;
	}
	public boolean isField() {
		return isField;
	}

	/**
	 * A null argument array and an empty one both take the no-argument path.
	 */
	private boolean isNoArgMethod() {
		return gfArgs == null || gfArgs.length == 0;
	}

	/**
	 * The field flag is checked first, so a field reference with argument nodes still goes to
	 * executeForField.
	 */
	@Override
	public OlapEntity execute(GFContext context, GFTupleEvaluator cache) {
		try {
			Object javaResult;
			if (isField()) {
				javaResult = executeForField(context, cache);
			} else if (isNoArgMethod()) {
				javaResult = executeForNoArgMethod(context, cache);
			} else {
				javaResult = executeForMethod(context, cache);
			}
			OlapEntity result = convertJavaResultToEntity(context, cache, javaResult);
			return result;
		} catch (InvocationTargetException ex) {
			OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() +  " )", ex);
			// Reports the exception thrown by the invoked code itself, not the reflective wrapper
			// around it.
			throw new OlapEvaluationException(context, OlapErrorCode.METHOD_EXEC_ERROR, getModulePrefix(), getMethodName(), String.valueOf(ex.getTargetException()));
		} catch (IllegalAccessException ex) {
			OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() +  " )", ex);
			throw new OlapEvaluationException(context, OlapErrorCode.METHOD_EXEC_ERROR, getModulePrefix(), getMethodName(), String.valueOf(ex));
		} catch (InstantiationException | NoSuchFieldException ex) {
			// A failed instantiation is reported under the same unknown-field code as a missing
			// field.
			OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() +  " )", ex);
			throw new OlapEvaluationException(context, OlapErrorCode.METHOD_FIELD_UNKNOWN, getModulePrefix(), getMethodName(), String.valueOf(ex));
		} catch (NoSuchMethodException ex) {
			OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() +  " )", ex);
			throw new OlapEvaluationException(context, OlapErrorCode.METHOD_UNKNOWN, getModulePrefix(), getMethodName(), String.valueOf(ex));
		} catch (RuntimeException ex) {
			// Evaluation errors that already carry a code, such as a METHOD_EXEC_PARAM_ERROR from
			// parameter conversion, pass through unchanged. Any other runtime failure becomes
			// METHOD_EXEC_ERROR.
			if (ex instanceof OlapEvaluationException) {
				throw ex;
			}
			OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() + " )", ex);
			throw new OlapEvaluationException(context, OlapErrorCode.METHOD_EXEC_ERROR, getModulePrefix(), getMethodName(), String.valueOf(ex));
		}
	}

	/**
	 * Each private executeFor method only forwards to its subclass hook. A hook may return null,
	 * which convertJavaResultToEntity turns into the empty entity.
	 */
	@Nullable
	private Object executeForField(GFContext context, GFTupleEvaluator cache) throws NoSuchFieldException, IllegalAccessException {
		return doExecuteForField(context, cache);
	}
	@Nullable
	protected abstract Object doExecuteForField(GFContext context, GFTupleEvaluator cache) throws NoSuchFieldException, IllegalAccessException;

	@Nullable
	private Object executeForNoArgMethod(GFContext context, GFTupleEvaluator cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
		return doExecuteForNoArgMethod(context, cache);
	}
	@Nullable
	protected abstract Object doExecuteForNoArgMethod(GFContext context, GFTupleEvaluator cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException;

	@Nullable
	private Object executeForMethod(GFContext context, GFTupleEvaluator cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
		return doExecuteForMethod(context, cache);
	}
	@Nullable
	protected abstract Object doExecuteForMethod(GFContext context, GFTupleEvaluator cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException;

	/**
	 * Converts each argument entity to the Java type declared at the same position, and keeps a
	 * null entity as null. params must not be longer than getParamTypes, or indexing expectedTypes
	 * fails. error is the source range attached to a thrown mismatch.
	 */
	public static Object[] convertScalarEntityParamsToJavaNativeValues(OlapInstrLocationRange error, OlapJavaMethod method, OlapEntity[] params) {
		Class<Object>[] expectedTypes = method.getParamTypes();
		Object[] jParams = new Object[params.length];
		for (int idx = 0; idx < params.length; idx++) {
			OlapEntity param = params[idx];
			try {
				jParams[idx] = param == null ? null : param.asJavaNativeValue(expectedTypes[idx]);
			} catch (RuntimeException ex) {
				// Builds a METHOD_EXEC_PARAM_ERROR from the parameter name, the expected Java
				// class, and the entity's friendly type and string value. If the method gives no
				// name for index 2, the label is ":2".
				try {
					OlapLoggers.MDX_EVALUATION.info("[mdx] Java method " + method.getName() + " : param [" + idx + "] type mismatch", ex);

					String paramName = Optional.ofNullable(method.getParamName(idx)).orElse(":" + idx);
					String actualType = param.getFriendlyTypeName();
					String expectedType = expectedTypes[idx].getName();
					throw new OlapEvaluationException(
							error,
							OlapErrorCode.METHOD_EXEC_PARAM_ERROR,
							method.getName(), paramName,
							expectedType, actualType, param.asString());
				} catch (RuntimeException ignored) {
					// The inner catch separates two cases. The parameter error thrown on purpose
					// is rethrown. A failure while gathering the message parts, for example
					// asString throwing, is logged as a warning, and the original conversion
					// exception is rethrown instead.
					if (ignored instanceof OlapEvaluationException) {
						OlapEvaluationException ee = (OlapEvaluationException) ignored;
						if (ee.isCausedBy(OlapErrorCode.METHOD_EXEC_PARAM_ERROR)) {
							throw ignored;
						}
					}
					OlapLoggers.MDX_EVALUATION.warn("[mdx] could not retrieve the error message", ignored);
					throw ex;
				}
			}
		}
		return jParams;
	}
	/**
	 * Tests types in a fixed order. Null gives the empty entity, an entity is returned as is, and
	 * anything no branch matches is wrapped.
	 */
	public static OlapEntity convertJavaResultToEntity(GFContext context, GFTupleEvaluator cache, @Nullable Object result) {
		if (result == null) {
			return OlapEmptyEntity.INSTANCE;
		}

		if (result instanceof OlapEntity) {
			return (OlapEntity) result;
		}

		// Float and double keep their double value, so 2.5f becomes 2.5.
		if (result instanceof Double || result instanceof Float) {
			return new OlapNumericEntity(((Number) result).doubleValue());
		}

		// Boxed integral types go through longValue, so a large Long keeps every digit.
		if (result instanceof Long || result instanceof Integer || result instanceof Short || result instanceof Byte) {
			return new OlapNumericEntity(((Number) result).longValue());
		}

		// Any other Number subclass, such as BigDecimal, falls back to doubleValue and can lose
		// precision.
		if (result instanceof Number) {
			return new OlapNumericEntity(((Number) result).doubleValue());
		}

		if (result instanceof Boolean) {
			return OlapBooleanEntity.value((Boolean) result);
		}

		if (result instanceof String) {
			return new OlapStringEntity((String) result);
		}

		// java.util.Date and Joda LocalDateTime both give a date-time entity. Joda LocalDate gives
		// a date-only entity.
		if (result instanceof Date) {
			return new OlapDateTimeEntity((Date) result);
		}

		if (result instanceof LocalDateTime) {
			return new OlapDateTimeEntity((LocalDateTime) result);
		}

		if (result instanceof LocalDate) {
			return new OlapDateEntity((LocalDate) result);
		}

		// Only a primitive double array becomes a vector. Other arrays fall through and are
		// wrapped.
		if (result instanceof double[]) {
			return new OlapDoubleVectorEntity((double[]) result);
		}

		return new OlapWrappedEntity(result);
	}

	/**
	 * All three lookups use the static caches, so repeated calls reuse members that were already
	 * resolved.
	 */
	protected Field lookupJavaField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		Field field = OlapJavaMethodReflectionUtils.lookupField(clazz, fieldName);
		return field;
	}
	protected OlapJavaMethod lookupJavaMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
		OlapJavaMethod method = OlapJavaMethodReflectionUtils.lookupMethod(clazz, methodName);
		return method;
	}
	/**
	 * The overload is chosen from the runtime classes of the argument entities.
	 */
	protected <T extends OlapScalarEntity> OlapJavaMethod lookupJavaMethod(Class<?> clazz, String methodName, T[] params) throws NoSuchMethodException {
		OlapJavaMethod method = OlapJavaMethodReflectionUtils.lookupMethod(clazz, methodName, params);
		return method;
	}

	@Override
	public void addGFNodes(GFNode[] gfArgs) {
		// Keeps the given array itself, not a copy.
		this.gfArgs = gfArgs;
	}

	@Override
	public void forEachNode(Consumer<GFNode> consumer, boolean recursive) {
		// For each direct argument, the consumer is called on the node itself or, when recursive,
		// the node is asked to walk its own subtree.
		for (int i = 0; i < gfArgs.length; i++) {
			GFNode node = gfArgs[i];
			if (recursive) {
				node.forEachNode(consumer);
			} else {
				consumer.accept(node);
			}
		}
	}

	@Override
	public String toStringForDebugger() {
		// A field renders as module.name. A method named foo on module object renders as
		// object.foo(...).
		return moduleName + "." + methodName + (isField ? "" : "(...)");
	}

}
