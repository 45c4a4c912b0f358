/*
 * Collects counters and cache figures while one MDX statement is evaluated. Evaluation code calls
 * the on... methods to count tuple aggregations and set evaluators and to record cache statistics.
 * registerAxes stores which axes use fast non-empty, and the getters expose the totals. The
 * counters are atomic and the two maps concurrent. merge folds another instance's tuple-aggregate
 * counts into this one.
 */
package rallemex.iccube.olap.eval.select.statistics;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellAxis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Olap statement evaluation statistics info
 *
 */
public class OlapMdxStatementEvalStatistics {

  /**
   * Incremented for each aggregated tuple and lowered by onTupleAggregateDecrement, so it can move
   * in both directions.
   */
  private final AtomicLong tupleAggregateCount = new AtomicLong(0L);
  private final AtomicLong tupleAggregateSetCount = new AtomicLong(0L);
  private final AtomicLong setEvaluatorCount = new AtomicLong(0L);

  /**
   * Holds one entry per onCellsCached call, in call order; the getter returns this list itself.
   */
  private final List<CellCache> cellCaches = new ArrayList<CellCache>();
  private final Map<String, CalcMemberCache> calcMemberCaches = new ConcurrentHashMap<String, CalcMemberCache>();
  /**
   * Maps an axis index to its fast non-empty flag, as set by registerAxes.
   */
  private final Map<Integer, Boolean> fastNonEmptyApplied = new ConcurrentHashMap<Integer, Boolean>();

  public void registerAxes(OlapCellAxis[] axes) {
    for (int ii = 0; ii < axes.length; ii++) {
      OlapCellAxis axis = axes[ii];
      // The array index becomes the axis number read by isFastNonEmptyApplied; registering again
      // overwrites earlier flags for the same indexes.
      this.fastNonEmptyApplied.put(ii, axis.isFastNonEmpty());
    }
  }

  public void merge(OlapMdxStatementEvalStatistics from) {
    // Only the two tuple-aggregate counters are added; the evaluator count, the caches and the
    // axis flags of from are left out.
    this.tupleAggregateCount.addAndGet(from.tupleAggregateCount.get());
    this.tupleAggregateSetCount.addAndGet(from.tupleAggregateSetCount.get());
  }

  public void onCellsCached(long size, long get, long miss) {
    this.cellCaches.add(new CellCache(size, get, miss));
  }

  public List<CellCache> cellCaches() {
    return this.cellCaches;
  }

  public void onCalcMemberCached(OlapCalculatedMember member, long size, long get, long miss) {
    String uniqueName = member.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    // Entries are keyed by unique name, so a second report for the same member replaces the first
    // rather than adding to it.
    this.calcMemberCaches.put(uniqueName, new CalcMemberCache(uniqueName, member.getNameX(), size, get, miss));
  }

  public Map<String, CalcMemberCache> calcMemberCaches() {
    return this.calcMemberCaches;
  }

  public void onTupleAggregateDecrement() {
    this.tupleAggregateCount.decrementAndGet();
  }

  public void onTupleAggregate(GFFactsEvalTuple tuple, OlapMeasureMember measure) {
    // Only counts the call; the tuple and measure arguments are not read.
    this.tupleAggregateCount.incrementAndGet();
  }

  public long tupleAggregateCount() {
    return this.tupleAggregateCount.get();
  }

  public void onTupleAggregateSet(IOlapMembers iTuple, GFFactsEvalTuple tuple, OlapMeasureMember measure) {
    this.tupleAggregateSetCount.incrementAndGet();
  }

  public long tupleAggregateSetCount() {
    return this.tupleAggregateSetCount.get();
  }

  public void onSetEvaluatorCreated() {
    this.setEvaluatorCount.incrementAndGet();
  }

  public long setEvaluatorCount() {
    return this.setEvaluatorCount.get();
  }

  public boolean isFastNonEmptyApplied(int axis) {
    // An axis that was never registered yields null and so reports false.
    Boolean applied = this.fastNonEmptyApplied.get(axis);
    return applied != null && applied.booleanValue();
  }

  /**
   * Holds the size, get and miss counts of one cell cache, as reported to onCellsCached.
   */
  public static class CellCache {
    public long size;
    public long get;
    public long miss;

    public CellCache(long size, long get, long miss) {
      this.size = size;
      this.get = get;
      this.miss = miss;
    }
  }

  public static class CalcMemberCache {
    public final String uniqueName;
    public final String name;
    public long size;
    public long get;
    public long miss;

    public CalcMemberCache(String uniqueName, String name, long size, long get, long miss) {
      this.uniqueName = uniqueName;
      this.name = name;
      this.size = size;
      this.get = get;
      this.miss = miss;
    }
  }
}
