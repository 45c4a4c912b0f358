/*
 * Replaces an instruction with the constant true: building yields a literal OlapBooleanEntity.TRUE
 * node, and direct evaluation throws.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIsErrorInstrPreparedInstr
    extends OlapPreparedInstr<OlapInstr> {

  public OlapIsErrorInstrPreparedInstr(OlapInstr instr) {
    super(instr);
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    // The wrapped instr is not built, so its subtree never reaches the evaluation tree.
    return new GFLiteralNode(
        markedForValueEvaluation,
        this.instr,
        OlapBooleanEntity.TRUE);
  }

  @Override
  public OlapEntity eval(GFContext context, boolean markedForValueEvaluation) {
    // Evaluation must go through the literal node; calling eval directly always fails.
    throw new RuntimeException(
        "internal error: inconsistent isError argument usage");
  }
}
