/*
 * Prepared instruction for a query axis, which builds a GFAxisNode over the GF tree of its
 * prepared content.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAxisNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;

public class OlapAxisPreparedInstr extends OlapPreparedInstr<OlapAxisInstr> {
  private final OlapAxisInstr axisInstr;
  private final OlapPreparedInstr content;

  public OlapAxisPreparedInstr (OlapAxisInstr instr, OlapPreparedInstr content) {
    super (instr);
    this.axisInstr = instr;
    this.content = content;
  }

  @Override
  protected boolean isDebugged () {
    return false;
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Axis content is always built with value evaluation off, whatever flag the axis node itself
    // receives.
    GFNode contentGF = content.buildGFTree(context, false);
    return new GFAxisNode (markedForValueEvaluation, axisInstr, contentGF);
  }
}
