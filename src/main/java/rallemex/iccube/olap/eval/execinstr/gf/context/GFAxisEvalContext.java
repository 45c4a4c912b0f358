/*
 * Base for graph contexts that evaluate an axis. Subclasses supply the dimension filter used when
 * filtering an axis, and may report themselves as sub-selects, which this base never does.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

/**
 * An evaluation context to evaluate an axis.
 */
public abstract class GFAxisEvalContext extends GFContext {

  public GFAxisEvalContext(OlapAxisEvaluationContext evalContext) {
    super(evalContext);
  }

  /**
   * Forwards the set to the statement execution context, so filter information is gathered per
   * statement rather than kept on the axis context.
   */
  public void addFilterByInfo(OlapTupleSet<? extends OlapTuple> res) {
    final OlapMdxStatementExecutionContext sContext = getStatementExecutionContext();
    sContext.addFilterByInfo(res);
  }

  public boolean isSubSelect() {
    return false;
  }

  @Nullable
  public abstract OlapTupleFilter createDimensionFilterForAxisFiltering();
}
