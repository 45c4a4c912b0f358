/*
 * Abstract base for evaluating a standalone expression against a statement context that has a cube
 * select; subclasses supply getUsage and getCube. It passes false as the second super-constructor
 * argument. It forbids OlapVisualTotalsFunction, always reports itself static with STATIC tuple
 * visibility, and creates a GFExprEvalContext bound to itself.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFExprEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapExpressionEvaluationContext extends OlapEvaluationContext {
    /**
     * One static set shared by every subclass instance and returned directly by
     * getForbiddenFunctions.
     */
    private final static Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));

    public OlapExpressionEvaluationContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
        // The constructor accepts only a statement context with a cube select, which is narrower
        // than the parameter of the sibling evaluation contexts.
        super(scontext, false);
    }

    @Override
    abstract public String getUsage();

    @Override
    protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
        return FORBIDDEN_FUNCTIONS;
    }

    @Override
    abstract public OlapCube getCube();

    @Override
    public GFContext createGFContext() {
        // Subclasses get this GF context unless they override this method.
        return new GFExprEvalContext(this);
    }

    @Override
    public boolean isStatic() {
        // Together with STATIC visibility below, marks every expression evaluation as static; a
        // subclass needing dynamic behaviour must override both.
        return true;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.STATIC;
    }
}
