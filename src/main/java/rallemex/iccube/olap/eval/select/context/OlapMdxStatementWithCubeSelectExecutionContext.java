/*
 * Execution context for an MDX statement bound to one cube. It builds a statement-level
 * calculated-member manager, derives the cube's naming context through the dimension permissions,
 * and builds the member-property evaluation context from that name context and the cube name.
 * Evaluation contexts read the cube, name context and calc-member manager back through the
 * getters. Only the cube field is mutable: resetCubeForSubSelect replaces it, and all other state
 * stays as set at construction. Calculated-member lookups combine this statement's manager with
 * the session through getCalcMemberManagerForLookup.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(value = CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapMdxStatementWithCubeSelectExecutionContext extends OlapMdxStatementExecutionContext {
    private final boolean                              withEval;
    private final OlapMemberPropertyEvalContext        memberPropertyEvalContext;
    private final OlapNameContext                      cubeNameContext;
    /**
     * Statement-level manager wrapping a cube-level or schema-level calc-member manager; the
     * constructor decides which one.
     */
    private final OlapSelectCalculatedMemberManager    calcMemberManager;
    /**
     * Not final because resetCubeForSubSelect swaps it, which changes what getCube,
     * getNullableCube and getUsage report.
     */
    private       OlapCube                             cube;

    public OlapMdxStatementWithCubeSelectExecutionContext(OlapEngineRequestContext requestContext,
                                                          OlapProperties requestProperties,
                                                          @Nullable MdxAnnotation[] annotations,
                                                          @Nullable OlapInstrExecListener instrExecListener,
                                                          OlapSchema schema,
                                                          OlapCube cube,
                                                          boolean withEval) {
        this(requestContext, requestProperties, annotations, instrExecListener, null, schema, cube, withEval, null);
    }

    /**
     * Full constructor for subclasses. A calcMemberManager supplied by the caller is used as is.
     * Otherwise a manager is built on the cube's own manager, or, when cube is null, on an empty
     * manager named empty-calc-measures over the schema's manager. filterByInfo goes straight to
     * the superclass.
     */
    protected OlapMdxStatementWithCubeSelectExecutionContext(OlapEngineRequestContext requestContext,
                                                             OlapProperties requestProperties,
                                                             @Nullable MdxAnnotation[] annotations,
                                                             @Nullable OlapInstrExecListener instrExecListener,
                                                             @Nullable OlapSelectCalculatedMemberManager calcMemberManager,
                                                             OlapSchema schema,
                                                             OlapCube cube,
                                                             boolean withEval,
                                                             @Nullable List<OlapTupleSet<? extends OlapTuple>> filterByInfo) {
        super(requestContext, requestProperties, annotations, instrExecListener, schema, filterByInfo);
        if (calcMemberManager != null) {
            this.calcMemberManager = calcMemberManager;
        }
        else if (cube != null) {
            this.calcMemberManager = new OlapSelectCalculatedMemberManager(cube.getCalcMemberManager());
        }
        else {
            OlapCubeCalculatedMemberManager cubeCalcMemberManager =
                    new OlapCubeCalculatedMemberManager("empty-calc-measures", schema.getCalcMemberManager());
            this.calcMemberManager = new OlapSelectCalculatedMemberManager(cubeCalcMemberManager);
        }
        this.withEval = withEval;
        this.cube = cube;
        // The name context is computed first because the member-property context below needs both
        // it and the cube name resolved in it.
        IOlapDimensionsPermission dimensionsPermissions = getDimensionsPermissions();
        this.cubeNameContext = dimensionsPermissions.getNamingContext(requestContext.getNameContext());
        this.memberPropertyEvalContext = createMemberPropertyEvalContext(cubeNameContext,
                dimensionsPermissions, cube.getName(cubeNameContext));
    }

    @Override
    public String getUsage() {
        // Reads getCube() on each call, so after resetCubeForSubSelect the text names the
        // sub-select cube, e.g. expression [cube:Sales].
        return "expression [cube:"+ getCube().getName(getNameContext())+"]";
    }

    @Override
    public OlapSelectCalculatedMemberManager getCalcMemberManager() {
        return calcMemberManager;
    }

    @Override
    public IOlapCalculatedMembers getCalcMemberManagerForLookup() {
        OlapEngineSessionContext sessionContext = getSessionContext();
        // The session decides how this statement's manager is combined with the schema for
        // lookups, and the result is recomputed on every call.
        return sessionContext.getCalcMemberManagerForLookup(getSchema(), calcMemberManager);
    }

    public void onMultiCellsEvaluationStarted() {
        // nothing to do
    }

    /**
     * Only the cube changes here. The name context, member-property context and calc-member
     * manager keep the values derived from the cube given to the constructor.
     */
    public void resetCubeForSubSelect(OlapSubSelectCube cube) {
        this.cube = cube;
    }

    @Override
    public boolean isWithEval() {
        return withEval;
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Override
    @Nullable
    public OlapCube getNullableCube() {
        // Delegates to getCube, so it also follows resetCubeForSubSelect.
        return getCube();
    }

    @Override
    public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
        return memberPropertyEvalContext;
    }

    @Override
    public OlapNameContext getNameContext() {
        return cubeNameContext;
    }
}
