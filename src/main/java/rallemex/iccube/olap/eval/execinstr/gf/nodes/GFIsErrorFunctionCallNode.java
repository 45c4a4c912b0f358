/*
 * Turns errors raised while evaluating a function call into a TRUE result instead of letting them
 * propagate. doEvaluate marks the context and delegates to the parent function call evaluation. On
 * success it returns that result unchanged. On any OlapException other than a stack overflow, it
 * restores the context to the mark and returns TRUE.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.exception.OlapStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFIsErrorFunctionCallNode extends GFFunctionCallNode {
    public GFIsErrorFunctionCallNode(
            final boolean markedForValueEvaluation,
            final OlapFunctionCallInstr functionCallInstr,
            final OlapInstr[] functionCallArgInstrs,
            final OlapFunction function,
            final GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    /**
     * TRUE for the error case is the only value this override supplies itself; every successful
     * evaluation passes through as the parent produced it.
     */
    @Override protected OlapEntity doEvaluate(final GFContext context, final GFTupleEvaluator evaluator) {
        GFContext.Mark mark = null;
        try {
            mark = context.mark();
            final OlapEntity res = super.doEvaluate(context, evaluator);
            return res;
        }
        catch(final OlapException ex) {
            // Stack overflows still propagate, so deep recursion is reported instead of being read
            // as an ordinary error.
            if (ex instanceof OlapStackOverflowEvaluationException) {
                throw ex;
            }
            // any other error makes the result TRUE
            context.resetToMark(mark);
            return OlapBooleanEntity.TRUE;
        }
    }
}
