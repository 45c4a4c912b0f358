/*
 * Evaluates a dynamic category member formula over a statement context and a separately supplied
 * cube. getCube returns that cube instead of deferring to the superclass. Formulas may not use
 * OlapVisualTotalsFunction, and the GF context created is a GFDynamicCategoryMemberEvalContext
 * bound to this instance. A fork for parallel lambda processing is rebuilt from the same statement
 * context and cube.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFDynamicCategoryMemberEvalContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapDynamicCategoryMemberFormulaEvaluationContext extends OlapCategoryMemberFormulaEvaluationContext {
    /**
     * One static set shared by all instances; getForbiddenFunctions returns it directly.
     */
    private final static Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));

    /**
     * Kept here so that forks can pass the same cube on.
     */
    private final OlapCube cube;

    public OlapDynamicCategoryMemberFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
        super(scontext);
        // The cube is taken from the constructor argument.
        this.cube = cube;
    }

    @Override
    public String getUsage() {
        return "dynamic category member";
    }

    @Override
    protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
        return FORBIDDEN_FUNCTIONS;
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Override
    public GFContext createGFContext() {
        return new GFDynamicCategoryMemberEvalContext(this);
    }

    @Override
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // Only the statement context and cube carry over into the fork; it is otherwise a fresh
        // instance.
        return new OlapDynamicCategoryMemberFormulaEvaluationContext(statementExecutionContext, cube);
    }
}
