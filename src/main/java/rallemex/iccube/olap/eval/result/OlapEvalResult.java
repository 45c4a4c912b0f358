/*
 * Collects the cells of a non-tidy evaluation, keyed by their per-axis position arrays, together
 * with the tuple seen at each axis position, then turns them into compact axes. Axis and cell
 * additions may arrive from several threads, and every read and write of the shared maps happens
 * under one lock. When any axis is NON EMPTY, empty cells are not stored, and the positions of
 * non-empty cells are recorded for each axis. computeAxesContent is meant to run after all
 * additions: it orders each axis by position and builds Axes, which maps original positions to
 * compact indexes and back.
 */
package rallemex.iccube.olap.eval.result;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.xmla.CdXmlaCellOrdinalHelper;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.scalar.OlapCellMeasureVectorScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapEvalResult<TUPLE> extends OlapOtherNonScalarAbstractEntity
    implements IOlapEvalResult<TUPLE> {

  /**
   * Per-axis set of positions that hold at least one non-empty cell; it is a set, so a position
   * reached by many cells counts once.
   */
  private static class NonEmptyValueMarker {
    final int axis;
    final Set<Integer> nonEmptyValueMarkers;

    NonEmptyValueMarker(int axis) {
      this.axis = axis;
      this.nonEmptyValueMarkers = new HashSet<>();
    }

    void set(int Si) {
      this.nonEmptyValueMarkers.add(Si);
    }

    int cardinality() {
      return this.nonEmptyValueMarkers.size();
    }

    <TUPLE> void createNonEmptyAxis(List<TUPLE> axisTuples, List<Integer> axisSiMappings,
        AxisTuples<TUPLE> axisNonEmptyTuples) {
      // On a NON EMPTY axis, the marked positions and the stored tuples are both filled only by
      // non-empty cells, so their counts must agree; a mismatch throws.
      var bitsCount = cardinality();
      var tuplesCount = axisNonEmptyTuples.size();
      if (bitsCount != tuplesCount) {
        throw new RuntimeException("internal error: inconsistent axis ("
            + this.axis + ") content [" + bitsCount + "][" + tuplesCount + "]");
      }

      // Positions are sorted so the compact axis keeps position order; e.g. marks {5, 2} yield
      // tuples [t2, t5] and mappings [2, 5].
      List<Integer> nonEmptySIs = new ArrayList<>(this.nonEmptyValueMarkers);
      Collections.sort(nonEmptySIs);

      for (Integer nonEmptySi : nonEmptySIs) {
        var tuple = axisNonEmptyTuples.get(nonEmptySi.intValue());
        if (tuple == null) {
          throw new RuntimeException("internal error: missing axis ("
              + this.axis + ") tuple (" + nonEmptySi + ")");
        }

        axisTuples.add(tuple);
        axisSiMappings.add(nonEmptySi);
      }
    }
  }

  /**
   * Tuples of one axis keyed by position; a later put for the same position replaces the earlier
   * tuple.
   */
  private static class AxisTuples<TUPLE> {
    final int axis;
    final Map<Integer, TUPLE> tuples;

    AxisTuples(int axis) {
      this.axis = axis;
      this.tuples = new HashMap<>();
    }

    int size() {
      return this.tuples.size();
    }

    TUPLE get(int Si) {
      return this.tuples.get(Si);
    }

    /**
     * A regular axis must hold every position from 0 to size-1; a gap such as keys {0, 2} gives
     * size 2, so the loop throws at position 1.
     */
    void createRegularAxis(List<TUPLE> axisTuples, List<Integer> axisSiMappings) {
      var tuplesCount = size();
      for (int Si = 0; Si < tuplesCount; Si++) {
        var tuple = this.tuples.get(Si);
        if (tuple == null) {
          throw new RuntimeException("internal error: missing axis ("
              + this.axis + ") tuple (" + Si + ")");
        }

        axisTuples.add(tuple);
        axisSiMappings.add(Si);
      }
    }

    void put(int Si, TUPLE tuple) {
      this.tuples.put(Si, tuple);
    }
  }

  /**
   * Final axis content: the compact tuple list of each axis plus the mappings between original
   * positions and compact indexes.
   */
  public static class Axes<TUPLE> {
    private final List<TUPLE> [] axes;
    private final Int2IntOpenHashMap[] SiMappings;
    private final Int2IntOpenHashMap[] reverseSiMappings;
    private final CdXmlaCellOrdinalHelper ordinals;

    /**
     * The mappings and the ordinal helper are all built from the position lists, so each axis size
     * equals the length of its list.
     */
    public Axes(List<TUPLE>[] axes, List<Integer>[] SiMappings) {
      this.axes = axes;
      this.SiMappings = new Int2IntOpenHashMap[SiMappings.length];
      this.reverseSiMappings = new Int2IntOpenHashMap[SiMappings.length];
      for (var idx = 0; idx < SiMappings.length; idx++) {
        this.SiMappings[idx] = setupSiMapping(SiMappings[idx]);
        this.reverseSiMappings[idx] = setupReverseSiMapping(SiMappings[idx]);
      }

      var sizes = new int[SiMappings.length];
      for (var idx = 0; idx < sizes.length; idx++) {
        sizes[idx] = SiMappings[idx].size();
      }
      this.ordinals = new CdXmlaCellOrdinalHelper(sizes);
    }

    /**
     * Maps original position to compact index; the list [2, 5] gives {2:0, 5:1}.
     */
    private Int2IntOpenHashMap setupSiMapping(List<Integer> SiMapping) {
      var mapping = new Int2IntOpenHashMap();
      var size = SiMapping.size();
      for (var idx = 0; idx < size; idx++) {
        mapping.put(SiMapping.get(idx).intValue(), idx);
      }

      return mapping;
    }

    /**
     * Inverse of setupSiMapping; the list [2, 5] gives {0:2, 1:5}.
     */
    private Int2IntOpenHashMap setupReverseSiMapping(List<Integer> SiMapping) {
      var mapping = new Int2IntOpenHashMap();
      var size = SiMapping.size();
      for (var idx = 0; idx < size; idx++) {
        mapping.put(idx, SiMapping.get(idx).intValue());
      }

      return mapping;
    }

    public List<TUPLE> getAxis(int idx) {
      return this.axes[idx];
    }

    public Int2IntOpenHashMap getSiMapping(int idx) {
      return this.SiMappings[idx];
    }

    public CdXmlaCellOrdinalHelper getOrdinals() {
      return this.ordinals;
    }

    /**
     * Entry idx is looked up in the mapping of axis idx, so the array must not be longer than the
     * axis count; with axis 0 mapped {2:0, 5:1}, [5, ...] becomes [1, ...].
     */
    public int[] convert(int[] Si) {
      var newSi = new int[Si.length];
      for (var idx = 0; idx < newSi.length; idx++) {
        newSi[idx] = convert(this.SiMappings[idx], Si[idx]);
      }
      return newSi;
    }

    /**
     * Turns compact indexes back into original positions, axis by axis.
     */
    public int[] reverseConvert(int[] Si) {
      var newSi = new int[Si.length];
      for (var idx = 0; idx < newSi.length; idx++) {
        newSi[idx] = convert(this.reverseSiMappings[idx], Si[idx]);
      }
      return newSi;
    }

    /**
     * A position with no mapping, such as one whose cells were all empty on a NON EMPTY axis,
     * throws instead of returning the map's default value.
     */
    public static int convert(Int2IntOpenHashMap mapping, int Si) {
      if (!mapping.containsKey(Si)) {
        throw new CdProgrammingException("inconsistent Si conversion [" + Si + "]");
      }

      return mapping.get(Si);
    }
  }

  /**
   * Callback for processValues, called once per stored cell with its position key and its value.
   */
  public interface ValueProcessor {
    void process(OlapEvalResultSi si,  OlapEvalResultCellValue cellValue);
  }

  /**
   * Guards axesTuples, nonEmptyValueMarkers and cellValues for callers on different threads.
   */
  private final Object globalLOCK = new Object();
  /**
   * Cap on stored cells; any negative value disables the check.
   */
  private final int cellCountMax;
  private final int axisCount;
  /**
   * One flag per axis; its length sets the axis count.
   */
  private final boolean [] axesWithNonEmpty;
  private final AxisTuples<TUPLE>[] axesTuples;
  /**
   * Null when no axis is NON EMPTY; in that case empty cells are kept in cellValues.
   */
  @Nullable
  private final NonEmptyValueMarker[] nonEmptyValueMarkers;
  private final Map<OlapEvalResultSi, OlapEvalResultCellValue> cellValues;

  public OlapEvalResult(int cellCountMax, boolean [] axesWithNonEmpty) {
    this.cellCountMax = cellCountMax;

    this.axisCount = axesWithNonEmpty.length;
    this.axesWithNonEmpty = axesWithNonEmpty;
    this.axesTuples = new AxisTuples[this.axisCount];
    for (int axis = 0; axis < this.axisCount; axis++) {
      this.axesTuples[axis] = new AxisTuples<TUPLE>(axis);
    }

    var hasNonEmpty = false;
    for (var withNonEmpty : axesWithNonEmpty) {
      if (withNonEmpty) {
        hasNonEmpty = true;
        break;
      }
    }

    if (hasNonEmpty) {
      this.nonEmptyValueMarkers = new NonEmptyValueMarker[this.axisCount];
      for (int axis = 0; axis < this.axisCount; axis++) {
        this.nonEmptyValueMarkers[axis] = new NonEmptyValueMarker(axis);
      }
    } else {
      this.nonEmptyValueMarkers = null;
    }

    this.cellValues = new HashMap<>();
  }

  @Override
  public boolean isForTidyEvaluation() {
    return false;
  }

  @Override
  public String getFriendlyTypeName() {
    return "cells";
  }

  @Override
  public void addAxisTuples(int axis, List<TUPLE> tuples) {
    // Measure-vector tuples belong to multi-column evaluation and are rejected before any state
    // changes.
    for (var tuple : tuples) {
      if (tuple instanceof OlapTuple) {
        if (((OlapTuple) tuple).isMeasureVector()) {
          throw new RuntimeException("internal error: inconsistent multi-column evaluation");
        }
      }
    }

    synchronized (this.globalLOCK) {
      var axisTuples = this.axesTuples[axis];
      // Only regular axes take tuples here; a NON EMPTY axis gets its tuples solely from non-empty
      // cells in addCellValue.
      for (var Si = 0; Si < tuples.size(); Si++) {
        if (!this.axesWithNonEmpty[axis]) {
          axisTuples.put(Si, tuples.get(Si));
        }
      }
    }
  }

  @Override
  public void addCellValue(IOlapEvaluationExceptionContext eec,
      int rowIndex, TUPLE[] cellTuple, OlapEvalResultCellValue cellValue) {
    // These checks run outside the lock because they read only the arguments.
    for (TUPLE tuple : cellTuple) {
      if (tuple instanceof OlapTuple) {
        if (((OlapTuple) tuple).isMeasureVector()) {
          throw new RuntimeException("internal error: inconsistent multi-column evaluation");
        }
      }
    }

    {
      var scalar = cellValue.getScalarValue();
      if (scalar instanceof OlapCellMeasureVectorScalarEntity) {
        throw new RuntimeException("internal error: inconsistent multi-column evaluation");
      }
    }

    synchronized (this.globalLOCK) {
      var Si = cellValue.getCellSi();
      // For empty cell value and 'Non Empty' axis, a special handling is required
      // as the cell value should not be added in result but computing the axes content
      // will still require the content evaluated
      if ((this.nonEmptyValueMarkers == null)
          || !cellValue.isEmpty()) {
        // The size is checked before the put, so the throw happens once the map already holds more
        // than cellCountMax cells; a put that replaces an existing key is checked too.
        if (this.cellCountMax > -1) {
          if (this.cellValues.size() > this.cellCountMax) {
            throw new OlapEvaluationException(eec,
                OlapErrorCode.SELECT_MAX_CELL_COUNT, this.cellCountMax);
          }
        }

        // A second value for the same position replaces the first, since keys compare by array
        // content.
        this.cellValues.put(Si, cellValue);
      }

      // Marks are set on every axis, though computeAxesContent reads them only for NON EMPTY axes.
      if ((this.nonEmptyValueMarkers != null)
          && !cellValue.isEmpty()) {
        // Flag for processing the non empty value axes
        for (int axis = 0; axis < this.axisCount; axis++) {
          this.nonEmptyValueMarkers[axis].set(Si.getSi()[axis]);
        }
      }

      // Regular axes record the tuple of every cell, empty or not; NON EMPTY axes record only
      // non-empty cells, matching the marks so the count check in createNonEmptyAxis holds.
      for (int axis = 0; axis < this.axisCount; axis++) {
        if (this.axesWithNonEmpty[axis]) {
          if (!cellValue.isEmpty()) {
            this.axesTuples[axis].put(Si.getSi()[axis], cellTuple[axis]);
          }
        } else {
          this.axesTuples[axis].put(Si.getSi()[axis], cellTuple[axis]);
        }
      }

      // Logs progress when the stored count is a multiple of 100000, e.g. at 100000 and 200000
      // cells.
      if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
        var size = this.cellValues.size();
        if (size > 0) {
          if ((size % 100000) == 0) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] cells : " + size);
          }
        }
      }
    }
  }

  public boolean isEmpty() {
    synchronized (this.globalLOCK) {
      return this.cellValues.isEmpty();
    }
  }

  /**
   * Sums the stored positions of all axes.
   */
  public int tupleCount() {
    synchronized (this.globalLOCK) {
      var count = 0;
      for (var axis : this.axesTuples) {
        count += axis.size();
      }
      return count;
    }
  }

  public int cellCount() {
    synchronized (this.globalLOCK) {
      return this.cellValues.size();
    }
  }

  /**
   * Cancellation is polled on every 100th entry, before that entry is processed, so up to 99 more
   * entries can run after a cancel. Iteration follows HashMap order, not position order, and the
   * lock is held across callbacks, so concurrent additions wait.
   */
  public void processValues(IOlapCancellingContext context, ValueProcessor processor) {
    synchronized (this.globalLOCK) {
      var count = 0;
      for (Map.Entry<OlapEvalResultSi, OlapEvalResultCellValue> entry : this.cellValues.entrySet()) {
        count += 1;
        if (((count % 100) == 0)
            && context.isCancelling()) {
          break;
        }

        processor.process(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Builds each axis from the stored tuples and wraps the results in Axes; a missing or
   * inconsistent position throws RuntimeException.
   */
  public Axes<TUPLE> computeAxesContent() {
    synchronized (this.globalLOCK) {
      List<TUPLE>[] axesTuples = new List[this.axisCount];
      List<Integer>[] axesSiMappings = new List[this.axisCount];

      for (int axis = 0; axis < this.axisCount; axis++) {
        var axisTuples = new ArrayList<TUPLE>();
        var axisSiMappings = new ArrayList<Integer>();
        if (this.axesWithNonEmpty[axis]) {
          // NON EMPTY axis
          createNonEmptyAxis(axisTuples, axisSiMappings, axis);
        } else {
          createRegularAxis(axisTuples, axisSiMappings, axis);
        }

        axesTuples[axis] = axisTuples;
        axesSiMappings[axis] = axisSiMappings;
      }

      return new Axes<TUPLE>(axesTuples, axesSiMappings);
    }
  }

  /**
   * nonEmptyValueMarkers is non-null whenever some axis is flagged NON EMPTY, which is the only
   * case that reaches here.
   */
  private void createNonEmptyAxis(List<TUPLE> axisTuples, List<Integer> axisSiMappings, int axis) {
    var axisNonEmptyValueMarkers = this.nonEmptyValueMarkers[axis];
    var axisNonEmptyTuples = this.axesTuples[axis];

    axisNonEmptyValueMarkers.createNonEmptyAxis(axisTuples, axisSiMappings, axisNonEmptyTuples);
  }

  private void createRegularAxis(List<TUPLE> axisTuples, List<Integer> axisSiMappings, int axis) {
    var axisNonEmptyTuples = this.axesTuples[axis];

    axisNonEmptyTuples.createRegularAxis(axisTuples, axisSiMappings);
  }

  /**
   * No MDX text is produced for a cell collection.
   */
  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize)
      throws OlapTruncatedString {
    return "";
  }

  @Override
  public String toStringForDebugger() {
    return getFriendlyTypeName();
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toStringForDebugger();
  }
}
