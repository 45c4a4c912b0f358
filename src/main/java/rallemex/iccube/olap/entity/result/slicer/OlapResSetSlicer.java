/*
 * Slicer built from a set of tuples, where a single current member per hierarchy exists only if
 * all tuples agree on it. getMember and getMeasure scan every tuple and throw
 * SLICER_SET_CURRENT_MEMBER as soon as two tuples differ. assertConsistency rejects calculated
 * members and more than one distinct measure. forEachMember walks the members of each tuple in
 * list order.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class OlapResSetSlicer extends OlapResSlicer {
  public OlapResSetSlicer(OlapEvaluationContext context
                        , OlapSlicerInstr slicerInstr
                        , List<OlapTuple> tupleList
                        , boolean membersCrossjoin) {
    super(context, slicerInstr, tupleList, membersCrossjoin);
  }

  @Nullable
  @Override
  public OlapMember getMember(OlapInstrExecutionContext context, OlapHierarchy hierarchy) {
    OlapMember member = null;

    // Only the first tuple is tested for the hierarchy; when it lacks that hierarchy, null is
    // returned without scanning the others.
    if (firstTuple.hasMember(hierarchy)) {
      for (OlapTuple tuple : getTupleList()) {
        OlapMember xmember = tuple.getMember(hierarchy);

        // The first tuple's member is kept as the reference and each later one must equal it; for
        // example [2020],[2020] yields [2020], while [2020],[2021] throws.
        if (member == null) {
          member = xmember;
        } else {
          if (!member.equals(xmember)) {
            OlapNameContext nameContext = context.getNameContext();
            throw new OlapEvaluationException(context
                                            , OlapErrorCode.SLICER_SET_CURRENT_MEMBER
                                            , hierarchy.getUniqueName(nameContext));
          }
        }
      }
    }

    return member;
  }

  @Nullable
  @Override
  public OlapMeasureMember getMeasure(IOlapEvaluationExceptionContext context) {
    OlapMeasureMember measure = null;

    for (OlapTuple tuple : getTupleList()) {
      // Each tuple contributes only its first measure member, and tuples without one are skipped,
      // so a set where only some tuples name a measure still returns that measure.
      OlapMeasureMember tupleMeasure = null;

      for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
        OlapMember member = tuple.getMember(ii);
        if (member instanceof OlapMeasureMember) {
          tupleMeasure = (OlapMeasureMember) member;
          break;
        }
      }

      if (tupleMeasure != null) {
        if (measure == null) {
          measure = tupleMeasure;
        } else {
          if (!measure.equals(tupleMeasure)) {
            // The error names the hierarchy of the measure kept so far, not the one that differed.
            OlapHierarchy hierarchy = measure.getHierarchy();
            OlapNameContext nameContext = context.getNameContext();
            throw new OlapEvaluationException(context
                                            , OlapErrorCode.SLICER_SET_CURRENT_MEMBER
                                            , hierarchy.getUniqueName(nameContext));
          }
        }
      }
    }
    return measure;
  }

  @Override
  public void assertConsistency(OlapInstrExecutionContext context) {
    // Consistency here covers only calculated members and measures; differing members of other
    // hierarchies are not rejected at this point.
    assertMeasuresAndCalcMembersConsistency(context);
  }

  @Override
  public void forEachMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
    // Members reach the consumer tuple by tuple, first tuple first, each passing through the same
    // filter.
    for (int i = 0; i < getTupleList().size(); i++) {
      OlapTuple tuple = getTupleList().get(i);
      tuple.forEach(consumer, filter);
    }
  }

  // A slicer set may hold no calculated member and at most one distinct measure.
  private void assertMeasuresAndCalcMembersConsistency(OlapInstrExecutionContext context) {
    OlapMember prevMeasure = null;
    // Uses the tuple's own getMeasureMember rather than scanning for the first measure as
    // getMeasure does; the calculated-member test runs first, so such a tuple fails with
    // SLICER_AGGREGATION_CALC_MEMBERS even if its measure also clashes.
    for (OlapTuple tuple : getTupleList()) {
      if (tuple.hasCalcMember()) {
        throw new OlapEvaluationException(context, OlapErrorCode.SLICER_AGGREGATION_CALC_MEMBERS);
      }
      OlapMember member = tuple.getMeasureMember();
      if (member != null) {
        if (prevMeasure != null) {
          if (!prevMeasure.equals(member)) {
            throw new OlapEvaluationException(context, OlapErrorCode.SLICER_AGGREGATION_MEASURES);
          }
        } else {
          prevMeasure = member;
        }
      }
    }
  }
}
