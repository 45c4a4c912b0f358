/*
 * Prepared form of a slicer: it wraps one prepared content instruction and, when built, places
 * that content's subtree inside a GFSlicerNode.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFSlicerNode;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;

public class OlapSlicerPreparedInstr extends OlapPreparedInstr<OlapSlicerInstr> {
    private final OlapPreparedInstr content;

    public OlapSlicerPreparedInstr( OlapSlicerInstr instr
                                  , OlapPreparedInstr content) {
        super(instr);
        this.content = content;
    }


    /**
     * Restates the base default, so eval never runs the listener callbacks for slicers.
     */
    @Override
    protected boolean isDebugged() {
        return false;
    }


    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Content is built with false; the caller's flag goes only to the slicer node.
        GFNode contentGF = content.buildGFTree(context, false);

        return new GFSlicerNode(markedForValueEvaluation, contentGF);
    }
}
