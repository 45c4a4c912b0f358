/*
 * Replaces an instruction with the constant false: building yields a literal
 * OlapBooleanEntity.FALSE node, and direct evaluation throws.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIsEmptyInstrPreparedInstr
    extends OlapPreparedInstr<OlapInstr> {

  public OlapIsEmptyInstrPreparedInstr(OlapInstr instr) {
    super(instr);
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The wrapped instr is not built, so none of its subtree enters the evaluation tree.
    return new GFLiteralNode(markedForValueEvaluation, this.instr, OlapBooleanEntity.FALSE);
  }

  @Override
  public OlapEntity eval(GFContext context, boolean markedForValueEvaluation) {
    // Evaluation is expected to go through the literal node; reaching this method always throws.
    throw new RuntimeException("internal error: inconsistent isEmpty argument usage");
  }
}
