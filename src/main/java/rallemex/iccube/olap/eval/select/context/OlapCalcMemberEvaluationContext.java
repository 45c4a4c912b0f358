/*
 * Evaluation context for calculated-member formulas, built around the context the member is
 * evaluated in. Cell-related queries, static-ness and tuple visibility are delegated to that
 * wrapped context. A function call is accepted only if both this context and the wrapped one
 * accept it. The cube is replaced by its underlying cube. Set filtering here uses schema
 * permissions plus, for EXISTING, the sub-select and slicer filters, with no slicer filter for set
 * filtering. Forking for parallel lambdas forks the wrapped context and wraps the result again.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapChainTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;
import rallemex.iccube.olap.eval.subselect.dimension.OlapCurrentTupleFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCalcMemberEvaluationContext extends OlapEvaluationContext {
  /**
   * VisualTotals is forbidden in calculated members regardless of where the member is evaluated.
   */
  private final static Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.<Class<? extends OlapFunction>>asList(
          OlapVisualTotalsFunction.class));

  private final OlapEvaluationContext vcontext;
  private final OlapCube cube;

  public OlapCalcMemberEvaluationContext(OlapEvaluationContext vcontext) {
    super(vcontext);

    this.vcontext = vcontext;
    // The cube is captured from the wrapped context's statement at construction; getCube returns
    // its underlying cube, not this one.
    this.cube = vcontext.statementExecutionContext.getCube();
  }

  @Override
  public OlapEvaluationContextKind getKind() {
    return OlapEvaluationContextKind.CALC_MEMBER;
  }

  @Override
  public String getUsage() {
    // Nests the wrapped usage, so a member evaluated in a cell context reports "calculated member
    // (cell)".
    return "calculated member (" + vcontext.getUsage() + ")";
  }

  @Override
  public boolean isDimensionalityCheck() {
    OlapProperties props = getRequestProperties();

    return props.isDimensionalityCheck();
  }

  @Override
  public boolean isCellEvaluation() {
    return vcontext.isCellEvaluation();
  }

  @Override
  public boolean isCellPropertyRequested(OlapCellProperty property) {
    return vcontext.isCellPropertyRequested(property);
  }

  @Override
  public OlapTuple getCellTupleForDrillthrough() {
    return vcontext.getCellTupleForDrillthrough();
  }

  @Override
  public boolean isAcceptingFunctionCall(OlapFunction function) {
    // A function must pass both this context's forbidden list and the wrapped context's checks;
    // either one rejecting it rejects the call.
    return super.isAcceptingFunctionCall(function) && vcontext.isAcceptingFunctionCall(function);
  }

  @Override
  protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
    return FORBIDDEN_FUNCTIONS;
  }

  @Override
  public OlapCalcMemberEvaluationContext asCalcMemberContext() {
    return this;
  }

  @Override
  public OlapCube getCube() {
    return cube.getUnderlying();
  }

  @Override
  public @Nullable OlapSlicerFilter getSlicerTupleFilterForSetFiltering() {
    // Returning null means no slicer filter is applied when filtering sets inside a calculated
    // member.
    return null;
  }

  @Override
  public @Nullable OlapChainMemberFilter createChainMemberFilter() {
    // Only the schema permissions filter is chained here, so no other member filter applies inside
    // calculated members.
    return OlapChainMemberFilter.create(getSchemaPermissionsMemberFilter());
  }

  @Override
  public @Nullable OlapChainTupleFilter createChainTupleFilter() {
    return OlapChainTupleFilter.create(getSchemaPermissionsMemberTupleFilter());
  }

  @Override
  public @Nullable OlapChainTupleFilter createChainTupleFilterForExisting(@Nullable OlapCurrentTupleFilter currentTupleFilterForExisting) {
    // For EXISTING, the current-tuple filter is chained with the sub-select filter of the captured
    // cube and the slicer filter.
    return OlapChainTupleFilter.create(createCurrentTupleFilterForExisting(currentTupleFilterForExisting), cube.getSubSelectTupleFilter(), getSlicerTupleFilter());
  }

  @Override
  public boolean isStatic() {
    return vcontext.isStatic();
  }

  @Override
  public GFEvalTupleVisibility getEvalTupleVisibility() {
    return vcontext.getEvalTupleVisibility();
  }

  @Override
  public final OlapEvaluationContext forkForParallelLambdaProcessing() {
    return new OlapCalcMemberEvaluationContext(vcontext.forkForParallelLambdaProcessing());
  }

  @Override
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    throw new RuntimeException("internal error: inconsistent parallel lambda processing ( " + getUsage() + " )");
  }
}
