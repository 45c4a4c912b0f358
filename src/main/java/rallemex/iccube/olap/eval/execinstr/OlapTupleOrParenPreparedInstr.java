/*
 * Prepared form of a tuple or parenthesized expression: each content entry's subtree is built in
 * order into an array of the same length, which a GFTupleOrParenNode wraps with the parsed
 * instruction.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleOrParenNode;
import rallemex.iccube.olap.eval.tuple.OlapTupleOrParenInstr;

import org.jetbrains.annotations.Nullable;

public class OlapTupleOrParenPreparedInstr extends OlapPreparedInstr<OlapTupleOrParenInstr> {
    private final OlapPreparedInstr[] content;


    public OlapTupleOrParenPreparedInstr(OlapTupleOrParenInstr instr, OlapPreparedInstr[] content) {
        super(instr);
        this.content = content;
    }


    @Override
    @Nullable
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // For an empty content array, the node receives an empty array of subtrees.
        GFNode[] nodes = new GFNode[content.length];
        for(int ii = 0; ii < content.length; ii++) {
            // Elements are built with false; only the wrapping node receives the caller's flag.
            GFNode tree = content[ii].buildGFTree(context, false);
            nodes[ii] = tree;
        }

        return new GFTupleOrParenNode(markedForValueEvaluation, instr, nodes);
    }
}
