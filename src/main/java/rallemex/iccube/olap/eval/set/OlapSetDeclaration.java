/*
 * Holds one named-set definition (scope flags, optional cube name, MDX text and parsed formula)
 * and evaluates the formula into a materialized named set. evaluate picks one of two contexts. A
 * dynamic context runs on the caller's current cube. A static context builds a separate statement
 * context on a resolved cube and sets up cluster contexts that finally blocks tear down.
 * executeFormula then runs the formula, converts the result to a set and materializes it under the
 * set name, adding the slicer filter only for dynamic sets. Captions and descriptions come from
 * schema localization, falling back to the stored values.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSchemaStaticSetFormulaEvaluationCube;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.iccube.olap.eval.select.context.OlapDynamicSetFormulaEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSetFormulaEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapStaticSetFormulaEvaluationContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapSetDeclaration implements IOlapLambdaProcessingEnabled<OlapSetDeclaration> {
    /**
     * True for sets declared inside a select statement: they report [select] scope, default to the
     * query's current cube and rethrow evaluation errors without the set-name prefix.
     */
    private final boolean select;
    /**
     * When null, the cube is chosen at evaluation time rather than checked or looked up.
     */
    @Nullable
    private final String cubeName;
    private final String setName;
    private final boolean sessionScoped;
    /**
     * True evaluates in the caller's statement context and filters by its slicer; false evaluates
     * in a separately built statement context.
     */
    private final boolean dynamicEvaluation;
    private final String mdx;
    private final OlapInstr formula;
    @Nullable
    private final String displayFolder;
    @Nullable
    private final String description;

    public OlapSetDeclaration(boolean select, @Nullable String cubeName, String setName, boolean sessionScoped, boolean dynamicEvaluation, String mdx, OlapInstr<?> formula, @Nullable String displayFolder, @Nullable String description) {
        this.select = select;
        this.cubeName = cubeName;
        this.setName = setName;
        this.sessionScoped = sessionScoped;
        this.dynamicEvaluation = dynamicEvaluation;
        this.mdx = mdx;
        this.formula = formula;
        this.displayFolder = displayFolder;
        this.description = description;
    }

    /**
     * Returns this instead of a copy; the declaration's own fields are all final.
     */
    @Override
    public OlapSetDeclaration forkForParallelLambdaProcessing() {
        return this;
    }

    public boolean isForSelect() {
        return select;
    }

    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    public String getSetName() {
        return setName;
    }

    /**
     * Concatenates scope, mode, optional cube and set name, with both names escaped by
     * CdMdxUtils.escape; used for errors and toString. Example: a non-select, non-session static
     * set Top on cube Sales gives [schema][static][Sales].[Top]. The select flag wins over the
     * session flag when both are set.
     */
    public String getQualifiedSetName() {
        var scope = isForSelect() ? "[select]" : isSessionScoped() ? "[session]" : "[schema]";
        var mode = isDynamicEvaluation() ? "[dynamic]" : "[static]";
        var cube = cubeName != null ? "[" + CdMdxUtils.escape(cubeName) + "]." : "";
        return scope + mode + cube + "[" + CdMdxUtils.escape(setName) + "]";
    }

    /**
     * A null or blank localized caption falls back to the declared set name.
     */
    public String getSetCaption(Locale locale, OlapSchema schema) {
        var localization = schema.getLocalization();
        var caption = localization.getSchemaSetCaption(locale, this);
        if (CdStringUtils.isNullOrBlank(caption)) {
            caption = getSetName();
        }
        return caption;
    }

    /**
     * A null or blank localized description falls back to the stored description, which may itself
     * be null.
     */
    @Nullable
    public String getSetDescription(Locale locale, OlapSchema schema) {
        var localization = schema.getLocalization();
        var descriptionL = localization.getSchemaSetDescription(locale, this);
        if (CdStringUtils.isNullOrBlank(descriptionL)) {
            descriptionL = description;
        }
        return descriptionL;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public boolean isDynamicEvaluation() {
        return dynamicEvaluation;
    }

    public String getMdx() {
        return mdx;
    }

    public OlapInstr<?> getFormula() {
        return formula;
    }

    @Nullable
    public String getDisplayFolder() {
        return displayFolder;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Static evaluation creates a cluster context, plus a cluster static context when the cube
     * exists and is not factless, before running the formula. Housekeeping on the static statement
     * context runs whether the formula returns or throws. The outer finally always deletes the
     * cluster reference, which is still null for dynamic evaluation or when setup failed before
     * creating it.
     */
    public OlapTupleSet evaluate(OlapEvaluationContext evaluationContext) {
        S_MdxStatementRequestContextRef clusterContextRef = null;
        try {
            OlapSetFormulaEvaluationContext evalContext;
            if (dynamicEvaluation) {
                evalContext = setupDynamicEvaluationContext(evaluationContext);
            } else {
                evalContext = setupStaticEvaluationContext(evaluationContext);
                var sContext = evalContext.getStatementExecutionContext();
                clusterContextRef = sContext.createClusterContext();
                var cube = sContext.getNullableCube();
                if (cube != null && !cube.isFactless()) {
                    sContext.createClusterStaticContext();
                }
            }
            try {
                return executeFormula(evalContext);
            } finally {
                // Only the static path built its own statement context, so only that one is
                // housekept; the dynamic path reuses the caller's.
                if (!dynamicEvaluation) {
                    var sContext = evalContext.getStatementExecutionContext();
                    sContext.performHousekeeping();
                }
            }
        } finally {
            evaluationContext.deleteMdxStatementContext(clusterContextRef);
        }
    }

    /**
     * Reuses the caller's statement context and cube. A declared cube name must equal the
     * underlying cube's name, resolved through the name context and compared with case-sensitive
     * String.equals; otherwise CUBE_DYNAMIC_SET_MISMATCH is raised. With no cube name, any cube is
     * accepted.
     */
    private OlapSetFormulaEvaluationContext setupDynamicEvaluationContext(OlapEvaluationContext evaluationContext) {
        var sContext = evaluationContext.getStatementExecutionContext();
        var nameContext = sContext.getNameContext();
        var cube = sContext.getCube();
        var underlying = cube.getUnderlying();
        if (cubeName != null) {
            if (!underlying.getName(nameContext).equals(cubeName)) {
                throw new OlapEvaluationException(evaluationContext, OlapErrorCode.CUBE_DYNAMIC_SET_MISMATCH, evaluationContext.getSchema().getName(), getQualifiedSetName(), cubeName, underlying.getName(nameContext));
            }
        }
        return new OlapDynamicSetFormulaEvaluationContext(sContext, cube);
    }

    /**
     * Cube choice: an explicit name is looked up. Otherwise a select-level set uses the query's
     * underlying cube. Any other set uses the schema's first cube, or a schema-only evaluation
     * cube when the schema has none. A new statement execution context is then built on that cube.
     */
    private OlapSetFormulaEvaluationContext setupStaticEvaluationContext(OlapEvaluationContext evaluationContext) {
        var sContext = evaluationContext.getStatementExecutionContext();
        var schema = sContext.getSchema();
        OlapCube cube;
        if (cubeName == null) {
            if (isForSelect()) {
                var currentCube = evaluationContext.getCube();
                cube = currentCube.getUnderlying();
            } else {
                @Nullable
                var firstCube = schema.getFirstNullableCube();
                if (firstCube == null) {
                    cube = new OlapSchemaStaticSetFormulaEvaluationCube(schema);
                } else {
                    cube = firstCube;
                }
            }
        } else {
            cube = resolveSpecifiedCube(evaluationContext);
        }
        OlapProperties requestProperties;
        // Session-scoped sets take the current statement's request properties; other sets take the
        // request context's engine properties.
        if (!sessionScoped) {
            var context = sContext.getRequestContext();
            requestProperties = context.getOlapEngineProperties();
        } else {
            requestProperties = sContext.getRequestProperties();
        }
        var statementContext = new OlapMdxStatementWithCubeSelectExecutionContext(sContext.getRequestContext(),
                requestProperties,
                sContext.getAnnotations(),
                sContext.getInstrExecListener(),
                schema, cube, true);
        statementContext.adoptMdxExtraExecutionLOCK(sContext);
        return new OlapStaticSetFormulaEvaluationContext(statementContext, cube);
    }

    /**
     * An unknown cube raises CUBE_UNKNOWN_SET with the schema, cube and qualified set name; the
     * null check only guards the caller's non-null precondition.
     */
    private OlapCube resolveSpecifiedCube(OlapEvaluationContext evaluationContext) {
        if (cubeName == null) {
            throw new CdProgrammingException("internal error: missing cube name");
        }
        var cube = evaluationContext.lookupCubeByMdxIdentifier(cubeName);
        if (cube == null) {
            throw new OlapEvaluationException(evaluationContext, OlapErrorCode.CUBE_UNKNOWN_SET, evaluationContext.getSchema().getName(), cubeName, getQualifiedSetName());
        }
        return cube;
    }

    /**
     * Runs the formula, checks that its result can become a set, converts it, then materializes it
     * as a named set capped by the context's tidy max axis materialize count, timing each step in
     * debug logs. Static results are returned as is. Dynamic results are wrapped with the slicer
     * tuple filter. Errors from non-select sets are rethrown with a "set( qualified name ) : "
     * prefix.
     */
    private OlapTupleSet<? extends OlapTuple> executeFormula(OlapSetFormulaEvaluationContext context) {
        try {
            var startMS = System.currentTimeMillis();
            OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.evaluation [dynamic:" + context.isDynamicSetEvaluation() + "] started");
            var entity = formula.execute(context);
            OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.evaluation done in " + CdTimeUtils.formatMillisEx(startMS));

            // One prepare context from a fresh GF context serves both the applicability check and
            // the conversion.
            var gContext = context.createGFContext();
            var pContext = gContext.getPrepareContext();
            // A result that cannot convert to a set fails with TYPE_MISMATCH, naming the set and
            // the entity's friendly type.
            if (!entity.isToSetApplicable(pContext)) {
                throw new OlapEvaluationException(formula.getLocationRange(), OlapErrorCode.TYPE_MISMATCH, "set(" + getQualifiedSetName() + ")", entity.getFriendlyTypeName());
            }

            startMS = System.currentTimeMillis();
            OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.toSet evaluation started");
            var set = entity.toSet(pContext);
            OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.toSet evaluation done (" + set.fastEstimatedSize() + ") in " + CdTimeUtils.formatMillisEx(startMS));

            startMS = System.currentTimeMillis();
            OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] set.materialization started");
            var limit = context.getTidyMaxAxisMaterializeCount();
            var namedSet = set.convertToMaterializedNamedSet(context, setName, limit);
            OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] set.materialization done (" + namedSet.fastEstimatedSize() + ") in " + CdTimeUtils.formatMillisEx(startMS));

            if (!context.isDynamicSetEvaluation()) {
                return namedSet;
            }

            var slicerTupleFilter = context.getSlicerTupleFilterForSetFiltering();
            return OlapSetFactory.instance(slicerTupleFilter, namedSet);
        } catch (OlapEvaluationException ex) {
            if (!select) {
                throw ex.wrapMessage("set( " + getQualifiedSetName() + " ) : ");
            } else {
                throw ex;
            }
        }
    }

    @Override
    public String toString() {
        return getQualifiedSetName();
    }
}
