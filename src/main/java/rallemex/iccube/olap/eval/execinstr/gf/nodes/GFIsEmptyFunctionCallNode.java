/*
 * Function-call node that runs the normal call path but turns evaluation errors into FALSE. It
 * marks the context and delegates to the inherited doEvaluate. If an OlapEvaluationException other
 * than a stack-overflow one escapes, it resets the context to the mark and returns FALSE.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFIsEmptyFunctionCallNode extends GFFunctionCallNode {
    public GFIsEmptyFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }


    @Override
    protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator) {
        GFContext.Mark mark = null;
        try {
            // The mark is taken before evaluation so that a failed evaluation can roll the context
            // back to this point.
            mark = context.mark();
            OlapEntity res = super.doEvaluate(context, evaluator);
            return res;
        } catch (OlapEvaluationException ex) {
            // Stack-overflow errors are rethrown rather than turned into FALSE, so runaway
            // recursion still reaches the caller.
            if (ex instanceof OlapStackOverflowEvaluationException) {
                throw ex;
            } else {
                // an evaluation error restores the context and yields FALSE
                context.resetToMark(mark);
                return OlapBooleanEntity.FALSE;
            }
        }
    }
}
