/*
 * Base for MDX functions across three stages: compilation, where asInstr may return a specialised
 * instruction and assertArgumentCount checks arity; preparation, where prepare turns argument
 * instructions into prepared ones and wraps them in a function-call prepared instruction; and
 * cluster evaluation, where subclasses implement evalForCluster over GF arguments. The arity
 * bounds and option positions come from the shared OlapFunctionArgs held by each function. Most
 * hooks return neutral defaults, such as a null size estimate, one() non-empty behavior or null
 * dimensionality, which subclasses override. The error helpers all throw, and their generic return
 * type lets callers use them as a return statement in a method of any type.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapFunctionError;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapInvalidOptionPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFunction {

	protected final String name;
	/**
	 * Arity range and per-position metadata, read by assertArgumentCount and by
	 * doPrepareFunctionArgs to find which positions are options.
	 */
	private final OlapFunctionArgs argsInfo;


    protected OlapFunction(String name, OlapFunctionArgs argsInfo) {
		this.name = name;
		this.argsInfo = argsInfo;
	}

	public abstract boolean isScalar();

	/**
	 * Null means no cheap estimate of the resulting set size is available, so callers must handle
	 * it.
	 */
	@Nullable
	public Long getSetFastEstimatedSize(OlapPreparedInstr[] args) {
		return null;
	}

	/**
	 * Shortcut for functions methods {@link OlapFunction#getSetFastEstimatedSize(OlapPreparedInstr[])}
	 */
    @Nullable
    protected Long getSetFastEstimatedSizeFromFirstArgument(OlapPreparedInstr[] args) {
        // Only the first argument's estimate is forwarded, which fits functions whose result size
        // follows their first set argument; with no arguments the estimate stays unknown.
        if (args.length >= 1) {
			return args[0].getSetFastEstimatedSize();
		}
		return null;
	}

    /**
	 * Default implementation : all can be non empty.
	 * Override in child classes to get to a more specific result.
	 */
	public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
		return S_NonEmptyBehavior.one();
	}

	/**
	 * Helper for statistic-like functions where args[0] is the set and args[1] the expression over
	 * it, so two arguments are needed whenever the branch below is taken.
	 */
	protected S_NonEmptyBehavior nonEmptyBehaviorStats(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
		OlapTupleDimensionality arg0dimensionality = args[0].getTupleDimensionality();
		OlapTupleDimensionality wholeDimensionality  = context.getWholeDimensionality();
		// When the set's dimensionality is known and does not intersect the context's whole
		// dimensionality, emptiness follows the expression alone, so its behavior is returned; a
		// null dimensionality or an overlap falls back to one().
		if (arg0dimensionality != null && !wholeDimensionality.intersects(arg0dimensionality)) {
			GFNode lambda = args[1];
			return lambda.nonEmptyBehavior(context);
		}
		return S_NonEmptyBehavior.one();
	}

	public boolean withPostFixedNotation() {
		return true;
	}

	public boolean isDeclared() {
		return false;
	}

	public boolean isSubCubeXyz() {
		return false;
	}

	public final String getName() {
		return name;
	}

	public final OlapFunctionArgs getArgsInfo() {
		return argsInfo;
	}

	public int getLambdaLimit(OlapInstr[] args) {
		return -1;
	}

	/**
	 * Reports argument argNb as expecting expectedType but receiving actualType, with an empty
	 * extra-info string; it never returns normally.
	 */
	protected <T> T onFunctionArgTypeMismatchError(
			IOlapEvaluationExceptionContext errorContext,
			int argNb,
			String expectedType,
			String actualType
	) {
		return onFunctionError(errorContext, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, argNb, expectedType, actualType, "");
	}

    /**
     * Static twin that takes the function name explicitly, for static code that has no
     * OlapFunction instance.
     */
    protected static <T> T onFunctionArgTypeMismatchErrorS(
            String name,
            IOlapEvaluationExceptionContext errorContext,
            int argNb,
            String expectedType,
            String actualType
    ) {
        return onFunctionErrorS(name, errorContext, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, argNb, expectedType, actualType, "");
    }

	protected <T> T onFunctionArgTypeMismatchError(
			IOlapEvaluationExceptionContext errorContext,
			int argNb,
			String expectedType,
			String actualType,
			@Nullable String extraInfo
	) {
		return onFunctionError(errorContext, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, argNb, expectedType, actualType, extraInfo);
	}

	/**
	 * Turns an MDX exception raised while scanning into a function evaluation error: code and
	 * parameters come from scanError, but the reported location is the function's own, taken from
	 * the context.
	 */
	protected <T> T onFunctionError(IOlapEvaluationExceptionContext context, CdMdxException scanError) {
		CdError error = scanError.getError();
		CdErrorCode code = scanError.getErrorCode();
		scanError.getLocation();
		OlapInstrLocationRange functionLocation = context.getErrorLocation();
		OlapFunctionError<CdErrorLocation, CdErrorCode> functionError = new OlapFunctionError<>(functionLocation, getName(), code, error.getParams());
		throw new OlapFunctionEvaluationException(functionError);
	}

	protected <T> T onFunctionError(
			IOlapEvaluationExceptionContext errorContext,
			OlapErrorCode errCode,
			Serializable... params) {
		// Always throws; the generic T only lets callers write return onFunctionError(...) from
		// methods of any return type.
		throw new OlapFunctionEvaluationException(errorContext, getName(), errCode, params);
	}

	protected static <T> T onFunctionErrorS(
			String name,
			IOlapEvaluationExceptionContext errorContext,
			OlapErrorCode errCode,
			Serializable... params) {
		throw new OlapFunctionEvaluationException(errorContext, name, errCode, params);
	}

	/*
     * Entities (non scalar only)
     */

	protected static OlapNonScalarEntity asNull() {
	    // Non-scalar null is the shared OlapNullEntity singleton, whereas the scalar counterpart
	    // below is OlapEmptyEntity.
	    return OlapNullEntity.INSTANCE;
    }

	/*
	 * Entities (scalar only)
	 */

	protected static OlapScalarEntity asEmpty() {
		return OlapEmptyEntity.INSTANCE;
	}

	/**
	 * Maps a Java null to the singleton matching the overload, OlapNullEntity for non-scalar and
	 * OlapEmptyEntity for scalar; non-null entities pass through unchanged.
	 */
	protected static OlapNonScalarEntity asNullable(@Nullable OlapNonScalarEntity entity) {
		return entity == null ? asNull() : entity;
	}

    protected static OlapScalarEntity asNullable(@Nullable OlapScalarEntity entity) {
        return entity == null ? asEmpty() : entity;
    }

    protected OlapBooleanEntity asBoolean(boolean value) {
		return OlapBooleanEntity.value(value);
	}

	protected OlapNumericEntity asInteger(int number) {
		return new OlapNumericEntity(number);
	}

	protected OlapBooleanEntity asFalse() {
		return OlapBooleanEntity.FALSE;
	}

	protected OlapBooleanEntity asTrue() {
		return OlapBooleanEntity.TRUE;
	}

	protected void assertSameHierarchy(IOlapEvaluationExceptionContext errContext, OlapLevel level, OlapMember member) {
		// Hierarchies are compared by reference; on mismatch the error carries the level's then
		// the member's hierarchy unique name, resolved through the error context's name context.
		if (member.getHierarchy() != level.getHierarchy()) {
            OlapNameContext nameContext = errContext.getNameContext();
            throw new OlapEvaluationException(
                    errContext,
                    OlapErrorCode.DIFFERENT_HIERARCHIES,
                    level.getHierarchy().getUniqueName(nameContext),
                    member.getHierarchy().getUniqueName(nameContext));
		}
	}

	// ----------------------------------------------------------------------
	// Meta informations
	// ----------------------------------------------------------------------

	public String getMdxGroupName() {
		// Metadata is looked up by function name in OlapFunctionDescriptionRepository, so
		// functions sharing a name also share group, description and parameter text.
		return OlapFunctionDescriptionRepository.getMdxGroupName(name);
	}

	@Nullable("If standard MDX library.")
	public String getLibraryName() {
		return null;
	}

	public String getDescription() {
		return OlapFunctionDescriptionRepository.getDescription(name);
	}

	public String getParametersDescription() {
		return OlapFunctionDescriptionRepository.getParameters(name);
	}

	public boolean isUserDefined() {
		return false;
	}

	public String getActualJavaClassName() {
		// Gives the runtime class of the concrete subclass, not OlapFunction.
		return getClass().getName();
	}

    // ----------------------------------------------------------------------
    // Optimization stage : instruction
    // ----------------------------------------------------------------------

	@Nullable
	public OlapInstr asInstr(
			OlapCompilationContext context,
			OlapInstrLocationRange location,
			OlapFunctionCallInstr.Notation mdxNotation,
			OlapInstr[] args) {
		// Null means no specialised instruction is built for this call at compilation; subclasses
		// override to supply one.
		return null;
	}

	protected void assertArgumentCount(OlapCompilationExceptionContext errorContext, OlapInstr[] args) {
		// Accepts counts in the closed range [from, to]; with from=1 and to=3, a call with 0 or 4
		// arguments throws FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X with expected text "1:3". The
		// helper always throws, so its result is ignored here.
		if (args.length < getArgsInfo().from || getArgsInfo().to < args.length) {
			onFunctionCompilationArgumentCountError(errorContext,
					getName(), args.length, getArgsInfo().getDescription());
		}
	}

	protected <T> T onFunctionCompilationArgumentCountError(
			OlapCompilationExceptionContext errorContext,
			String functionName,
			int actual,
			String expected
	) {
		return onFunctionCompilationError(errorContext, OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X, functionName, actual, expected);
	}

	/**
	 * Compilation errors carry the compilation context and no function name, unlike the evaluation
	 * error helpers above.
	 */
	private <T> T onFunctionCompilationError(
			OlapCompilationExceptionContext errorContext,
			OlapErrorCode errCode,
			Serializable... params) {
		throw new OlapCompilationException(errorContext, errCode, params);
	}

	// ----------------------------------------------------------------------
	// Preparation stage : prepared instruction
	// ----------------------------------------------------------------------

	@Override
	public String toString() {
		return name;
	}

	public OlapPreparedInstr prepare(
			IOlapPrepareContext context,
			OlapFunctionCallInstr callInstr,
			OlapInstr[] args) {
		// Saves the context's named-set state before preparing arguments; the finally block
		// restores it even when preparation throws, so the state set while preparing this call
		// does not stay in effect for the surrounding expression.
		Object mark = context.markAsNamedSet();
		try {
			OlapPreparedInstr[] pArgs = doPrepareFunctionArgs(context, args);
			return doPrepareFunctionCall(context, callInstr, args, pArgs);
		} finally {
			context.resetAsNamedSetToMark(mark);
		}
	}

	protected OlapPreparedInstr[] doPrepareFunctionArgs(IOlapPrepareContext context, OlapInstr[] args) {
		OlapPreparedInstr[] pArgs = new OlapPreparedInstr[args.length];
		// Prepares arguments in position order, one prepared instruction per input.
		for (int ii = 0; ii < pArgs.length; ii++) {
			OlapInstr arg = args[ii];
			boolean isOption = argsInfo.isOption(ii);
			OlapPreparedInstr pArg;
			// An identifier in an option position is not prepared through arg.prepare; it is
			// wrapped in OlapInvalidOptionPreparedInstr instead.
			if (isOption && arg instanceof OlapIdentifierInstr) {
				pArg = new OlapInvalidOptionPreparedInstr((OlapIdentifierInstr) arg);
			} else {
				pArg = arg.prepare(context);
			}
			pArgs[ii] = pArg;
		}
		return pArgs;
	}

	protected OlapPreparedInstr doPrepareFunctionCall(
			IOlapPrepareContext context,
			OlapFunctionCallInstr callInstr,
			OlapInstr[] args,
			OlapPreparedInstr[] pArgs
	) {
		// Default hook that bundles the call instruction, original and prepared arguments and this
		// function into one prepared call; subclasses may override it to build another prepared
		// form.
		return new OlapFunctionCallPreparedInstr(callInstr, args, this, pArgs);
	}

    // ----------------------------------------------------------------------
	// Expression dimension
	// ----------------------------------------------------------------------

    @Nullable("if the dimensionality cannot be determined")
	public OlapTupleDimensionality getTupleDimensionality(GFNode[] args) {
		return null;
	}

	@Nullable
	protected OlapTupleDimensionality getTupleDimensionality(GFNode[] args, int index) {
	    // Out-of-range indices, negative ones included, yield null instead of an exception, so
	    // callers can ask about optional arguments.
	    if (index >= 0 && index < args.length) {
	        return args[index].getTupleDimensionality();
        }
        return null;
	}

    // ----------------------------------------------------------------------
	// Derived values for tiny functions not having an instruction
	// ----------------------------------------------------------------------

	protected OlapLevel getParentLevelOfTimeCurrentMemberForCluster(GFContext context, GFFunctionArgs args, int argNb) {
		// Resolves the default time hierarchy and its current member, then returns that member's
		// previous level; each missing step is reported through args.onFunctionError.
		OlapHierarchy timeHierarchy = args.getDefaultTimeHierarchy(context);
		if (timeHierarchy == null) {
			// The error names the underlying cube and the argument number.
			return args.onFunctionError(context,
                    OlapErrorCode.TIME_MISSING_DEFAULT_HIERARCHY_X, args.getUnderlyingCubeName(context), argNb);
		}
		OlapMember member = args.getNullableCurrentMember(context, timeHierarchy);
		if (member == null) {
			return args.onFunctionError(context,
                    OlapErrorCode.TIME_MISSING_CURRENT_MEMBER,
                    ONames.uname4Log(timeHierarchy),
                    args.getUnderlyingCubeName(context));
		}
		OlapLevel level = member.getLevel();
		OlapLevel parentLevel = level.getPreviousLevel();
		// A member whose level has no previous level yields its own level instead of null.
		return parentLevel == null? level : parentLevel;
	}

	protected OlapStringEntity toMdxString(
			GFContext context,
			GFFunctionArgs args,
			int argNb,
			OlapNonScalarEntity entity) {
		OlapProperties properties = args.getRequestProperties(context);
		// The limit from the request properties is passed to toMdxString, which signals overflow
		// by throwing OlapTruncatedString.
		int strMaxSize = properties.getToStrMaxSize();
		OlapNameContext nameContext = args.getNameContext(context);
		try {
			String str = entity.toMdxString(nameContext, false, strMaxSize);
			return new OlapStringEntity<>(str);
		} catch (OlapTruncatedString ex) {
			// A truncated rendering is never returned; it becomes a TO_STR_MAX_SIZE error carrying
			// the limit and located at argument argNb.
			return onFunctionError(
					args.getErrorContext(context, argNb),
					OlapErrorCode.TO_STR_MAX_SIZE,
					strMaxSize
			);
		}
	}

	// ----------------------------------------------------------------------
	// Evaluation stage : GFValue
	// ----------------------------------------------------------------------

	public abstract OlapEntity evalForCluster(GFContext context, GFFunctionArgs args);

}
