/*
 * Holds a tuple fixed at prepare time and answers every quick conversion request from it without
 * further evaluation. The tuple is either given directly for an identifier or built from member
 * sub-instructions. It also feeds the graph node built by buildGFTree. A tuple that could not be
 * formed travels on as the shared invalid tuple instance.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapInvalidTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.tuple.OlapTupleOrParenInstr;

import org.jetbrains.annotations.Nullable;

public class OlapTuplePreparedInstr extends OlapPreparedInstr<OlapInstr> {

  /**
   * Set exactly once by each constructor, then read by every conversion method and by the graph
   * node.
   */
  private final OlapTuple tuple;

  public OlapTuplePreparedInstr(OlapIdentifierInstr instr, OlapTuple tuple) {
    super(instr);

    this.tuple = tuple;
  }

  /**
   * Resolves each member sub-instruction to a member, in order. The first null result makes the
   * whole tuple the invalid tuple, and the remaining instructions are not resolved; with three
   * instructions where the second yields null, the third is never asked.
   */
  public OlapTuplePreparedInstr(
      OlapTupleOrParenInstr instr, IOlapPrepareContext context, OlapPreparedInstr[] memberInstrs) {
    super(instr);

    final OlapMember[] members = new OlapMember[memberInstrs.length];
    for (int ii = 0; ii < members.length; ii++) {
      members[ii] = memberInstrs[ii].toQuickNullableMember(context);
      if (members[ii] == null) {
        tuple = OlapInvalidTuple.INSTANCE;
        return;
      }
    }

    // Only reached when every member resolved, so the factory always receives a full member array
    // together with the statement's dimensionality cache.
    final OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
    tuple = OlapTupleFactory.instance(context, cache, members);
  }

  public OlapTuple getTuple() {
    return tuple;
  }

  @Override
  public boolean isTuple() {
    return true;
  }

  @Nullable
  @Override
  public Long getSetFastEstimatedSize() {
    // A single tuple, so the estimated set size is exactly one.
    return 1L;
  }

  @Override
  public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
    // Callers are expected to check isQuickToMemberApplicable first. A tuple of two members, for
    // instance, cannot stand for one member and raises a programming error here.
    if (tuple.getMemberCount() != 1) throw new CdShouldNotBeHereProgrammingException();

    return tuple.getMember(0);
  }

  @Override
  public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
    return tuple.getMemberCount() == 1;
  }

  @Override
  public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapTuple toQuickTuple(IOlapPrepareContext context) {
    return tuple;
  }

  @Override
  public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
    // The list-set conversion is declared always applicable, so a tuple whose set form is not a
    // list set breaks that promise and is reported as an internal error.
    final OlapTupleSet asSet = tuple.toSet(context);

    if (asSet instanceof OlapListTupleSet) {
      return (OlapListTupleSet) asSet;
    }

    throw new RuntimeException("internal error: inconsistent tuple-quick-set conversion");
  }

  @Nullable
  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    return new GFTupleNode(markedForValueEvaluation, instr, tuple);
  }
}
