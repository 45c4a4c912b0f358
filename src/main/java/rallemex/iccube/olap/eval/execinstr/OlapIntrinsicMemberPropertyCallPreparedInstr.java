/*
 * Prepares a call reading an intrinsic property of a member and builds a
 * GFIntrinsicMemberPropertyCallNode from the member node and the property.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIntrinsicMemberPropertyCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapIntrinsicMemberPropertyCallInstr;

public class OlapIntrinsicMemberPropertyCallPreparedInstr
    extends OlapPreparedInstr {

  private final OlapIntrinsicMemberProperty property;
  private final OlapPreparedInstr member;

  public OlapIntrinsicMemberPropertyCallPreparedInstr(
      OlapIntrinsicMemberPropertyCallInstr instr,
      OlapIntrinsicMemberProperty property,
      OlapPreparedInstr member) {
    super(instr);

    this.property = property;
    this.member = member;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Always scalar, whatever the member expression is.
    return true;
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    // The member is built as a non-value node, independent of the caller's flag.
    GFNode nMember = this.member.buildGFTree(context, false);

    // The cast holds because the constructor only accepts an OlapIntrinsicMemberPropertyCallInstr.
    return new GFIntrinsicMemberPropertyCallNode(
        markedForValueEvaluation,
        (OlapIntrinsicMemberPropertyCallInstr) this.instr,
        this.property,
        nMember);
  }
}
