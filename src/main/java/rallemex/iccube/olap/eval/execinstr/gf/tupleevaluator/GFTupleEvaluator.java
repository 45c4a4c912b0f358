/*
 * Abstract base for tuple evaluators linked into a chain through other, each delegating upward
 * until one answers. resolveCells, resolveMiniTupleEvaluator and getStaticEvaluator follow other
 * and, at the chain's end, yield null or, for getStaticEvaluator, throw, unless a subclass
 * overrides them. Subclasses supply value lookup and facts and calculated-tuple computation;
 * getCalcValue by default just runs the supplier.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFCalcMemberEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public abstract class GFTupleEvaluator<EVALUATOR extends GFTupleEvaluator> {

  protected final @Nullable EVALUATOR other;
  protected final @Nullable GFCellsTupleEvaluator cells;

  public GFTupleEvaluator(@Nullable EVALUATOR other) {
    this.other = other;
    // resolveCells is overridable and runs here in the constructor, so an override sees its
    // subclass's fields before they are assigned; the result is fixed for the evaluator's
    // lifetime.
    this.cells = resolveCells();
  }

  public boolean isAcceptingParallelLambdaProcessing() {
    return true;
  }

  protected @Nullable GFCellsTupleEvaluator resolveCells() {
    if (other != null) {
      return other.resolveCells();
    }
    return null;
  }

  protected @Nullable GFMiniTupleEvaluator resolveMiniTupleEvaluator() {
    if (other != null) {
      return other.resolveMiniTupleEvaluator();
    }
    return null;
  }

  /**
   * A chain whose last evaluator does not override this ends in the exception, which names that
   * evaluator's class.
   */
  public GFStaticTupleEvaluator getStaticEvaluator() {
    if (other != null) {
      return other.getStaticEvaluator();
    }
    throw new RuntimeException("internal error: missing static tuple evaluator [" + this.getClass().getSimpleName() + "]");
  }

  public abstract OlapScalarEntity getValue(GFContext context, OlapTuple tuple, boolean noEmptyEvaluation);

  public abstract OlapScalarEntity getValueForNonEmpty(GFContext context, OlapTuple tuple);

  public abstract OlapScalarEntity getFactsValue(GFContext context, OlapTuple miniTuple, boolean noEmptyEvaluation);

  /**
   * No caching here: each call runs the supplier once and returns its result.
   */
  public OlapScalarEntity getCalcValue(GFContext context, OlapTuple miniTuple, Supplier<OlapScalarEntity> supplier) {
    OlapScalarEntity value = supplier.get();
    return value;
  }

  /**
   * The two FromParent defaults throw; an evaluator whose lookups reach them must override them.
   */
  protected OlapScalarEntity getFactsValueFromParent(GFContext context, OlapTuple miniTuple, boolean noEmptyEvaluation) {
    throw new RuntimeException("internal error: inconsistent lambda evaluation (#getFactsValueFromParent) " + miniTuple);
  }

  protected OlapScalarEntity getCalcValueFromParent(GFContext context, OlapTuple miniTuple, Supplier<OlapScalarEntity> supplier) {
    throw new RuntimeException("internal error: inconsistent lambda evaluation (#getCalcValueFromParent) " + miniTuple);
  }

  public abstract OlapScalarEntity computeFactsTuple(GFContext context, OlapTuple tuple, boolean noEmptyEvaluation);

  public abstract OlapScalarEntity computeFactsTuple(GFContext context, GFFactsEvalTuple evalTuple, Supplier<OlapScalarEntity> supplier);

  public abstract OlapScalarEntity computeCalcTuple(GFContext context, GFCalcMemberEvalTuple evalTuple);

  public abstract OlapScalarEntity computeCalcTupleFromStatementCache(GFContext context, GFCalcTupleCacheKey tupleKey, Supplier<OlapScalarEntity> supplier);
}
