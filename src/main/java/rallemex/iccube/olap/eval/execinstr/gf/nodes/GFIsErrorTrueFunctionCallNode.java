/*
 * Function call node whose evaluation always yields TRUE; the constructor only forwards its inputs
 * to the parent.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFIsErrorTrueFunctionCallNode extends GFFunctionCallNode {
    public GFIsErrorTrueFunctionCallNode(
            final boolean markedForValueEvaluation,
            final OlapFunctionCallInstr functionCallInstr,
            final OlapInstr[] functionCallArgInstrs,
            final OlapFunction function,
            final GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    /**
     * The parent's doEvaluate is never called, so neither the function nor any argument node is
     * evaluated here and no evaluation error can arise.
     */
    @Override protected OlapEntity doEvaluate(final GFContext context, final GFTupleEvaluator evaluator) {
        return OlapBooleanEntity.TRUE;
    }
}
