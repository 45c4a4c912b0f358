/*
 * Wraps a user-supplied Java function plugin as an MDX scalar function whose argument range is the
 * plugin's minimum and maximum counts. At compile time the plugin may supply its own instruction
 * before the default compilation is used. At evaluation, evalForCluster picks a signature by
 * argument count, and eval converts each MDX argument to that signature's Java parameter type and
 * calls the plugin. asScalarEntity then maps the Java result back to an MDX scalar. Plugin and
 * runtime failures come out as user function evaluation errors.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.exception.OlapCalcMemberStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapUserFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.plugin.function.OlapPluginEvaluationException;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapJavaFunction extends OlapScalarEntityFunction {

	/**
	 * This shared spec allows zero or one argument, each typed VALUE; the constructor below builds
	 * its own spec from the plugin's counts instead.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 1) {
		
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			return OlapFunctionArgumentType.VALUE;
		}

	};


	private final OlapPluginUserJavaFunction function;

	private final String moduleName;

	public OlapJavaFunction(String moduleName, String name, OlapPluginUserJavaFunction function) {
		// The argument range is taken from the plugin, so the call's argument count has to fall
		// between getMinArgs and getMaxArgs.
		super(name, new OlapFunctionArgs(function.getMinArgs(), function.getMaxArgs()));
		this.function = function;
		this.moduleName = moduleName;
	}

	@Override
	public boolean withPostFixedNotation() {
		return false;
	}

	@Override
	public String getDescription() {
		return function.getDescription();
	}

	@Override
	public String getParametersDescription() {
		StringBuilder params = new StringBuilder();
		// Builds a display signature from the plugin's counts. For example, min 2 and max 3 give
		// "«Numeric Expression», «Numeric Expression»[, «Numeric Expression»]".
		for (int i = 0; i < function.getMinArgs(); i++) {
			if (i != 0) {
				params.append(", ");
			}
			params.append("«Numeric Expression»");
		}
		for (int i = function.getMinArgs(); i < function.getMaxArgs(); i++) {
			params.append("[, «Numeric Expression»]");
		}
		return params.toString();
	}

	@Override
	public String getMdxGroupName() {
		return "MDX User Functions";
	}

	@Override
	@Nullable
	public String getLibraryName() {
		return moduleName;
	}

	public OlapPluginUserJavaFunction getFunction() {
		return function;
	}

	@Override
	public String getActualJavaClassName() {
		return function.getClass().getName();
	}

	@Nullable
	@Override
	public OlapInstr asInstr(OlapCompilationContext context, OlapInstrLocationRange location,
			OlapFunctionCallInstr.Notation mdxNotation, OlapInstr[] args) {
		// A non-null instruction from the plugin replaces the default compilation; null falls back
		// to the superclass.
		OlapInstr instr = function.asInstr(context, location, mdxNotation, args);
		if (instr != null) {
			return instr;
		}
		return super.asInstr(context, location, mdxNotation, args);
	}

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		// With a single signature, it is used without checking the argument count. Otherwise the
		// first signature whose parameter count equals the number of arguments wins. For example,
		// with signatures of 1 and 3 parameters, 3 arguments pick index 1, while 2 arguments fail
		// with "expect:1 or 3".
		if (function.getSignatureCount() == 1) {
			return eval(context, args, 0);
		} else {
			for (int signatureIdx = 0; signatureIdx < function.getSignatureCount(); signatureIdx++) {
				if (args.size() == function.getParameterCount(signatureIdx)) {
					return eval(context, args, signatureIdx);
				}
			}
			StringBuilder expected = new StringBuilder();
			for (int signatureIdx = 0; signatureIdx < function.getSignatureCount(); signatureIdx++) {
				if (signatureIdx > 0) {
					expected.append(" or ");
				}
				expected.append(function.getParameterCount(signatureIdx));
			}
			throw new OlapUserFunctionEvaluationException(context, args, this,
					"unexpected number of arguments " + args.size() + " (expect:" + expected.toString() + ")");
		}
	}


	private OlapScalarEntity eval(GFContext context, GFFunctionArgs args, int signaturePos) {
		try {
			// The array is sized to the call's argument count; missing arguments are skipped and
			// stay null in it.
			Object[] parameters = new Object[args.size()];
			for (int idx = 0; idx < args.size(); idx++) {
				if (args.isMissingArg(idx)) {
					continue;
				}
				OlapEntity entity = args.getNonMissingArgEntity(context, idx, "?");
				Object val;
				// An MDX null is passed to the plugin as Java null without any conversion.
				if (entity.isMdxNull()) {
					val = null;
				} else {
					// A null here means the entity cannot be turned into a value, and that is an
					// error even for an optional position.
					OlapScalarEntity<?> scalarEntity = args.toValueIfApplicable(context, idx, "scalar");
					if (scalarEntity == null) {
						throw new OlapUserFunctionEvaluationException(context, args, idx, this,
								"the argument at position [" + idx + "] could not be converted from [" + entity + "] to a value (e.g. string, int, double)");
					}
					if (scalarEntity.isMdxNull()) {
						val = null;
					} else {
						// Converting to the signature's parameter type can give null. That is an
						// error only below the plugin's minimum count; an optional position passes
						// the null on.
						val = scalarEntity.asJavaNativeValue(function.getParameterType(signaturePos, idx));
						if (val == null && idx < function.getMinArgs()) {
							throw new OlapUserFunctionEvaluationException(context, args, idx, this,
									"the mandatory argument at position [" + idx + "] could not be converted from [" + scalarEntity + "] to [" + function.getParameterType(signaturePos, idx) + "]");
						}
					}
				}
				parameters[idx] = val;
			}
			Object value = function.eval(context, signaturePos, parameters);

			OlapScalarEntity res = asScalarEntity(context, args, value);
			return res;
		} catch (OlapPluginEvaluationException | RuntimeException ex) {
			// Every plugin or runtime failure, including the errors raised above and in
			// asScalarEntity, is rewrapped with an "unexpected exception" message. The exception
			// is rethrown unchanged only when it is a user function error caused by a calc-member
			// stack overflow.
			if (ex instanceof OlapUserFunctionEvaluationException) {
				OlapUserFunctionEvaluationException userEx = (OlapUserFunctionEvaluationException) ex;
				Throwable cause = userEx.getCause();
				if (cause instanceof OlapCalcMemberStackOverflowEvaluationException) {
					throw userEx;
				}
			}
			throw new OlapUserFunctionEvaluationException(ex, args.getErrorContext(context), this,
					"unexpected exception [" + ex.getMessage() + "]");
		}
	}

	@Override
	public boolean isUserDefined() {
		return true;
	}


	/**
	 * Maps the Java result to an MDX scalar. null becomes empty; Float, Double, Integer and Long
	 * become numbers (Integer 5 gives the number 5); Boolean, String, Joda LocalDate and
	 * LocalDateTime become their own entity types. Any other type raises an error naming its class
	 * and the function.
	 */
	private OlapScalarEntity asScalarEntity(GFContext context, GFFunctionArgs args, Object ret) {
		if (ret == null) {
			return asEmpty();
		}
		if (ret instanceof Float) {
			Float floatRet = (Float) ret;
			return new OlapNumericEntity(floatRet.floatValue());
		} else if (ret instanceof Double) {
			Double doubleRet = (Double) ret;
			return new OlapNumericEntity(doubleRet.doubleValue());
		} else if (ret instanceof Integer) {
			Integer intRet = (Integer) ret;
			return new OlapNumericEntity(intRet.intValue());
		} else if (ret instanceof Long) {
			Long longRet = (Long) ret;
			return new OlapNumericEntity(longRet.longValue());
		} else if (ret instanceof Boolean) {
			Boolean boolRet = (Boolean) ret;
			return OlapBooleanEntity.value(boolRet.booleanValue());
		} else if (ret instanceof String) {
			String str = (String) ret;
			return new OlapStringEntity<>(str);
		} else if (ret instanceof LocalDate) {
			LocalDate dateRet = (LocalDate) ret;
			return new OlapDateEntity(dateRet);
		} else if (ret instanceof LocalDateTime) {
			LocalDateTime dateTimeRet = (LocalDateTime) ret;
			return new OlapDateTimeEntity(dateTimeRet);
		} else {
			throw new OlapUserFunctionEvaluationException(context, args, this,
					"unexpected type[" + ret.getClass() + "] in return value for method [" + getName() + "]");
		}
	}
}
