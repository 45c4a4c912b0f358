/*
 * Holds the tuples a role is denied and rejects a tuple that falls under any of them.
 * authorizeTuple appends to the list that getTuples returns, and isAccepting tests the tuple
 * against each entry through isDenied, so an empty list accepts everything.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.List;

class OlapRoleFlatSchemaDeniedMemberTuples extends OlapRoleFlatSchemaMemberTuples {

  private final List<OlapTuple> deniedTuples = new ArrayList<>();

  @Override
  boolean isPlus() {
    return false;
  }

  @Override
  void authorizeTuple(OlapTuple tuple) {
    deniedTuples.add(tuple);
  }

  @Override
  List<OlapTuple> getTuples() {
    return deniedTuples;
  }

  @Override
  boolean isAccepting(IOlapTuple tuple) {
    // KO tuples are accepted here whatever the list holds.
    if (tuple.isKO()) {
      return true;
    }
    for (OlapTuple deniedTuple : deniedTuples) {
      if (isDenied(deniedTuple, tuple)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Unlike the granted check, a shorter tuple, or one lacking a denied hierarchy, is not denied;
   * every denied member must be an ancestor of, or the same as, the tuple's member. Example:
   * denying (France) rejects (Paris) but not a tuple without that hierarchy.
   */
  private static boolean isDenied(OlapTuple deniedTuple, IOlapTuple tuple) {
    final int deniedTupleMC = deniedTuple.getMemberCount();
    final int tupleMC = tuple.getMemberCount();
    if (tupleMC < deniedTupleMC) {
      return false;
    }
    for (int i = 0; i < deniedTupleMC; i++) {
      OlapMember deniedTupleMember = deniedTuple.getMember(i);
      OlapMember tupleMember = tuple.getMember(deniedTupleMember.getHierarchy());
      if (tupleMember == null || !deniedTupleMember.isAncestorOrSame(tupleMember)) {
        return false;
      }
    }
    return true;
  }
}
