/*
 * Filters the tuples of a set one at a time on the calling thread: each doSafeNext call reads
 * setIterator until isAcceptingST accepts a tuple or the iterator runs out. Each tuple read gets
 * the same 1-based ordinal the parallel iterator computes per batch.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaListener;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFIteratorGutsST extends GFIteratorGuts {
    /**
     * Count of tuples read so far, accepted or not; it is incremented before the check, so the
     * first tuple gets ordinal 1.
     */
    private int iTupleOrdinal;

    public GFIteratorGutsST(
            GFContext contextForked,
            GFTupleEvaluator evaluator,
            GFNode debuggerNode,
            @Nullable GFApplyLambdaListener debugger,
            boolean nonEmptyFunction,
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args,
            GFNode setN,
            @Nullable GFNode lambdaN,
            OlapTupleSet set,
            OlapIterator<OlapTuple> setIterator,
            long setFastEstimatedSize,
            int limit
    ) {
        super(contextForked,
                evaluator,
                debuggerNode,
                debugger,
                nonEmptyFunction,
                markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                args,
                setN,
                lambdaN,
                set,
                setIterator,
                setFastEstimatedSize,
                limit);

        this.iTupleOrdinal = 0;
    }

    @Override
    protected @Nullable OlapTuple doSafeNext() {
        OlapTuple iTuple;
        // Rejected tuples are skipped in the loop; with tuples A, B and C where only C is
        // accepted, one call reads all three and returns C with ordinal 3.
        do {
            iTuple = setIterator.next();
            if (iTuple == null) {
                // A null from setIterator ends the search, and the tuples rejected before it are
                // dropped.
                return null;
            }

        } while (!isAcceptingST(++iTupleOrdinal, iTuple));

        return iTuple;
    }
}
