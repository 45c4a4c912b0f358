/*
 * Evaluation context for the slicer of a SELECT, working on the underlying cube of the statement's
 * cube. It is always static, rejects the visual-totals function, and turns any dynamic category
 * reference into an evaluation error. Parallel forks rebuild it from the same statement context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFSlicerEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapSlicerEvaluationContext extends OlapEvaluationContext {
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS =
      new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  private final OlapCube cube;

  public OlapSlicerEvaluationContext(OlapSelectStatementExecutionContext scontext, boolean isInSubQuery) {
    super(scontext, isInSubQuery);
    // The cube is the statement cube's getUnderlying() result, read once at construction, so a
    // later change to the statement cube is not seen here.
    this.cube = scontext.getCube().getUnderlying();
  }

  @Override
  public String getUsage() {
    return "slicer";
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
  public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
    // Any dynamic category in a slicer is an error; the message carries the identifier and the
    // usage label "slicer".
    throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE,
                                      id.asString(),
                                      getUsage());
  }

  @Override
  public GFContext createGFContext() {
    return new GFSlicerEvalContext(this);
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
    // The fork re-reads the underlying cube from the statement context and keeps this context's
    // in-sub-query flag.
    return new OlapSlicerEvaluationContext((OlapSelectStatementExecutionContext) statementExecutionContext, isInSubQuery());
  }
}
