/*
 * Evaluation context for a static category member formula, bound to a cube given by the caller. It
 * reports itself as static with static tuple visibility, forbids the visual-totals function, and
 * rejects every dynamic category reference with an evaluation error naming the identifier. Forks
 * for parallel lambda processing reuse the same statement context and cube.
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
import rallemex.iccube.olap.eval.execinstr.gf.context.GFStaticCategoryMemberEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapStaticCategoryMemberFormulaEvaluationContext extends OlapCategoryMemberFormulaEvaluationContext {
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS =
      new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  /**
   * Supplied by the caller and returned by getCube, so evaluation uses it rather than the
   * statement context's cube.
   */
  private final OlapCube cube;

  public OlapStaticCategoryMemberFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
    super(scontext);
    this.cube = cube;
  }

  @Override
  public String getUsage() {
    return "static category member";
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
    // Always throws: a static category member formula may not depend on a dynamic category, and
    // the error names the identifier with the usage "static category member".
    throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE,
                                      id.asString(),
                                      getUsage());
  }

  @Override
  public GFContext createGFContext() {
    return new GFStaticCategoryMemberEvalContext(this);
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
    // A fork shares the statement context and cube but is a separate instance, so per-evaluation
    // state is not shared between parallel lambdas.
    return new OlapStaticCategoryMemberFormulaEvaluationContext(statementExecutionContext, cube);
  }
}
