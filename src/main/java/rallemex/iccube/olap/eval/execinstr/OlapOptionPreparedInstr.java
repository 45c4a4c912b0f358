/*
 * Holds a resolved option next to its instruction. The tree is a single GFOptionNode carrying that
 * option, and getOption gives callers the same object without building a tree.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOptionNode;
import rallemex.iccube.olap.eval.option.OlapOptionInstr;

public class OlapOptionPreparedInstr extends OlapPreparedInstr<OlapOptionInstr> {
    private final OlapOption option;

    public OlapOptionPreparedInstr(
            OlapOptionInstr instr,
            OlapOption option) {
        super(instr);
        this.option = option;
    }

    public OlapOption getOption() {
        return option;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        return new GFOptionNode(markedForValueEvaluation, instr, option);
    }
}
