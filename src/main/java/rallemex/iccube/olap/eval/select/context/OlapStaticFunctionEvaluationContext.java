/*
 * Evaluation context for schema-level static functions, bound to a caller-supplied cube. It is
 * static with static tuple visibility and creates a static-function GF context. Parallel forks
 * rebuild it with the same statement context and cube.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticFunctionEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * SCHEMA FUNCTION EVALUATION CONTEXT<br>
 * The cube is the one given to the constructor, not the one of the statement execution context.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapStaticFunctionEvaluationContext extends OlapEvaluationContext {
  /**
   * Calls to the visual-totals function are refused inside a static function body.
   */
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS =
      new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  private final OlapCube cube;

  public OlapStaticFunctionEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
    // Passes false for the same constructor flag the slicer context passes as isInSubQuery.
    super(scontext, false);
    this.cube = cube;
  }

  @Override
  public String getUsage() {
    return "(schema) static function";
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
  public GFStaticFunctionEvalContext createGFContext() {
    return new GFStaticFunctionEvalContext(this);
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  @Override
  public GFEvalTupleVisibility getEvalTupleVisibility() {
    return GFEvalTupleVisibility.STATIC;
  }

  @Override
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    // Keeps the constructor's cube in the fork instead of reading it from the statement context
    // again.
    return new OlapStaticFunctionEvaluationContext(statementExecutionContext, cube);
  }
}
