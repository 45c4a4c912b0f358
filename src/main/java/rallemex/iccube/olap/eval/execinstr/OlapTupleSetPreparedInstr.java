/*
 * Wraps a tuple set already known at prepare time, so that graph building turns it straight into a
 * tuple-set node carrying the original set instruction.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleSetNode;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

public class OlapTupleSetPreparedInstr extends OlapSetPreparedInstr {

  /**
   * Passed unchanged to the graph node; nothing in this class reads or alters it.
   */
  private final OlapTupleSet set;

  public OlapTupleSetPreparedInstr(OlapSetInstr instr, OlapTupleSet set) {
    super(instr);

    this.set = set;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    return new GFTupleSetNode(markedForValueEvaluation, instr, set);
  }
}
