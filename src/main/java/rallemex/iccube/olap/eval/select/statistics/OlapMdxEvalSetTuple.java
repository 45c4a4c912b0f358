/*
 * Holds the members of two tuples and a measure only to render them as one log string. toString
 * writes "(", then every member of iTuple, then every member of tuple, then the measure, and
 * closes with ")". Each member goes through the shared OlapMdxEvalTuple helper, which places the
 * commas and prefixes All members.
 */
package rallemex.iccube.olap.eval.select.statistics;

import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;

public class OlapMdxEvalSetTuple {

  private final IOlapMembers iTuple;
  private final IOlapMembers tuple;
  private final OlapMeasureMember measure;

  public OlapMdxEvalSetTuple(IOlapMembers iTuple, IOlapMembers tuple, OlapMeasureMember measure) {
    this.iTuple = iTuple;
    this.tuple = tuple;
    this.measure = measure;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (int idx = 0; idx < iTuple.getMemberCount(); idx++) {
      // The helper adds a comma before every member except the first, because the buffer grows
      // past length 1 only after a member is written.
      OlapMdxEvalTuple.toString(sb, iTuple.getMember(idx));
    }
    for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
      OlapMdxEvalTuple.toString(sb, tuple.getMember(idx));
    }
    OlapMdxEvalTuple.toString(sb, measure);
    sb.append(")");
    return sb.toString();
  }
}
