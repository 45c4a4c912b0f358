/*
 * Thin wrapper around a prepared instruction, pcInstr. Building the tree delegates entirely to
 * pcInstr with the caller's flag, so the method-call instruction, which may be null, takes no part
 * in the built tree.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.method.OlapMethodCallArgInstr;

import org.jetbrains.annotations.Nullable;

public class OlapMethodCallPreparedInstr extends OlapPreparedInstr<OlapMethodCallArgInstr> {
    private final OlapPreparedInstr pcInstr;

    public OlapMethodCallPreparedInstr(
            @Nullable OlapMethodCallArgInstr instr,
            OlapPreparedInstr pcInstr) {
        super(instr);
        this.pcInstr = pcInstr;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        return pcInstr.buildGFTree(context, markedForValueEvaluation);
    }
}
