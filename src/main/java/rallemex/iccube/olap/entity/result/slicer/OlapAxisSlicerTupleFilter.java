/*
 * Wraps another slicer tuple filter and forwards every acceptance and hierarchy query to it,
 * adding a check on the members or tuples it is asked about. If that input uses a hierarchy the
 * wrapped slicer also has, evaluation stops with a SLICER_AXIS_MULTIPLE_HIERARCHY error located at
 * the axis and the slicer in the MDX text. Otherwise the check is marked done and is not run
 * again.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleSlicerFilter;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRanges;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;

import java.util.ArrayList;
import java.util.List;

public class OlapAxisSlicerTupleFilter extends OlapTupleSlicerFilter {
  private final OlapTupleSlicerFilter slicer;
  private final OlapAxisInstr axisForSlicerHierarchyUsageAssertion;
  /**
   * Volatile, so a thread that sees true skips the check; two threads may both run it before
   * either sets the flag, and that only repeats the same read-only test.
   */
  private volatile boolean slicerHierarchyUsageAssertionDone;

  public OlapAxisSlicerTupleFilter(OlapAxisInstr axisInstr, OlapTupleSlicerFilter slicer) {
    this.slicer = slicer;
    axisForSlicerHierarchyUsageAssertion = axisInstr;
    slicerHierarchyUsageAssertionDone = false;
  }

  @Override
  public String getName() {
    return "slicer-axis-dimension";
  }

  @Override
  public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
    return slicer.isFilteringHierarchy(hierarchy);
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    if (!slicerHierarchyUsageAssertionDone) {
      // The member is passed where an IOlapTuple is expected, so it is checked through its tuple
      // view, member by member.
      assertSlicerHierarchyUsage(member);
    }
    return slicer.isAccepting(member);
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    if (!slicerHierarchyUsageAssertionDone) {
      assertSlicerHierarchyUsage(tuple);
    }
    return slicer.isAccepting(tuple);
  }

  private void assertSlicerHierarchyUsage(IOlapTuple tuple) {
    int count = tuple.getMemberCount();
    OlapMember member;
    for (int idx = 0; idx < count; idx++) {
      member = tuple.getMember(idx);

      // Any member whose hierarchy the wrapped slicer also holds throws, so the flag below is set
      // only after an input passes; a failing input leaves it false, and the next call checks
      // again.
      if (slicer.hasHierarchy(member.getHierarchy())) {
        throwException(member);
      }
    }

    slicerHierarchyUsageAssertionDone = true;
  }

  private void throwException(OlapMember member) {
    OlapSlicerInstr slicerInstr = getSlicerInstr();

    List<OlapInstrLocationRange> ranges = new ArrayList<>();

    // The axis range comes first when an axis is present; the slicer range is always added, so the
    // list holds one or two entries.
    if (axisForSlicerHierarchyUsageAssertion != null) {
      ranges.add(axisForSlicerHierarchyUsageAssertion.getLocationRange());
    }

    ranges.add(slicerInstr.getLocationRange());

    // The MDX text and its hash are taken from the slicer's range, so both highlighted ranges are
    // reported against that text.
    OlapErrorLocation axisRanges = new OlapInstrLocationRanges(slicerInstr.getLocationRange().mdx()
                                                             , slicerInstr.getLocationRange().mdxHash()
                                                             , ranges);

    String hierarchyName = ONames.uname4Log(member.getHierarchy());

    OlapError<OlapErrorLocation, OlapErrorCode> error = new OlapError<>(axisRanges
                                                                      , OlapErrorCode.SLICER_AXIS_MULTIPLE_HIERARCHY
                                                                      , hierarchyName);

    throw new OlapEvaluationException(error);
  }

  @Override
  public boolean hasHierarchy(OlapHierarchy hierarchy) {
    return slicer.hasHierarchy(hierarchy);
  }

  @Override
  public OlapSlicerInstr getSlicerInstr() {
    return slicer.getSlicerInstr();
  }
}
