/*
 * Evaluation context for non-empty-behavior expressions. It evaluates against the underlying cube
 * of the statement's cube, rejects OlapVisualTotalsFunction, and reports itself as static with
 * STATIC tuple visibility.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFNonEmptyBehaviorEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(value = CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapNonEmptyBehaviorEvaluationContext extends OlapEvaluationContext {
    /**
     * Set handed to the superclass through getForbiddenFunctions; it holds only
     * OlapVisualTotalsFunction.
     */
    private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.asList(
            OlapVisualTotalsFunction.class
    ));
    private final OlapCube                         cube;

    public OlapNonEmptyBehaviorEvaluationContext(OlapMdxStatementExecutionContext scontext) {
        super(scontext, false);
        // The underlying cube is read once here, so later changes to the statement's cube do not
        // reach this context until it is forked.
        this.cube = scontext.getCube().getUnderlying();
    }

    @Override
    public String getUsage() {
        return "(schema) non empty behavior";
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
    public GFNonEmptyBehaviorEvalContext createGFContext() {
        return new GFNonEmptyBehaviorEvalContext(this);
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.STATIC;
    }

    /**
     * A fork is built from the same statement context, so it reads getUnderlying() afresh at fork
     * time instead of copying the cube field.
     */
    @Override
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        return new OlapNonEmptyBehaviorEvaluationContext(statementExecutionContext);
    }
}
