/*
 * Prepares a generic matrix function taking two sets and a lambda. It always reports a scalar
 * result. buildGFTree builds the three prepared arguments in order, without the value-evaluation
 * flag, and wraps them in a GFDoubleLambdaNode.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDoubleLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapMatrixPreparedInstr extends OlapPreparedInstr {
    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapBaseGenericMatrixFunction function;
    protected final OlapPreparedInstr[] args;

    public OlapMatrixPreparedInstr(
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapBaseGenericMatrixFunction function,
            OlapPreparedInstr[] args) {
        super(functionCallInstr);
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
    }

    @Override
    public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
        // Scalar regardless of the type context.
        return true;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Needs at least three prepared arguments. Fewer throws an index error, and any beyond the
        // third are not built.
        var set1 = args[0].buildGFTree(context, false);
        var set2 = args[1].buildGFTree(context, false);
        var lambda = args[2].buildGFTree(context, false);

        // This local shadows the args field, so the node receives only the three built nodes, not
        // the prepared instructions.
        GFNode[] args = {set1, set2, lambda};

        return new GFDoubleLambdaNode(
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args);
    }
}
