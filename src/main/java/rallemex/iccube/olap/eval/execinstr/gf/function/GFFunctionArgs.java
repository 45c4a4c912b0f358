/*
 * Wraps the argument list of one function call: it holds the unevaluated argument nodes, the
 * matching instructions that carry source locations, and a cache of evaluated results. Conversion
 * methods such as toString, toInteger, toMember, toSet or toHierarchy all go through
 * getNonMissingArgEntity, which runs an argument node once and reuses the result. They then check
 * or convert the entity to the requested type. Every failure is raised as an
 * OlapFunctionEvaluationException located at the offending argument when it exists, or at the
 * whole call otherwise. The class holds no GFContext of its own, so each method takes the context
 * from the caller, and many methods simply forward queries to it.
 */
package rallemex.iccube.olap.eval.execinstr.gf.function;

import rallemex.common.collection.CdArrays;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapFunctionError;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.bigbrother.IOlapBigBrotherMgr;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.OlapFormatter;
import rallemex.iccube.olap.entity.properties.OlapFormatterKey;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.jetbrains.annotations.Nullable;

public class GFFunctionArgs {

    /**
     * Instruction of the whole call; it supplies the error context when no specific argument can
     * be blamed, and the function name for missing-argument errors.
     */
    private final OlapFunctionCallInstr functionCallInstr;
    /**
     * Parallel to args: index i holds the instruction of argument i, used only to locate errors at
     * that argument's source position.
     */
    private final OlapInstr[] functionCallArgInstrs;
    private final OlapFunction function;
    /**
     * Unevaluated argument nodes; a slot may be null or a node that reports itself as a missing
     * argument, and both count as missing in isMissingArg.
     */
    private final GFNode[] args;
    /**
     * Per-argument cache filled by getNonMissingArgEntity, indexed like args; a slot stays null
     * until that argument is first executed.
     */
    private final OlapEntity[] evaluatedArgs;

    private final GFTupleEvaluator evaluator;

    /**
     * Both arrays are indexed by the same argument number throughout the class, so equal lengths
     * are required. getErrorContext(context, argNb) relies on this to index functionCallArgInstrs
     * after isMissingArg has checked bounds against args.
     */
    public GFFunctionArgs(GFTupleEvaluator evaluator, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        // We must check that the two arrays length are the same
        if (functionCallArgInstrs.length != args.length) {
            throw new RuntimeException("internal error: inconsistent function arguments (" + functionCallArgInstrs.length + "/" + args.length + ")");
        }

        // Save members
        this.evaluator = evaluator;
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;

        // Create (empty) evaluated array
        this.evaluatedArgs = new OlapEntity[args.length];
    }

    /**
     * The constructor accepts a null evaluator; this getter turns that case into an internal error
     * instead of handing null to callers.
     */
    public GFTupleEvaluator getTupleEvaluator() {
        if (evaluator == null) {
            throw new RuntimeException("internal error: inconsistent function evaluation (missing evaluator)");
        }
        return evaluator;
    }

    public void assertArgumentCount(GFContext context) {
        assertArgumentCount(context, function.getArgsInfo());
    }

    /**
     * A to bound of Integer.MAX_VALUE means no upper limit. Example: with from = 1 and to = 3,
     * four arguments fail; with from = 1 and to = Integer.MAX_VALUE, ten arguments pass and zero
     * fail.
     */
    public void assertArgumentCount(GFContext context, OlapFunctionArgs argsInfo) {
        if (args.length < argsInfo.from
                || (Integer.MAX_VALUE != argsInfo.to && args.length > argsInfo.to)) {
            onFunctionArgSizeError(context);
        }
    }

    public void assertDimensionality(GFContext context, OlapTuple left, OlapTuple right) {
        context.assertDimensionality(left, right);
    }

    public int size() {
        return args.length;
    }

    /**
     * Like every onFunction* method below, it never returns normally: the generic return type only
     * lets callers write "return onFunction...(...)" from a method of any return type.
     */
    public <T> T onFunctionArgSizeError(GFContext context) {
        OlapFunctionArgs argsInfo = function.getArgsInfo();
        // The message parameters are the actual count and the allowed range text from the
        // function's argument info.
        return onFunctionError(context, OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT, args.length, argsInfo.toString());
    }

    public <T> T onFunctionArgTypeMismatchError(GFContext context, int argNb, String expectedType, String actualType) {
        return onFunctionArgTypeMismatchError(context, argNb, expectedType, actualType, null);
    }

    public <T> T onFunctionArgTypeMismatchError(GFContext context, int argNb, String expectedType, String actualType, @Nullable String extraInfo) {
        // A null extraInfo becomes an empty string, so the message parameters always have the same
        // count and none is null.
        return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, argNb, expectedType, actualType, extraInfo == null ? "" : extraInfo);
    }

    public <T> T onFunctionArgNull(GFContext context, int argNb, String expectedType) {
        return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_ARGUMENT_NULL, argNb, expectedType);
    }

    public <T> T onFunctionArgMissing(GFContext context, int argNb, String expectedType) {
        return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_ARGUMENT_MISSING, argNb, expectedType);
    }

    public <T> T onFunctionError(GFContext context, int argNb, OlapErrorCode errCode, Serializable... params) {
        // Uses the argument's own error context, which falls back to the whole call when the
        // argument is missing.
        throw new OlapFunctionEvaluationException(getErrorContext(context, argNb), function.getName(), errCode, params);
    }

    public <T> T onFunctionError(GFContext context, OlapErrorCode errCode, Serializable... params) {
        throw new OlapFunctionEvaluationException(getErrorContext(context), function.getName(), errCode, params);
    }

    /**
     * Re-raises a scanner or parser error as a function error: the code and parameters of the
     * original error are kept, but the location becomes the range of the whole function call.
     */
    public <T> T onFunctionError(GFContext context, CdMdxException scanError) {
        CdError error = scanError.getError();
        CdErrorCode code = scanError.getErrorCode();
        scanError.getLocation();

        OlapInstrLocationRange functionLocation = getErrorContext(context).getErrorLocation();

        OlapFunctionError<CdErrorLocation, CdErrorCode> functionError = new OlapFunctionError<>(functionLocation, function.getName(), code, error.getParams());
        throw new OlapFunctionEvaluationException(functionError);
    }

    @Nullable
    public OlapInstrLocationRange getFunctionArgumentRange(int idx) {
        // An index past the end of the instruction array, or a null instruction, gives null
        // instead of an exception.
        OlapInstr instr = (idx < functionCallArgInstrs.length ? functionCallArgInstrs[idx] : null);
        OlapInstrLocationRange range = instr != null ? instr.getLocationRange() : null;
        return range;
    }

    public IOlapEvaluationExceptionContext getErrorContext(GFContext context) {
        // The error context gets the current locale, name context and dimensionality-check flag,
        // so the message can be rendered the way the request expects.
        return functionCallInstr.createErrorContext(getLocale(context), getNameContext(context), context.isDimensionalityCheck());
    }

    public IOlapEvaluationExceptionContext getErrorContext(GFContext context, int argNb) {
        // Only a present argument has a usable instruction; for a missing one (out of range, null,
        // or marked missing) the error is placed on the whole call.
        if (!isMissingArg(argNb)) {
            return functionCallArgInstrs[argNb].createErrorContext(getLocale(context), getNameContext(context), context.isDimensionalityCheck());
        }
        return getErrorContext(context);
    }

    public boolean isMissingArg(int argNb) {
        // A negative or too-large index counts as missing rather than throwing, so optional
        // trailing arguments can be probed with any index.
        return argNb < 0
                || argNb >= args.length
                || args[argNb] == null
                || args[argNb].isMissingArg();
    }

    public int getArgLength() {
        return args.length;
    }

    public GFNode getArg(int argNb) {
        return args[argNb];
    }

    /**
     * Unlike getErrorContext-based helpers, the function name here comes from the call
     * instruction, not from the resolved OlapFunction.
     */
    public void assertNotMissingArg(GFContext context, int argNb, String expectedType) {
        if (isMissingArg(argNb)) {
            throw new OlapFunctionEvaluationException(getErrorContext(context, argNb),
                    functionCallInstr.getFunctionName(),
                    OlapErrorCode.FUNCTION_ARGUMENT_MISSING, argNb, expectedType);
        }
    }

    public OlapFunction getFunction() {
        return function;
    }

    /**
     * Every typed conversion below starts here, so a missing argument always yields
     * FUNCTION_ARGUMENT_MISSING with the caller's expected type. The argument node runs at most
     * once per instance: later conversions or error paths that ask again get the cached entity. A
     * null result from execute is not remembered and would be executed again.
     */
    public OlapEntity getNonMissingArgEntity(GFContext context, int argNb, String expectedType) {
        assertNotMissingArg(context, argNb, expectedType);

        OlapEntity cached = evaluatedArgs[argNb];
        if (cached != null) {
            return cached;
        }

        GFNode arg = args[argNb];
        OlapEntity entity = arg.execute(context, evaluator);
        evaluatedArgs[argNb] = entity;
        return entity;
    }

    /**
     * From here on, methods without their own logic forward to the GFContext given by the caller,
     * so the same argument object works with whichever context the function passes in.
     */
    public OlapProperties getRequestProperties(GFContext context) {
        return context.getRequestProperties();
    }

    public Locale getLocale(GFContext context) {
        return context.getLocale();
    }

    public String getUserName(GFContext context) {
        return context.getUserName();
    }

    public OlapNameContext getNameContext(GFContext context) {
        return context.getNameContext();
    }

    @Nullable
    public IOlapBigBrotherMgr getBigBrother(GFContext context) {
        return context.getBigBrother();
    }

    public List<OlapDimension> getAllDimensions(GFContext context) {
        return context.getAllDimensions();
    }

    public int getHierarchyCount(GFContext context) {
        return context.getHierarchyCount();
    }

    @Nullable
    public OlapHierarchy getDefaultTimeHierarchy(GFContext context) {
        return context.getDefaultTimeHierarchy();
    }

    public OlapTupleSet<OlapTuple> getAxis(GFContext context, int number) {
        return context.getAxis(number);
    }

    @Nullable
    public OlapTupleSet<OlapTuple> getSubSelectAxis(GFContext context, int number) {
        return context.getSubSelectAxis(number);
    }

    @Nullable
    public OlapTupleSet<OlapTuple> getSlicerSet(GFContext context) {
        return context.getSlicerSet();
    }

    public OlapSchema getSchema(GFContext context) {
        return context.getSchema();
    }

    public OlapCube getCube(GFContext context) {
        return context.getCube();
    }

    public String getUnderlyingCubeName(GFContext context) {
        return context.getUnderlyingCubeName();
    }

    public OlapEvalResultCellValue getCellValue(GFContext context) {
        return context.getCellValue();
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache(GFContext context) {
        return context.getTupleDimensionalityCache();
    }

    public IOlapSchemaPermission getSchemaPermissions(GFContext context) {
        return context.getSchemaPermissions();
    }

    public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective(GFContext context) {
        return context.getSchemaPermissionsWithoutPerspective();
    }

    public IOlapDimensionsPermission getDimensionsPermissions(GFContext context) {
        return context.getDimensionsPermissions();
    }

    public IOlapHierarchyPermission getHierarchyPermissions(GFContext context, OlapHierarchy hierarchy) {
        return context.getHierarchyPermissions(hierarchy);
    }

    public IOlapHierarchyPermission getHierarchyPermissionsWithoutPerspective(GFContext context, OlapHierarchy hierarchy) {
        return context.getHierarchyPermissionsWithoutPerspective(hierarchy);
    }

    public OlapNonScalarEntity lookupHierarchy(GFContext context, int position) {
        return context.lookupHierarchy(position);
    }

    public OlapNonScalarEntity lookupEntityByMdxIdentifier(GFContext context, OlapNameContext nameContext, int lookup, OlapEntityIdentifier identifier) {
        return context.lookupEntityByMdxIdentifier(nameContext, lookup, identifier);
    }

    @Nullable
    public OlapEntity lookupDeclaredFunctionArgument(GFContext context, int index) {
        return context.lookupDeclaredFunctionArgument(index);
    }

    @Nullable
    public OlapMemberFilter getMemberFilter(GFContext context) {
        return context.getMemberFilter();
    }

    @Nullable
    public OlapTupleFilter getMemberTupleFilter(GFContext context) {
        return context.getMemberTupleFilter();
    }

    @Nullable
    public OlapTupleFilter getTupleFilter(GFContext context) {
        return context.getTupleFilter();
    }

    @Nullable
    public OlapMemberFilter getSchemaPermissionsMemberFilter(GFContext context) {
        return context.getSchemaPermissionsMemberFilter();
    }

    @Nullable
    public OlapSlicerFilter getSlicerTupleFilterForSetFiltering(GFContext context) {
        return context.getSlicerTupleFilterForSetFiltering();
    }

    public List<OlapMember> getAllCalculatedMembers(GFContext context) {
        return context.getAllCalculatedMembers();
    }

    @Nullable
    public OlapMember getNullableCurrentMember(GFContext context, OlapHierarchy hierarchy) {
        return context.getNullableCurrentMember(hierarchy);
    }

    @Nullable
    public OlapNonScalarEntity getNullableCurrentMember(GFContext context, OlapHierarchy hierarchy, int idx) {
        return context.getNullableCurrentMember(hierarchy, idx);
    }

    @Nullable
    public OlapNonScalarEntity getNullableContextMember(GFContext context, OlapHierarchy hierarchy, int idx) {
        return context.getNullableContextMember(hierarchy, idx);
    }

    public OlapNonScalarEntity getContextMembers(GFContext context, OlapHierarchy hierarchy) {
        return context.getContextMembers(hierarchy);
    }

    public OlapNonScalarEntity getDeclaredMembers(GFContext context, OlapHierarchy hierarchy) {
        return context.getDeclaredMembers(hierarchy);
    }

    public OlapTuple getIteratedTuple(GFContext context, OlapTupleSet set) {
        return context.getIteratedTuple(set);
    }

    public OlapNumericEntity getIteratedTupleOrdinal(GFContext context, OlapTupleSet set) {
        return context.getIteratedTupleOrdinal(set);
    }

    /**
     * Accepts only entities that already are scalars; there is no toValue conversion here, so a
     * member or tuple argument is a type mismatch.
     */
    public OlapScalarEntity asScalar(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "scalar");
        if (arg instanceof OlapScalarEntity) {
            return (OlapScalarEntity) arg;
        }
        // Unexpected
        return onFunctionArgTypeMismatchError(context, argNb, "scalar", arg.getFriendlyTypeName());
    }

    @Nullable(value = "if null")
    public OlapDoubleVectorEntity asVector(GFContext context, int argNb) {
        // An MDX null is returned as null before the type check, so a null argument never raises a
        // mismatch here; any other non-vector entity does.
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "scalar");
        if (arg.isMdxNull()) {
            return null;
        }
        if (arg instanceof OlapDoubleVectorEntity) {
            return (OlapDoubleVectorEntity) arg;
        }
        // Unexpected
        return onFunctionArgTypeMismatchError(context, argNb, "vector", arg.getFriendlyTypeName());
    }

    /**
     * toOptionalOptionX gives null for three cases: missing argument, wrong entity type, or an
     * option not in expectedOptions. For a missing argument, getNonMissingArgEntity then throws
     * FUNCTION_ARGUMENT_MISSING. Otherwise the cached entity is fetched again only to report its
     * type, with the allowed options listed via Arrays.toString as the expected type.
     */
    public OlapOption toOption(GFContext context, int argNb, OlapOption... expectedOptions) {
        OlapOption option = toOptionalOptionX(context, argNb, expectedOptions);
        if (option == null) {
            OlapEntity arg = getNonMissingArgEntity(context, argNb, Arrays.toString(expectedOptions));
            return onFunctionArgTypeMismatchError(context, argNb, Arrays.toString(expectedOptions), arg.getFriendlyTypeName());
        }
        return option;
    }

    @Nullable
    public OlapOption toOptionalOption(GFContext context, int argNb, OlapOption... expectedOptions) {
        // A missing argument yields null; any present argument must be one of the expected options
        // or an error is raised.
        if (isMissingArg(argNb)) {
            return null;
        }

        OlapOption option = toOption(context, argNb, expectedOptions);
        if (option == null) {
            OlapEntity arg = getNonMissingArgEntity(context, argNb, Arrays.toString(expectedOptions));
            return onFunctionArgTypeMismatchError(context, argNb, Arrays.toString(expectedOptions), arg.getFriendlyTypeName());
        }
        return option;
    }

    @Nullable
    public OlapOption toOptionalOptionX(GFContext context, int argNb, OlapOption... expectedOptions) {
        if (isMissingArg(argNb)) {
            return null;
        }

        OlapEntity arg = getNonMissingArgEntity(context, argNb, Arrays.toString(expectedOptions));
        // The entity must be an OlapOption and also be contained in expectedOptions; an option
        // outside the list is treated like a wrong type.
        if (arg instanceof OlapOption option) {
            if (CdArrays.contains(option, expectedOptions)) {
                return option;
            }
        }
        return null;
    }

    /**
     * A missing argument falls back to the request locale. A present one is read as a string and
     * parsed by LocaleUtils.toLocale; a badly formed string throws IllegalArgumentException, which
     * is dropped here so that the null check below reports it as a locale type mismatch on this
     * argument.
     */
    public Locale toOptionalLocale(GFContext context, int argNb) {
        Locale locale = null;

        if (isMissingArg(argNb)) {
            locale = context.getLocale();
        } else {
            String localeAsString = toString(context, argNb);
            try {
                locale = LocaleUtils.toLocale(localeAsString);
            } catch (IllegalArgumentException ignored) { // Ignored on purpose
            }
            if (locale == null) {
                // The argument is already cached by toString above, so this call only reads the
                // entity back for its type name.
                return onFunctionArgTypeMismatchError(context, argNb, "locale", getNonMissingArgEntity(context, argNb, "locale").getFriendlyTypeName());
            }
        }

        return locale;
    }

    public String toString(GFContext context, int argNb) {
        return toString(context, argNb, false);
    }

    /**
     * Resolution order matters. String entities are returned directly. Entities for which
     * isToValueApplicable holds are evaluated through context.toValue, and an MDX null value
     * becomes "" or, with nullOnEmpty, null. A dimension gets its own error code naming the
     * dimension. Anything else is a type mismatch.
     */
    public String toString(GFContext context, int argNb, boolean nullOnEmpty) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "string");

        if (arg instanceof OlapAbstractStringEntity) {
            return ((OlapAbstractStringEntity) arg).value();
        }

        if (arg.isToValueApplicable(context, evaluator)) {
            OlapScalarEntity value = context.toValue(evaluator, arg);
            if (value.isMdxNull()) {
                return nullOnEmpty ? null : "";
            }
            if (value instanceof OlapAbstractStringEntity) {
                return ((OlapAbstractStringEntity) value).value();
            }
            // The evaluated value is reported by its own type, not the type of the argument
            // expression that produced it.
            return onFunctionArgTypeMismatchError(context, argNb, "string", value.getFriendlyTypeName());
        }

        if (arg instanceof OlapDimension) {
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ((OlapDimension) arg).getUniqueName(getNameContext(context)));
        }

        return onFunctionArgTypeMismatchError(context, argNb, "string", arg.getFriendlyTypeName());
    }

    public boolean toOptionalBoolean(GFContext context, int argNb, boolean defaultValue) {
        // Only a literal boolean entity is accepted; no value evaluation is tried, so a member
        // whose cell holds a boolean is a mismatch.
        if (isMissingArg(argNb)) {
            return defaultValue;
        }

        OlapEntity arg = getNonMissingArgEntity(context, argNb, "boolean");
        if (arg instanceof OlapBooleanEntity) {
            return ((OlapBooleanEntity) arg).value();
        }

        return onFunctionArgTypeMismatchError(context, argNb, "boolean", arg.getFriendlyTypeName());
    }

    public OlapDateEntity toDate(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "date");

        if (arg instanceof OlapDateEntity) {
            return (OlapDateEntity) arg;
        }

        return onFunctionArgTypeMismatchError(context, argNb, "date", arg.getFriendlyTypeName());
    }

    /**
     * Goes through toNumeric, so an empty cell value becomes 0. The int and double views are
     * compared after the int is widened to double. Example: for a value whose intValue is 3 and
     * doubleValue is 3.0 the check passes and 3 is returned; if doubleValue is 3.5 the values
     * differ and a mismatch error is raised with a hint to use int().
     */
    public int toInteger(GFContext context, int argNb) {
        OlapNumericEntity num = toNumeric(context, argNb);

        int asInteger = num.intValue();
        double asDouble = num.doubleValue();

        if (asInteger != asDouble) {
            return onFunctionArgTypeMismatchError(context, argNb, "integer", "double", "- use the int() function to convert the value.");
        }

        return asInteger;
    }

    @Nullable
    public Integer toOptionalInteger(GFContext context, int argNb) {
        // Returns a boxed null for a missing argument so callers can tell absence apart from a
        // present value such as 0.
        if (isMissingArg(argNb)) {
            return null;
        }

        return toInteger(context, argNb);
    }

    public double toDouble(GFContext context, int argNb) {
        OlapNumericEntity num = toNumeric(context, argNb);
        return num.doubleValue();
    }

    public OlapNumericEntity toNumeric(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "numeric");
        return toNumericX(context, argNb, arg);
    }

    /**
     * Takes an already evaluated entity so callers that obtained it another way can reuse the same
     * rules. A numeric entity is returned as is. Otherwise, when isToValueApplicable holds, the
     * value is evaluated, and an MDX null value becomes OlapNumericEntity.ZERO_AS_DOUBLE rather
     * than an error. A dimension gets the dimension-specific error; anything else is a mismatch.
     */
    public OlapNumericEntity toNumericX(GFContext context, int argNb, OlapEntity arg) {
        if (arg instanceof OlapNumericEntity) {
            return (OlapNumericEntity) arg;
        }

        if (arg.isToValueApplicable(context, evaluator)) {
            OlapScalarEntity value = context.toValue(evaluator, arg);
            if (value.isMdxNull()) {
                return OlapNumericEntity.ZERO_AS_DOUBLE;
            }
            if (value instanceof OlapNumericEntity) {
                return (OlapNumericEntity) value;
            }
            return onFunctionArgTypeMismatchError(context, argNb, "numeric", value.getFriendlyTypeName());
        }

        if (arg instanceof OlapDimension) {
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ((OlapDimension) arg).getUniqueName(getNameContext(context)));
        }

        return onFunctionArgTypeMismatchError(context, argNb, "numeric", arg.getFriendlyTypeName());
    }

    @Nullable(value = "if argNb is not toValueApplicable")
    public OlapScalarEntity toValueIfApplicable(GFContext context, int argNb, String expectedType) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, expectedType);
        if (arg.isToValueApplicable(context, evaluator)) {
            OlapScalarEntity value = context.toValue(evaluator, arg);
            return value;
        }

        return null;
    }

    public OlapScalarEntity toValue(GFContext context, int argNb, String expectedType) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, expectedType);
        if (arg.isToValueApplicable(context, evaluator)) {
            OlapScalarEntity value = context.toValue(evaluator, arg);
            return value;
        }

        // A null entity that cannot be evaluated as a value is mapped to the shared empty entity,
        // so callers receive an empty scalar instead of an error.
        if (arg instanceof OlapNullEntity) {
            return OlapEmptyEntity.INSTANCE;
        }

        return onFunctionArgTypeMismatchError(context, argNb, expectedType, arg.getFriendlyTypeName());
    }

    public OlapDoubleVectorEntity toVector(GFContext context, int argNb) {
        // Goes through toValue, so a member or tuple argument is first evaluated to its cell value
        // and a null entity becomes the empty entity before the vector check.
        OlapScalarEntity arg = toValue(context, argNb, "vector");

        if (arg instanceof OlapDoubleVectorEntity vectorEntity) {
            return vectorEntity;
        }

        // Unexpected
        return onFunctionArgTypeMismatchError(context, argNb, "vector", "vector");
    }

    public OlapMeasureGroup toMeasureGroup(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "measureGroup");
        if (arg instanceof OlapMeasureGroup mg) {
            return mg;
        }

        return onFunctionArgTypeMismatchError(context, argNb, "measureGroup", arg.getFriendlyTypeName());
    }

    public OlapMember toMember(GFContext context, int argNb) {
        return toMember(context, argNb, false);
    }

    @Nullable(value = "if the member is not missing and is null")
    public OlapMember toMember(GFContext context, int argNb, boolean acceptNull) {
        return toMember(context, argNb, acceptNull, false);
    }

    @Nullable(value = "if the member is not missing and is null")
    public OlapMember toMember(GFContext context, int argNb, boolean acceptNull, boolean useBaseHierIfDimension) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "member");
        if (arg.isToMemberApplicable(context.getPrepareContext())) {
            OlapMember member = arg.toNullableMember(context.getPrepareContext());
            if (member == null) {
                if (acceptNull) {
                    return null;
                }
                return onFunctionArgNull(context, argNb, "member");
            }
            return member;
        }

        if (arg instanceof OlapDimension) {
            if (useBaseHierIfDimension) {
                return ((OlapDimension) arg).getBaseHierarchy().toNullableMember(context.getPrepareContext());
            }
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ((OlapDimension) arg).getUniqueName(getNameContext(context)));
        }

        if (arg.isMdxNull()) {
            if (acceptNull) {
                return null;
            }
            return onFunctionArgNull(context, argNb, "member");
        }

        // Unexpected
        return onFunctionArgTypeMismatchError(context, argNb, "member", arg.getFriendlyTypeName());
    }

    @Nullable(value = "if argNb is not toMemberApplicable")
    public OlapMember toMemberIfApplicable(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "member");
        if (arg.isToMemberApplicable(context.getPrepareContext())) {
            OlapMember member = arg.toNullableMember(context.getPrepareContext());
            if (member == null) {
                return onFunctionArgNull(context, argNb, "member");
            }
            return member;
        }

        return null;
    }

    public OlapTuple toTuple(GFContext context, int argNb) {
        return toTuple(context, argNb, false);
    }

    @Nullable(value = "if the tuple is not missing and is null or filtered out (e.g., hierarchy-2-tuple)")
    public OlapTuple toTuple(GFContext context, int argNb, boolean acceptNull) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "tuple");

        if (arg.isToTupleApplicable(context.getPrepareContext())) {
            OlapTuple tuple = arg.toTuple(context.getPrepareContext());
            if (tuple.isFilteredOut()) {
                return null;
            }
            return tuple;
        }

        if (arg instanceof OlapDimension) {
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ((OlapDimension) arg).getUniqueName(getNameContext(context)));
        }

        if (arg.isMdxNull()) {
            if (acceptNull) {
                return null;
            }
            return onFunctionArgNull(context, argNb, "tuple");
        }

        // Unexpected
        return onFunctionArgTypeMismatchError(context, argNb, "tuple", arg.getFriendlyTypeName());
    }

    @Nullable(value = "if argNb is not toTupleApplicable")
    public OlapTuple toTupleOptionalIfApplicable(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "tuple");

        if (arg.isToTupleApplicable(context.getPrepareContext())) {
            OlapTuple tuple = arg.toTuple(context.getPrepareContext());
            return tuple;
        }

        return null;
    }

    public OlapSubCubeEntity toSubCube(GFContext context, int argNb, String expectedType) {
        OlapEntity entity = getNonMissingArgEntity(context, argNb, expectedType);
        if (entity instanceof OlapSubCubeEntity subCubeEntity) {
            return subCubeEntity;
        }

        return onFunctionArgTypeMismatchError(context, argNb, expectedType, entity.getFriendlyTypeName());
    }

    public OlapTupleSet<? extends OlapTuple> toSet(GFContext context, int argNb) {
        return toSet(context, argNb, false);
    }

    @Nullable(value = "if the set is not missing and is null")
    public OlapTupleSet<? extends OlapTuple> toSet(GFContext context, int argNb, boolean acceptNull) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "set");

        if (arg.isToSetApplicable(context.getPrepareContext())) {
            OlapTupleSet<? extends OlapTuple> toSet = arg.toSet(context.getPrepareContext());
            OlapSlicerFilter slicerTupleFilter = getSlicerTupleFilterForSetFiltering(context);
            return OlapSetFactory.instance(slicerTupleFilter, toSet);
        }

        if (arg instanceof OlapDimension) {
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ((OlapDimension) arg).getUniqueName(getNameContext(context)));
        }

        if (arg.isMdxNull()) {
            if (acceptNull) {
                return null;
            }
            return onFunctionArgNull(context, argNb, "set");
        }

        // Unexpected
        return onFunctionArgTypeMismatchError(context, argNb, "set", arg.getFriendlyTypeName());
    }

    @Nullable(value = "if argNb is not toSetApplicable")
    public OlapTupleSet<? extends OlapTuple> toSetIfApplicable(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "set");
        if (arg.isToSetApplicable(context.getPrepareContext())) {
            OlapTupleSet<? extends OlapTuple> toSet = arg.toSet(context.getPrepareContext());
            OlapSlicerFilter slicerTupleFilter = getSlicerTupleFilterForSetFiltering(context);
            return OlapSetFactory.instance(slicerTupleFilter, toSet);
        }

        return null;
    }

    @Nullable(value = "if the set is not missing and is null")
    public OlapTupleSet<OlapMember> toMemberSet(GFContext context, int argNb, boolean acceptNull) {
        OlapTupleSet<? extends OlapTuple> set = toSet(context, argNb, acceptNull);
        if (set == null) {
            if (!acceptNull) {
                throw new CdProgrammingException();
            }
            return null;
        }

        OlapTupleSet<OlapMember> members = set.asMemberSet();
        if (members == null) {
            return onFunctionArgTypeMismatchError(context, argNb, "set(member)", "set");
        }
        return members;
    }

    @Nullable(value = "if entity is not toMemberApplicable")
    public OlapTupleSet toNameSetIfApplicable(GFContext context, OlapEntity entity) {
        // null?
        if (entity.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        if (entity.isToMemberApplicable(context.getPrepareContext())) {
            OlapMember member = entity.toNullableMember(context.getPrepareContext());
            return OlapSetFactory.singleton(member);
        }
        return null;
    }

    public OlapHierarchy toHierarchy(GFContext context, int argNb, boolean acceptNull) {
        OlapEntity entity = getNonMissingArgEntity(context, argNb, "hierarchy");
        return toHierarchy(context, argNb, entity, acceptNull);
    }

    /**
     * Hierarchies, levels and members are mapped to their owning dimension, so any of these or a
     * dimension itself is accepted. With acceptNull, an MDX null gives null before any type check.
     */
    public OlapDimension toDimension(GFContext context, int argNb, boolean acceptNull) {
        OlapEntity entity = getNonMissingArgEntity(context, argNb, "dimension");

        if (acceptNull && entity.isMdxNull()) {
            return null;
        }
        if (entity instanceof OlapHierarchy) {
            return ((OlapHierarchy) entity).getDimension();
        }
        if (entity instanceof OlapDimension) {
            return (OlapDimension) entity;
        }
        if (entity instanceof OlapLevel) {
            return ((OlapLevel) entity).getDimension();
        }
        if (entity instanceof OlapMember) {
            return ((OlapMember) entity).getDimension();
        }

        return onFunctionArgTypeMismatchError(context, argNb, "dimension", entity.getFriendlyTypeName());
    }

    /**
     * Works on an entity the caller already evaluated. Only a hierarchy is accepted, and a
     * dimension is not converted here; toHierarchyX adds that step.
     */
    public OlapHierarchy toHierarchy(GFContext context, int argNb, OlapEntity entity, boolean acceptNull) {
        if (acceptNull && entity.isMdxNull()) {
            return null;
        }
        if (entity instanceof OlapHierarchy) {
            return (OlapHierarchy) entity;
        }

        return onFunctionArgTypeMismatchError(context, argNb, "hierarchy", entity.getFriendlyTypeName());
    }

    /**
     * The count only covers hierarchies visible under the current dimension permissions. Example:
     * a dimension with three hierarchies of which one is visible passes and returns that one; with
     * none visible the no-hierarchy error is raised; with two visible the more-than-one error is
     * raised.
     */
    public OlapHierarchy toOnlyHierarchy(GFContext context, int argNb, OlapDimension dimension) {
        int hierarchyCount = dimension.getHierarchyCount(getDimensionsPermissions(context));
        if (hierarchyCount == 0) {
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_NO_HIERARCHY, dimension.getUniqueName(getNameContext(context)));
        }
        if (hierarchyCount > 1) {
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, dimension.getUniqueName(getNameContext(context)));
        }

        return dimension.getSingleHierarchy(getDimensionsPermissions(context));
    }

    /**
     * A dimension argument is narrowed to its only visible hierarchy, and any other entity goes
     * through toHierarchy with acceptNull. The combined expected type "hierarchy|dimension"
     * appears only if the argument is missing.
     */
    public OlapHierarchy toHierarchyX(GFContext context, int argNb, boolean acceptNull) {
        OlapEntity entity = getNonMissingArgEntity(context, argNb, "hierarchy|dimension");

        OlapHierarchy hierarchy;

        if (entity instanceof OlapDimension) {
            hierarchy = toOnlyHierarchy(context, argNb, (OlapDimension) entity);
        } else {
            hierarchy = toHierarchy(context, argNb, entity, acceptNull);
        }

        return hierarchy;
    }

    public OlapLevel toLevel(GFContext context, int argNb) {
        OlapEntity arg = getNonMissingArgEntity(context, argNb, "level");

        if (arg instanceof OlapLevel) {
            return (OlapLevel) arg;
        }

        return onFunctionArgTypeMismatchError(context, argNb, "level", arg.getFriendlyTypeName());
    }

    public String toMdxStringExpression(GFContext context, int argNb) {
        // The || short-circuit matters: a missing argument is reported as MDX_EXPRESSION_EXPECTED
        // rather than the missing-argument error getNonMissingArgEntity would raise. The entity
        // evaluated for the null check is cached, so toString below does not execute the argument
        // again.
        if (isMissingArg(argNb)
                || getNonMissingArgEntity(context, argNb, "string").isMdxNull()) {
            return onFunctionError(context, argNb, OlapErrorCode.MDX_EXPRESSION_EXPECTED);
        }

        return toString(context, argNb);
    }

    /**
     * Inspects the unevaluated argument node without executing it, and matches the called
     * function's name case-insensitively.
     */
    public boolean isLookupByKeysCall(GFContext context, int argNb) {
        if (isMissingArg(argNb)) {
            return false;
        }

        GFNode arg = getArg(argNb);
        if (arg instanceof GFFunctionCallNode fc) {
            String fn = fc.getFunctionName();
            return fn.equalsIgnoreCase("LookupByKeys");
        }

        return false;
    }

    public OlapScalarEntity isEmptyValue(GFContext context, OlapTuple tuple) {
        // Passes this instance's evaluator along, so the emptiness test is run with the same
        // evaluator as the argument conversions.
        OlapScalarEntity isEmpty = context.isEmptyValue(evaluator, tuple);
        return isEmpty;
    }

    public void addVisualTotalsCluster(GFContext context, OlapVisualTotalsCluster cluster) {
        context.addVisualTotalsCluster(cluster);
    }

    public void doNotUseResultCache(GFContext context) {
        context.doNotUseResultCache();
    }

    public void markForDrilldownStop(GFContext context) {
        context.markForDrilldownStop();
    }

    public OlapEntityIdentifier compileIdentifier(GFContext context, String name) throws CdMdxScannerException, MdxParserException {
        return context.compileIdentifier(name);
    }

    public OlapTuple completeTupleForElementValue(GFContext context, OlapTuple tupleToComplete) {
        return context.completeTupleForElementValue(tupleToComplete);
    }

    public void pushFactsSubCube(GFContext context, S_RequestSubCubeDef factsSubCube) {
        context.pushFactsSubCube(factsSubCube);
    }

    /**
     * Takes the same sub-cube definition that was pushed, so calls are expected in push/pop pairs
     * around the work that needs it.
     */
    public void popFactsSubCube(GFContext context, S_RequestSubCubeDef factsSubCube) {
        context.popFactsSubCube(factsSubCube);
    }

    public void addStatementCachedObject(GFContext context, OlapFormatterKey key, OlapFormatter formatter) {
        context.addStatementCachedObject(key, formatter);
    }

    @Nullable
    public Object getStatementCachedObject(GFContext context, OlapFormatterKey key) {
        return context.getStatementCachedObject(key);
    }

    @Nullable
    public OlapMember getAggregationTypeMember(GFContext context) {
        return context.getAggregationTypeMember();
    }

    /**
     * Forwards this instance and its evaluator together with the argument index, so the nested
     * evaluation of the MDX string has access to this call's arguments and error locations.
     */
    public final OlapEntity executeNameToSetMdxExpression(GFContext context, OlapFunction function, int argumentIndex, String mdx, String mdxHash) throws OlapEvaluationException {
        return context.executeNameToSetMdxExpression(evaluator, this, function, argumentIndex, mdx, mdxHash);
    }

    /**
     * Same forwarding as executeNameToSetMdxExpression; the callback's result type T is returned
     * unchanged to the function.
     */
    public final <T> T executeStrToMdxExpression(GFContext context, boolean constrained, OlapFunction function, int argumentIndex, String mdx, String mdxHash, IGFStrToFunctionCallback<T> callback) throws OlapEvaluationException {
        return context.executeStrToMdxExpression(evaluator, constrained, this, function, argumentIndex, mdx, mdxHash, callback);
    }

    public S_RequestSubCubeDef getOrCreateFactsSubCube(GFContext context, OlapSubCubeEntity entity) {
        S_RequestSubCubeDef subCubeDef = context.getOrCreateFactsSubCube(entity);
        return subCubeDef;
    }
}
