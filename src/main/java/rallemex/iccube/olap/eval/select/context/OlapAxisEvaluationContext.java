/*
 * Base evaluation context for axis expressions of an MDX statement. It keeps the axis instruction
 * and the statement's cube, both fixed at construction. It forbids VisualTotals inside
 * sub-queries. Filter-by information found while evaluating the axis is passed on to the statement
 * execution context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapAxisEvaluationContext extends OlapEvaluationContext {
  /**
   * Functions listed here are reported through getSubQueryForbiddenFunctions when the axis is
   * evaluated inside a sub-query; only VisualTotals is listed.
   */
  private static final Set<Class<? extends OlapFunction>> SUB_QUERY_FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.<Class<? extends OlapFunction>>asList(
          OlapVisualTotalsFunction.class));

  protected final OlapAxisInstr axisInstr;
  private final OlapCube cube;

  public OlapAxisEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapAxisInstr axisInstr, boolean isInSubQuery) {
    super(scontext, isInSubQuery);

    this.axisInstr = axisInstr;
    // The cube is read once from the statement context, so later changes to that context's cube do
    // not affect this axis context.
    this.cube = scontext.getCube();
  }

  @Override
  public String getUsage() {
    return "axis";
  }

  @Override
  protected Set<Class<? extends OlapFunction>> getSubQueryForbiddenFunctions() {
    return SUB_QUERY_FORBIDDEN_FUNCTIONS;
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }

  public OlapAxisInstr getAxisInstr() {
    return axisInstr;
  }

  /**
   * Filter-by results are collected on the statement context, not on the axis, so every axis of
   * the statement adds to the same place.
   */
  public void addFilterByInfo(OlapTupleSet<? extends OlapTuple> res) {
    OlapMdxStatementExecutionContext sContext = getStatementExecutionContext();

    sContext.addFilterByInfo(res);
  }

  /**
   * Read from the request properties on each call instead of being cached, so it follows the
   * current request settings.
   */
  @Override
  public boolean isDimensionalityCheck() {
    OlapProperties props = getRequestProperties();

    return props.isDimensionalityCheck();
  }
}
