/*
 * Holds the tuples a role is granted and accepts a tuple when it falls under any of them.
 * authorizeTuple appends to a list that getTuples returns directly, and isAccepting walks that
 * list, comparing each entry with the tuple through isAuthorized.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.List;

class OlapRoleFlatSchemaAuthorizedMemberTuples extends OlapRoleFlatSchemaMemberTuples {

  private final List<OlapTuple> authorizedTuples = new ArrayList<>();

  @Override
  boolean isPlus() {
    return true;
  }

  @Override
  void authorizeTuple(OlapTuple tuple) {
    authorizedTuples.add(tuple);
  }

  @Override
  List<OlapTuple> getTuples() {
    return authorizedTuples;
  }

  @Override
  boolean isAccepting(IOlapTuple tuple) {
    // KO tuples pass even when the list is empty; for any other tuple an empty list accepts
    // nothing.
    if (tuple.isKO()) {
      return true;
    }
    for (OlapTuple authorizedTuple : authorizedTuples) {
      if (isAuthorized(authorizedTuple, tuple)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Accepts when the tuple has fewer members than the granted tuple, or lacks one of its
   * hierarchies; otherwise each granted member must be an ancestor of, or the same as, the tuple's
   * member on that hierarchy. Example: a grant of (2020, France) passes (Q1 2020, Paris) but not
   * (Q1 2020, Spain).
   */
  private static boolean isAuthorized(OlapTuple authorizedTuple, IOlapTuple tuple) {
    final int authorizedTupleMC = authorizedTuple.getMemberCount();
    final int tupleMC = tuple.getMemberCount();
    if (tupleMC < authorizedTupleMC) {
      return true;
    }
    boolean authorized = true;
    for (int i = 0; i < authorizedTupleMC; i++) {
      OlapMember authorizedTupleMember = authorizedTuple.getMember(i);
      OlapMember tupleMember = tuple.getMember(authorizedTupleMember.getHierarchy());
      if (tupleMember == null) {
        return true;
      }
      if (!authorizedTupleMember.isAncestorOrSame(tupleMember)) {
        // The loop keeps going after a mismatch, so a later hierarchy missing from the tuple still
        // turns the result into acceptance.
        authorized = false;
      }
    }
    return authorized;
  }
}
