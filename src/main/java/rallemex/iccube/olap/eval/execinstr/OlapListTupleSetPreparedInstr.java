/*
 * Wraps a list tuple set that is already built. The quick-list path is always accepted and returns
 * this stored set. buildGFTree wraps the same set in a single GFListTupleSetNode, so both paths
 * see one set instance.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFListTupleSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

public class OlapListTupleSetPreparedInstr extends OlapSetPreparedInstr {
    private final OlapListTupleSet set;

    public OlapListTupleSetPreparedInstr(
            OlapSetInstr instr,
            OlapListTupleSet set) {
        super(instr);
        this.set = set;
    }

    @Override
    public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
        // The context is not consulted, because the set is already in list form.
        return true;
    }

    @Override
    public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
        return set;
    }

    @Override
    public GFNode buildGFTree(
            GFNodeBuildContext context,
            boolean markedForValueEvaluation) {
        return new GFListTupleSetNode(markedForValueEvaluation, instr, set);
    }
}
