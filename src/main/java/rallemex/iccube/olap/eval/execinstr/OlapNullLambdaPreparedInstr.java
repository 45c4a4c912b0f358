/*
 * Stands for a null lambda. Its tree is a single GFNullLambdaNode holding the instruction and the
 * caller's flag, with no children and no use of the build context.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNullLambdaNode;
import rallemex.iccube.olap.eval.select.OlapNullLambdaInstr;

public class OlapNullLambdaPreparedInstr extends OlapPreparedInstr<OlapNullLambdaInstr> {
    public OlapNullLambdaPreparedInstr(OlapNullLambdaInstr instr) {
        super(instr);
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        return new GFNullLambdaNode(markedForValueEvaluation, instr);
    }
}
