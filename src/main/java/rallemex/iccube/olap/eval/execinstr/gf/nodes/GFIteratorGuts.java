/*
 * Drives a filtered iteration over a tuple set. The constructor builds the apply-lambda node, the
 * lambda and mini tuple evaluators that come from it, and a fresh reset copy of the set iterator.
 * Subclasses supply doSafeNext to find the next accepted tuple, and safeNext wraps it with a done
 * flag and the optional limit. A tuple is accepted when the lambda evaluates to a true scalar.
 * isAcceptingST evaluates with this object's own context and evaluators and may notify the
 * debugger listener, while isAcceptingMT uses context and evaluators passed in by the caller and
 * never notifies it.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaListener;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import org.jetbrains.annotations.Nullable;

public abstract class GFIteratorGuts {

    private final GFContext contextForked;
    private final GFNode debuggerNode;
    @Nullable
    private final GFApplyLambdaListener debugger;
    private final OlapTupleSet set;
    /**
     * Maximum number of tuples safeNext hands out; -1 means no maximum.
     */
    private final int limit;

    protected final OlapIterator<OlapTuple> setIterator;
    protected final GFApplyLambdaNode applyLambdaNode;
    private final GFLambdaTupleEvaluator lambdaTupleEvaluator;
    private final GFMiniTupleEvaluator miniTupleEvaluator;
    /**
     * Set once doSafeNext has returned null, so later calls stop without reaching it again.
     */
    private boolean done;
    /**
     * Number of non-null tuples returned so far; it is compared with limit.
     */
    private int filteredTupleCount;

    public GFIteratorGuts(
        final GFContext contextForked,
        final GFTupleEvaluator evaluator,
        final GFNode debuggerNode,
        @Nullable final GFApplyLambdaListener debugger,
        final boolean nonEmptyFunction,
        final boolean markedForValueEvaluation,
        final OlapFunctionCallInstr functionCallInstr,
        final OlapInstr[] functionCallArgInstrs,
        final OlapFunction function,
        final GFNode[] args,
        final GFNode setN,
        @Nullable final GFNode lambdaN,
        final OlapTupleSet set,
        final OlapIterator<OlapTuple> setIterator,
        final long setFastEstimatedSize,
        final int limit
    ) {
        this.contextForked = contextForked;
        this.debuggerNode = debuggerNode;
        this.debugger = debugger;
        this.set = set;
        this.limit = limit;
        // The node class is chosen by nonEmptyFunction; both variants receive the same arguments,
        // including limit.
        if (nonEmptyFunction) {
            this.applyLambdaNode = new GFNonEmptyApplyLambdaNode(
                markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function,
                args, null, lambdaN, 0, setN, limit
            );
        } else {
            this.applyLambdaNode = new GFGenericApplyLambdaNode(
                markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function,
                args, null, lambdaN, 0, setN, limit
            );
        }
        // The lambda evaluator is created from the node, so this must follow the node's
        // construction. The mini evaluator wraps it and is told that root evaluation has started
        // before any tuple is evaluated.
        this.lambdaTupleEvaluator = this.applyLambdaNode.createLambdaTupleEvaluator(
            contextForked, evaluator, setFastEstimatedSize
        );
        this.miniTupleEvaluator = new GFMiniTupleEvaluator(
            null,
            this.lambdaTupleEvaluator
        );
        this.miniTupleEvaluator.onRootCalcMemberEvalStarted(contextForked);
        // Iteration works on a new instance obtained from the given iterator, reset to its start,
        // rather than on the passed object itself.
        this.setIterator = setIterator.newInstance();
        this.setIterator.reset();
        this.done = false;
        this.filteredTupleCount = 0;
    }

    public String getFunctionName() {
        return this.applyLambdaNode.getFunctionName();
    }

    @Nullable
    public OlapTuple safeNext() {
        // Returns null without calling doSafeNext when iteration is finished or limit tuples were
        // already returned; with limit 3, the fourth call returns null. The completion hook runs
        // on every such call, not only the first.
        if (this.done || this.limit != -1 && this.filteredTupleCount >= this.limit) {
            this.onSafeNextCompleted();
            return null;
        }
        final OlapTuple tuple = this.doSafeNext();
        if (tuple != null) {
            ++this.filteredTupleCount;
        } else {
            // A null from doSafeNext ends the iteration: the hook runs, and done keeps later calls
            // away from doSafeNext.
            this.onSafeNextCompleted();
            this.done = true;
        }
        return tuple;
    }

    @Nullable
    protected abstract OlapTuple doSafeNext();

    protected void onSafeNextCompleted() {
    }

    /**
     * Single-threaded acceptance test for one tuple, using the evaluators built in the constructor
     * and the debugger if one was given.
     */
    protected boolean isAcceptingST(
        final int iTupleOrdinal,
        final OlapTuple iTuple
    ) {
        return isAccepting(
            this.contextForked,
            this.miniTupleEvaluator,
            this.lambdaTupleEvaluator,
            this.debuggerNode,
            this.debugger,
            this.set,
            iTupleOrdinal, iTuple
        );
    }

    /**
     * Worker-thread variant: the caller passes that thread's own context and evaluators, so this
     * object's evaluators are not used.
     */
    protected boolean isAcceptingMT(
        final GFContext contextMT,
        final GFMiniTupleEvaluator miniTupleEvaluatorMT,
        final GFLambdaTupleEvaluator lambdaTupleEvaluatorMT,
        final int iTupleOrdinal,
        final OlapTuple iTuple
    ) {
        // no debugging allowed here
        return isAccepting(
            contextMT,
            miniTupleEvaluatorMT,
            lambdaTupleEvaluatorMT,
            this.debuggerNode,
            null,
            this.set,
            iTupleOrdinal, iTuple
        );
    }

    private static boolean isAccepting(
        final GFContext contextForked,
        final GFMiniTupleEvaluator miniTupleEvaluator,
        final GFLambdaTupleEvaluator lambdaTupleEvaluator,
        final GFNode debuggerNode,
        @Nullable final GFApplyLambdaListener debugger,
        final OlapTupleSet set,
        final int iTupleOrdinal,
        final OlapTuple iTuple
    ) {
        // One-element array used as an out parameter; the evaluator writes the lambda result into
        // slot 0.
        final OlapEntity[] evaluated = new OlapEntity[1];
        if (debugger != null) {
            evalLambdaAndListen(
                contextForked,
                miniTupleEvaluator,
                lambdaTupleEvaluator,
                set,
                debuggerNode,
                debugger,
                iTupleOrdinal, iTuple, evaluated
            );
        } else {
            evalLambda(
                contextForked,
                miniTupleEvaluator,
                lambdaTupleEvaluator,
                set,
                iTupleOrdinal, iTuple, evaluated
            );
        }
        final OlapEntity evaluatedLambda = evaluated[0];
        final boolean accepted;
        // Only a non-null, non-MDX-null scalar that OlapScalarOperators.isTrue accepts keeps the
        // tuple; any other entity rejects it.
        if (evaluatedLambda == null || evaluatedLambda.isMdxNull()) {
            accepted = false;
        } else {
            if (evaluatedLambda instanceof OlapScalarEntity<?>) {
                //noinspection rawtypes,unchecked
                accepted = OlapScalarOperators.isTrue((OlapScalarEntity) evaluatedLambda);
            } else {
                accepted = false;
            }
        }
        return accepted;
    }

    private static void evalLambdaAndListen(
        final GFContext contextForked,
        final GFMiniTupleEvaluator miniTupleEvaluator,
        final GFLambdaTupleEvaluator lambdaTupleEvaluator,
        final OlapTupleSet set,
        final GFNode debuggerNode,
        final GFApplyLambdaListener debugger,
        final int iTupleOrdinal,
        final OlapTuple iTuple,
        final OlapEntity[] evaluated
    ) {
        // The counter is compared before it is incremented, so the first 25 tuples (counter values
        // 0 to 24) run with instruction listening as it is. From the 26th tuple on, listening is
        // stopped for this node before the evaluation.
        if (debugger.countForInstrListening++ >= 25) {
            contextForked.stopInstrExecListening(debuggerNode);
        }
        // iteration
        debugger.listener.onFactSetTupleIteration(debuggerNode);
        // The iteration and completed events go out for every tuple, but begin and end go out only
        // while listening is on.
        if (contextForked.isInstrExecListening()) {
            debugger.listener.beginFactSetTupleIteration(debuggerNode, iTuple);
        }
        try {
            evalLambda(
                contextForked,
                miniTupleEvaluator,
                lambdaTupleEvaluator,
                set,
                iTupleOrdinal, iTuple, evaluated
            );
        } finally {
            // iteration completed
            debugger.listener.onFactSetTupleIterationCompleted(debuggerNode);
            if (contextForked.isInstrExecListening()) {
                debugger.listener.endFactSetTupleIteration(debuggerNode, iTuple, evaluated[0]);
            }
            // Listening is switched back on after every tuple, even when evaluation throws, so the
            // stop at the top only covers the current tuple's evaluation.
            contextForked.setInstrExecListening(true);
        }
    }

    private static void evalLambda(
        final GFContext contextForked,
        final GFMiniTupleEvaluator miniTupleEvaluator,
        final GFLambdaTupleEvaluator lambdaTupleEvaluator,
        final OlapTupleSet set,
        final int iTupleOrdinal,
        final OlapTuple iTuple,
        final OlapEntity[] evaluated
    ) {
        // Writes the lambda value for this tuple into evaluated[0], which the caller reads after
        // this returns.
        lambdaTupleEvaluator.evaluate(
            contextForked,
            miniTupleEvaluator,
            evaluated,
            set, iTuple, iTupleOrdinal, null
        );
    }

}
