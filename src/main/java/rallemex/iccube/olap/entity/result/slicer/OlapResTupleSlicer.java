/*
 * Slicer holding exactly one tuple, as create builds for a one-element list; the constructor
 * rejects any other size with a programming exception. With a single tuple, the member and measure
 * lookups come from it through the base class, there is nothing to check for consistency, and
 * member iteration covers only that tuple.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class OlapResTupleSlicer extends OlapResSlicer {
  public OlapResTupleSlicer(OlapEvaluationContext context
                          , OlapSlicerInstr slicerInstr
                          , List<OlapTuple> tupleList
                          , boolean membersCrossjoin) {
    super(context, slicerInstr, tupleList, membersCrossjoin);
    // The base constructor has already run, so an empty list fails there on get(0) before this
    // check is reached.
    if (tupleList.size() != 1) {
      throw new CdProgrammingException("internal error: unexpected tuple count (" + tupleList.size()
          + ") (expecting:1)");
    }
  }

  @Override
  public void assertConsistency(OlapInstrExecutionContext context) {
    // In the case of a slicer tuple there is no check to do
  }

  @SuppressWarnings("ForLoopReplaceableByForEach")
  @Override
  public void forEachMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
    OlapTuple tuple = getTupleList().get(0);
    tuple.forEach(consumer, filter);
  }
}
