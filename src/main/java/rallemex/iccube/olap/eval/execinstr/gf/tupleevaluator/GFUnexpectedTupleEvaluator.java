/*
 * Singleton evaluator whose every value and compute method throws
 * UnexpectedTupleEvaluationException. It is built with no other, so inherited chain lookups such
 * as resolveCells return null and getStaticEvaluator throws a RuntimeException; getCalcValue is
 * not overridden and still runs its supplier.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFCalcMemberEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

import java.util.function.Supplier;

public class GFUnexpectedTupleEvaluator extends GFTupleEvaluator<GFTupleEvaluator<?>> {

  /**
   * Shared instance; the constructor is private, so this is the only one.
   */
  public static GFUnexpectedTupleEvaluator INSTANCE = new GFUnexpectedTupleEvaluator();

  private GFUnexpectedTupleEvaluator() {
    super(null);
  }

  @Override
  public OlapScalarEntity<?> getValue(GFContext context, OlapTuple tuple, boolean noEmptyEvaluation) {
    return onError();
  }

  @Override
  public OlapScalarEntity<?> getValueForNonEmpty(GFContext context, OlapTuple tuple) {
    return onError();
  }

  @Override
  public OlapScalarEntity<?> getFactsValue(GFContext context, OlapTuple miniTuple, boolean noEmptyEvaluation) {
    return onError();
  }

  @Override
  public OlapScalarEntity<?> computeFactsTuple(GFContext context, OlapTuple tuple, boolean noEmptyEvaluation) {
    return onError();
  }

  @Override
  public OlapScalarEntity<?> computeFactsTuple(GFContext context, GFFactsEvalTuple evalTuple, Supplier<OlapScalarEntity> supplier) {
    return onError();
  }

  @Override
  public OlapScalarEntity<?> computeCalcTuple(GFContext context, GFCalcMemberEvalTuple evalTuple) {
    return onError();
  }

  @Override
  public OlapScalarEntity<?> computeCalcTupleFromStatementCache(GFContext context, GFCalcTupleCacheKey tupleKey, Supplier<OlapScalarEntity> supplier) {
    return onError();
  }

  /**
   * The generic return type lets each override write return onError(); the method never returns
   * normally.
   */
  private <T> T onError() {
    throw new UnexpectedTupleEvaluationException();
  }

  /**
   * Unchecked, so it passes through the evaluation methods without throws clauses; the message is
   * always the same.
   */
  public static class UnexpectedTupleEvaluationException extends RuntimeException {

    private static final long serialVersionUID = -6545778907914005606L;

    public UnexpectedTupleEvaluationException() {
      super("unexpected tuple evaluation");
    }
  }
}
