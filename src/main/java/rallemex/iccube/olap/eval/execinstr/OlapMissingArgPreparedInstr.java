/*
 * Represents an omitted argument. Its tree is a single GFMissingArgNode holding the instruction
 * and the caller's flag; it has no children and ignores the build context.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFMissingArgNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.select.OlapMissingArgInstr;

public class OlapMissingArgPreparedInstr extends OlapPreparedInstr<OlapMissingArgInstr> {
    public OlapMissingArgPreparedInstr(OlapMissingArgInstr instr) {
        super(instr);
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        return new GFMissingArgNode(markedForValueEvaluation, instr);
    }
}
