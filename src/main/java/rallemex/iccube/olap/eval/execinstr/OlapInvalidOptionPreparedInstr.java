/*
 * Wraps an identifier's MDX text in an OlapInvalidOption, created once at construction and shared
 * by getOption and each GFOptionNode built from this instance.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.option.OlapInvalidOption;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOptionNode;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;

public class OlapInvalidOptionPreparedInstr extends OlapPreparedInstr<OlapIdentifierInstr> {
  private final OlapInvalidOption option;

  public OlapInvalidOptionPreparedInstr(OlapIdentifierInstr instr) {
    super(instr);

    // Created once, so every node built from this instance refers to the same option object.
    this.option = new OlapInvalidOption(instr.getMdx());
  }

  public OlapOption getOption() {
    return this.option;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // No child nodes are built; the node carries only the instr and the option.
    return new GFOptionNode(markedForValueEvaluation, this.instr, this.option);
  }
}
