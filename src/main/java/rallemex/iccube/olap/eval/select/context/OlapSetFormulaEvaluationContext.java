/*
 * Abstract base for evaluating named-set formulas against a cube given explicitly instead of taken
 * from the statement. Subclasses decide whether evaluation is static or dynamic, and the
 * visual-totals function is rejected for all of them.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapSetFormulaEvaluationContext extends OlapEvaluationContext {
  /**
   * Classes in this set may not be called while a set formula is evaluated.
   */
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS =
      new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  protected final OlapCube cube;

  public OlapSetFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
    super(scontext, false);
    this.cube = cube;
    // The check runs after super, so a null cube fails here with a programming error rather than
    // later during evaluation.
    if(cube == null) {
      throw new CdProgrammingException("internal error: missing cube");
    }
  }

  @Override
  public String getUsage() {
    return "(schema) named set";
  }

  public abstract boolean isDynamicSetEvaluation();

  @Override
  protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
    return FORBIDDEN_FUNCTIONS;
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }
}
