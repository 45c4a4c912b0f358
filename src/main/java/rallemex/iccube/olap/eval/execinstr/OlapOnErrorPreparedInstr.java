/*
 * Carries an exception captured for an instruction. buildGFTree does not throw it but stores it in
 * a GFOnErrorNode, so any effect of the error is left to that node.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOnErrorNode;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapOnErrorPreparedInstr<T extends OlapInstr> extends OlapPreparedInstr<T> {
    private final RuntimeException error;

    public OlapOnErrorPreparedInstr(T instr, RuntimeException error) {
        super(instr);
        this.error = error;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        return new GFOnErrorNode(markedForValueEvaluation, instr, error);
    }
}
