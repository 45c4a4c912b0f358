/*
 * Shared per-query state for evaluating a set of cells: the statement context, its cube, the
 * non-empty flag, the requested cell properties and a tuple evaluator bound to this context. The
 * evaluator is initialized once, from the first cell passed to onNewCell. It is notified through
 * onCellValuesProcessed when cell values are done. Contexts for single cells delegate to this
 * object, so many cells can share it.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellsTupleEvaluator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OlapCellsEvaluationContext {
  private final boolean isNonEmptyActive;
  private final GFCellsTupleEvaluator tupleEvaluator;
  private final OlapSelectStatementExecutionContext sContext;
  private final List<OlapCellProperty> requestedCellProperties;
  /**
   * A set copy of the requested properties, used for constant-time membership checks; duplicates
   * in the list collapse here, while the list keeps its order and duplicates.
   */
  private final Set<OlapCellProperty> requestedCellProperties_;
  private final OlapCube cube;
  private final Object initLOCK = new Object();

  /**
   * Volatile so the unlocked read in onNewCell sees the write made inside init by another thread.
   */
  private volatile boolean initialized;

  public OlapCellsEvaluationContext(OlapSelectStatementExecutionContext sContext, boolean isNonEmptyActive, List<OlapCellProperty> requestedCellProperties) {
    this.sContext = sContext;
    // The evaluator receives this context before the remaining fields are assigned.
    this.tupleEvaluator = new GFCellsTupleEvaluator(this);
    this.isNonEmptyActive = isNonEmptyActive;
    this.requestedCellProperties = requestedCellProperties;
    this.requestedCellProperties_ = new HashSet<>(requestedCellProperties);
    this.cube = sContext.getCube();
    this.initialized = false;
  }

  public OlapSelectStatementExecutionContext getStatementContext() {
    return sContext;
  }

  public GFCellsTupleEvaluator getTupleEvaluator() {
    return tupleEvaluator;
  }

  public boolean isNonEmptyActive() {
    return isNonEmptyActive;
  }

  public List<OlapCellProperty> getRequestedCellProperties() {
    return requestedCellProperties;
  }

  public boolean isCellPropertyRequested(OlapCellProperty property) {
    return requestedCellProperties_.contains(property);
  }

  public OlapCube getCube() {
    return cube;
  }

  public void onCellValuesProcessed() {
    tupleEvaluator.onCellValuesProcessed(sContext);
  }

  public void onNewCell(OlapTuple[] cell, int[] si) {
    // Fast path: once initialized, each new cell skips the lock entirely.
    if (!initialized) {
      init(cell, si);
    }
  }

  /**
   * Double-checked under initLOCK, so when several threads race on the first cells the evaluator
   * is initialized only once, with the cell of whichever thread enters first; later calls return
   * without effect.
   */
  private void init(OlapTuple[] cell, int[] si) {
    synchronized (initLOCK) {
      if (initialized) {
        return;
      }

      tupleEvaluator.init(cell);
      // Set only after the evaluator is initialized, so the unlocked check never skips a
      // half-initialized evaluator.
      initialized = true;
    }
  }
}
