/*
 * Function-call node whose doEvaluate yields the boolean FALSE constant, skipping argument
 * evaluation, executor creation and the argument count check.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFIsEmptyFalseFunctionCallNode extends GFFunctionCallNode {
    public GFIsEmptyFalseFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }


    @Override
    protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator) {
        return OlapBooleanEntity.FALSE;
    }
}
