/*
 * Holds a tuple and a measure and renders them for logs as a parenthesised, comma-separated member
 * list. The static helper is shared with OlapMdxEvalSetTuple.
 */
package rallemex.iccube.olap.eval.select.statistics;

import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;

public class OlapMdxEvalTuple {

  private final IOlapMembers tuple;
  private final OlapMeasureMember measure;

  public OlapMdxEvalTuple(IOlapMembers tuple, OlapMeasureMember measure) {
    this.tuple = tuple;
    this.measure = measure;
  }

  static void toString(StringBuilder sb, OlapMember member) {
    // The buffer starts with "(", so a length above 1 means a member is already written. For
    // example "(A" becomes "(A,B", while the first member gets no comma.
    if (sb.length() > 1) {
      sb.append(",");
    }
    // An All member is written as its hierarchy name, a dot, then the member name.
    if (member.isAll()) {
      sb.append(ONames.name4Log(member.getHierarchy()));
      sb.append(".");
    }
    sb.append(ONames.name4Log(member));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
      toString(sb, tuple.getMember(idx));
    }
    toString(sb, measure);
    sb.append(")");
    return sb.toString();
  }
}
