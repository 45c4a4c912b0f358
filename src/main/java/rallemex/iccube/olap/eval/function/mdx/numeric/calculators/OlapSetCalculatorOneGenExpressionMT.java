/*
 * Wraps a generic set calculator so several threads can feed it. Additions, emptiness checks and
 * the final calculate all run under one private lock. The stop ordinal reported by the wrapped
 * calculator is mirrored in a volatile field, so a call for a tuple past it returns before taking
 * the lock. A value of -1 means there is no stop.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric.calculators;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class OlapSetCalculatorOneGenExpressionMT implements OlapSetCalculatorOneGenExpression {

  private final Object LOCK = new Object();
  private final OlapSetCalculatorOneGenExpression underlying;
  /**
   * Copied from the wrapped calculator at construction and refreshed after each locked addition
   * whenever that calculator reports a value other than -1; it is never reset to -1 here.
   */
  private volatile int stopIterationOrdinal;

  //----------------------------------------------------------------------------
  public OlapSetCalculatorOneGenExpressionMT(OlapSetCalculatorOneGenExpression underlying) {
    this.underlying = underlying;
    this.stopIterationOrdinal = underlying.stopIterationOrdinal();
  }

  //----------------------------------------------------------------------------
  @Override
  public int stopIterationOrdinal() {
    return stopIterationOrdinal;
  }

  //----------------------------------------------------------------------------
  @Override
  public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
    // Unlocked shortcut: with a stop ordinal of 5, ordinal 7 is dropped while ordinal 5 itself
    // still goes through. A thread that passes this check can still reach the wrapped calculator
    // after another thread has set the stop.
    if (stopIterationOrdinal != -1 && iTupleOrdinal > stopIterationOrdinal) {
      return;
    }
    synchronized (LOCK) {
      underlying.addNull(setTuple, iTupleOrdinal);
      if (underlying.stopIterationOrdinal() != -1) {
        stopIterationOrdinal = underlying.stopIterationOrdinal();
      }
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
    // Uses the same early exit as addNull, so values and nulls past the stop ordinal are treated
    // alike.
    if (stopIterationOrdinal != -1 && iTupleOrdinal > stopIterationOrdinal) {
      return;
    }
    synchronized (LOCK) {
      underlying.addValue(context, setTuple, iTupleOrdinal, value);
      if (underlying.stopIterationOrdinal() != -1) {
        stopIterationOrdinal = underlying.stopIterationOrdinal();
      }
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isResultEmpty() {
    synchronized (LOCK) {
      return underlying.isResultEmpty();
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public OlapEntity calculate() {
    synchronized (LOCK) {
      return underlying.calculate();
    }
  }
}
