/*
 * Gathers the calculated members of a GFEvalTuple, with each one's origin, into two parallel
 * arrays kept in tuple order, and serves them by position next to the tuple itself. Members are
 * scanned only when the tuple has a highest-priority member; otherwise, or when no member is
 * calculated, both arrays stay null and the count reads zero.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTuple;

import org.jetbrains.annotations.Nullable;

public class GFMiniTupleEvaluatorInitialContext {

  private final GFEvalTuple evalTuple;
  private final @Nullable OlapCalculatedMember[] cMembers;
  private final @Nullable OlapMemberOrigin[] cMembersOrigin;

  public GFMiniTupleEvaluatorInitialContext(GFEvalTuple evalTuple) {
    this.evalTuple = evalTuple;
    int cmCount = 0;
    // A first pass only counts, so the arrays get their exact size: four members with positions 1
    // and 3 calculated give arrays of length 2.
    if (evalTuple.getHighestPriorityMember() != null) {
      int evalTupleSize = evalTuple.getMemberCount();
      for (int ii = 0; ii < evalTupleSize; ii++) {
        OlapMember member = evalTuple.getMember(ii);
        if (member.isCalculated()) {
          cmCount++;
        }
      }
    }
    if (cmCount > 0) {
      cMembers = new OlapCalculatedMember[cmCount];
      cMembersOrigin = new OlapMemberOrigin[cmCount];
      cmCount = 0;
      int evalTupleSize = evalTuple.getMemberCount();
      for (int ii = 0; ii < evalTupleSize; ii++) {
        OlapMember member = evalTuple.getMember(ii);
        if (member.isCalculated()) {
          OlapMemberOrigin memberOrigin = evalTuple.getMemberOrigin(ii);
          // cmCount, reset to zero above, keeps both arrays aligned: in that example slot 0 gets
          // member 1 and the origin read at position 1.
          cMembers[cmCount] = (OlapCalculatedMember) member;
          cMembersOrigin[cmCount] = memberOrigin;
          cmCount++;
        }
      }
    } else {
      cMembers = null;
      cMembersOrigin = null;
    }
  }

  public GFEvalTuple getEvalTuple() {
    return evalTuple;
  }

  public int getCalcMemberCount() {
    return cMembers != null ? cMembers.length : 0;
  }

  /**
   * pos must stay below getCalcMemberCount; with a zero count there is no array to index.
   */
  public OlapCalculatedMember getCalcMember(int pos) {
    return cMembers[pos];
  }

  public OlapMemberOrigin getCalcMemberOrigin(int pos) {
    return cMembersOrigin[pos];
  }
}
