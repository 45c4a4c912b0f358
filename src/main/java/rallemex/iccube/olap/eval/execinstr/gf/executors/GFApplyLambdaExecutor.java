/*
 * Runs a lambda over every tuple of an evaluated set and hands each result to a function-specific
 * callback, which then produces the final entity. execute pushes an evaluation frame, creates the
 * callback, evaluates the set and initialises the callback. It then runs either a multi-threaded
 * path through parallel lambda tasks or a single-threaded loop, followed by onDone and onFinally.
 * The loop walks the set's iterator with 1-based tuple ordinals, checks for cancellation and the
 * callback's stop ordinal before each tuple, and delegates evaluation to a lambda tuple evaluator.
 * When an instruction-execution listener is active, each tuple is also wrapped in listener events,
 * with detailed events limited to the first 25 tuples.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaTaskFactory;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.OlapMdxExtraExecutionLock;
import rallemex.iccube.olap.eval.select.context.OlapMdxExtraExecutorUsage;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutorX;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import org.jetbrains.annotations.Nullable;

public class GFApplyLambdaExecutor {

    /**
     * Shared by every run; passed to set evaluation and to both callback init hooks.
     */
    private final GFFunctionArgs funArgs;
    /**
     * Supplies the callback, the evaluated set and the lambda tuple evaluator for each execution.
     */
    private final GFApplyLambdaNode lambdaNode;

    public GFApplyLambdaExecutor(GFFunctionArgs funArgs,
                                 GFApplyLambdaNode lambdaNode) {
        this.funArgs = funArgs;
        this.lambdaNode = lambdaNode;
    }

    /**
     * Returns whatever the callback's onDone produces; its nested finally blocks keep the pushed
     * frame and the callback cleanup balanced even when evaluation throws.
     */
    public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        // The frame reference is popped in the outermost finally, so the context's evaluation
        // stack is restored on every exit path.
        GFTupleEvaluationFrame ref = context.pushMiniTupleAsEvaluatedTuple();
        try {
            // A new callback is created for each execution, so accumulated state is not shared
            // between calls.
            @SuppressWarnings("rawtypes")
            GFApplyLambdaCallback callback = lambdaNode.createCallback(context);
            OlapTupleSet set = lambdaNode.getEvaluatedSet(context, funArgs);
            // The estimated size is passed on to size the lambda tuple evaluator, or to the
            // parallel context.
            long fastEstimatedSize = set.fastEstimatedSize();
            //noinspection unchecked
            callback.init(context, set, lambdaNode, funArgs);
            try {
                // Stays false whenever parallel processing is not used, and so triggers the
                // single-threaded fallback below.
                boolean processed = false;
                OlapLambdaCallbackMode mode = callback.processingMode();
                // Parallel execution needs three things: the PARALLEL mode, parallel processing
                // enabled for this evaluator, and an extra-executor lock; if any one is missing,
                // the work runs single-threaded.
                if (OlapLambdaCallbackMode.PARALLEL == mode) {
                    if (context.isLambdaParallelProcessingEnabled(evaluator)) {
                        OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
                        OlapMdxExtraExecutionLock mtEvalLock = sContext.acquireMdxExtraExecutionLock(OlapMdxExtraExecutorUsage.LAMBDA);
                        // A null lock means no extra executor is available right now, so the set
                        // is processed in the current thread instead.
                        if (mtEvalLock != null) {
                            try {
                                OlapLoggers.MDX_EVALUATION.debug(
                                    "[mdx] acquired extra. executor lock for lambda ["
                                        + lambdaNode.getFunctionName() + "] request : "
                                        + context.getStatementExecutionContext()
                                        .getRequestContext()
                                        .getRequestId()
                                        .getClientUUID() + " "
                                        + context.getStatementExecutionContext()
                                        .getRequestContext()
                                        .getRequestId()
                                        .getRequestType() + " "
                                        + context.getStatementExecutionContext()
                                        .getRequestContext()
                                        .getRequestId()
                                        .getId());
                                doExecuteMT(context, evaluator, mtEvalLock, set, fastEstimatedSize, callback);
                                // Set only after doExecuteMT returns normally; if it throws, the
                                // exception propagates and the single-threaded path is not tried.
                                processed = true;
                            } finally {
                                // The lock is released even if parallel execution fails, so extra
                                // executors are returned to the statement.
                                sContext.releaseMdxExtraExecutionLock(mtEvalLock);
                                OlapLoggers.MDX_EVALUATION.debug(
                                    "[mdx] release extra. executor lock for lambda ["
                                        + lambdaNode.getFunctionName() + "] request : "
                                        + context.getStatementExecutionContext()
                                        .getRequestContext()
                                        .getRequestId()
                                        .getClientUUID() + " "
                                        + context.getStatementExecutionContext()
                                        .getRequestContext()
                                        .getRequestId()
                                        .getRequestType() + " "
                                        + context.getStatementExecutionContext()
                                        .getRequestContext()
                                        .getRequestId()
                                        .getId());
                            }
                        }
                    }
                }
                // Covers non-PARALLEL modes, disabled parallelism and a lock that was not granted.
                if (!processed) {
                    doExecuteST(context, evaluator, set, fastEstimatedSize, callback);
                }
                // Reached only when iteration finishes without throwing; onFinally runs in every
                // case.
                return callback.onDone(context);
            } finally {
                callback.onFinally(context);
            }
        } finally {
            context.popMiniTupleAsEvaluatedTuple(ref);
        }
    }

    /**
     * Forks the set-evaluation controller's stack for the parallel tasks, packs the context,
     * evaluator, executor thread count, set and callback into a shared parallel context, and then
     * runs the tasks on the locked executor.
     */
    @SuppressWarnings("rawtypes")
    private void doExecuteMT(GFContext context,
                             GFTupleEvaluator evaluator,
                             OlapMdxExtraExecutionLock mtEvalLock,
                             OlapTupleSet set,
                             long fastEstimatedSize,
                             GFApplyLambdaCallback callback) {
        //noinspection unchecked
        callback.initX(context, true, set, lambdaNode, funArgs);
        OlapExecutableTaskExecutorX executor = mtEvalLock.getParallelExecutorX();
        OlapMdxStatementExecutionContext statementContext = context.getStatementExecutionContext();
        OlapSetEvaluationController controller = statementContext.getSetEvaluationController();
        // The forked stack gives the parallel tasks their own set-declaration stack instead of
        // mutating the controller's.
        OlapStack<OlapSetDeclaration> fork = controller.forkForParallelLambdaProcessing();
        GFParallelLambdaContext pContext = new GFParallelLambdaContext(
            fork,
            context,
            evaluator,
            this,
            executor.threadCount(),
            lambdaNode,
            set,
            fastEstimatedSize,
            callback);
        try {
            // The started notification is paired with the completed notification in the finally
            // block, so the statement context sees a balanced pair even on failure.
            context.getStatementExecutionContext().onParallelLambdaStarted();
            GFParallelLambdaTaskFactory tasks = new GFParallelLambdaTaskFactory(pContext);
            executor.parallelExecution(tasks);
        } finally {
            context.getStatementExecutionContext().onParallelLambdaCompleted();
            // Runs after the completed notification on every exit, including when a task fails.
            pContext.onSetEvaluationFinally();
        }
    }

    /**
     * Iterates the whole set in the current thread, with a root calc-member evaluation bracket
     * around the batch and evaluator cleanup around everything.
     */
    @SuppressWarnings("rawtypes")
    private void doExecuteST(GFContext context,
                             GFTupleEvaluator evaluator,
                             OlapTupleSet set, long setSize,
                             GFApplyLambdaCallback callback) {
        //noinspection unchecked
        callback.initX(context, false, set, lambdaNode, funArgs);
        // The evaluator is sized from the set's fast estimate.
        GFLambdaTupleEvaluator lambdaTupleEvaluator = lambdaNode.createLambdaTupleEvaluator(context, evaluator, setSize);
        try {
            GFMiniTupleEvaluator miniTupleEvaluator = new GFMiniTupleEvaluator(lambdaNode, lambdaTupleEvaluator);
            // Paired with onRootCalcMemberEvalCompleted in the finally block.
            miniTupleEvaluator.onRootCalcMemberEvalStarted(context);
            try {
                callback.onBeforeSetBatchEvaluation(context, lambdaTupleEvaluator, miniTupleEvaluator);
                // A null batch with offset -1 means the full set is iterated, with ordinals
                // starting at 1.
                executeBatch(context, lambdaTupleEvaluator, miniTupleEvaluator, set, null, -1, callback);
            } finally {
                miniTupleEvaluator.onRootCalcMemberEvalCompleted(context);
            }
        } finally {
            lambdaTupleEvaluator.onFinally(context);
        }
    }

    /**
     * Processes either the full set or a batch of it, whose first tuple has the ordinal
     * batchOrdinalOffset. With an active listener, the batch and offset are not forwarded and the
     * full set is iterated from ordinal 1.
     */
    @SuppressWarnings("rawtypes")
    public void executeBatch(GFContext context,
                             GFLambdaTupleEvaluator lambdaTupleEvaluator,
                             GFMiniTupleEvaluator miniTupleEvaluator,
                             OlapTupleSet set,
                             @Nullable OlapTupleSet batch, int batchOrdinalOffset,
                             GFApplyLambdaCallback callback) {
        // Returns null unless a listener exists and listening is currently on.
        GFApplyLambdaListener listener = GFApplyLambdaListener.setup(context);
        if (listener != null) {
            doExecuteAndListen(listener, context, lambdaTupleEvaluator, miniTupleEvaluator, set, callback);
        } else {
            doExecute(null, context, lambdaTupleEvaluator, miniTupleEvaluator, set, batch, batchOrdinalOffset, callback);
        }
    }

    @SuppressWarnings("rawtypes")
    private void doExecuteAndListen(GFApplyLambdaListener listener,
                                    GFContext context,
                                    GFLambdaTupleEvaluator lambdaTupleEvaluator,
                                    GFMiniTupleEvaluator miniTupleEvaluator,
                                    OlapTupleSet set,
                                    GFApplyLambdaCallback callback) {
        // Fact-set begin and end events enclose the whole iteration, even when it throws.
        listener.listener.beginFactSetIteration();
        try {
            doExecute(listener, context, lambdaTupleEvaluator, miniTupleEvaluator, set, null, -1, callback);
        } finally {
            listener.listener.endFactSetIteration();
        }
    }

    @SuppressWarnings("rawtypes")
    private void doExecute(@Nullable GFApplyLambdaListener listener,
                           GFContext context,
                           GFLambdaTupleEvaluator lambdaTupleEvaluator,
                           GFMiniTupleEvaluator miniTupleEvaluator,
                           OlapTupleSet set,
                           @Nullable OlapTupleSet batch, int batchOrdinalOffset,
                           GFApplyLambdaCallback callback) {
        try {
            // Ordinals are 1-based for a full set; for a batch starting at offset 101, its tuples
            // get 101, 102, and so on, so stop checks compare against set-wide positions.
            int iTupleOrdinal = batch != null ? batchOrdinalOffset : 1;
            // Lets a callback whose stop ordinal is already below the first ordinal skip iteration
            // entirely, e.g. stop 0 with a first ordinal of 1.
            if (canStopIteration(callback, iTupleOrdinal)) {
                return;
            }
            IOlapIterator<OlapTuple> iter = batch != null ? batch.getIterator(false) : set.getIterator(false);
            // The stop ordinal is re-read after the iterator is obtained, since the callback may
            // report a different value by then.
            if (canStopIteration(callback, iTupleOrdinal)) {
                return;
            }
            // The iterator is reset before use so iteration starts from its first tuple.
            iter.reset();
            OlapTuple iTuple;
            // Iteration ends when the iterator returns null.
            while ((iTuple = iter.next()) != null) {
                // Cancellation is checked once per tuple, so long sets can be aborted between
                // lambda evaluations.
                context.assertNotCancelling("execute-lambda");
                // Re-checked per tuple because a callback may lower its stop ordinal while
                // consuming values.
                if (canStopIteration(callback, iTupleOrdinal)) {
                    return;
                }
                if (listener != null) {
                    evalLambdaAndListen(listener,
                        context,
                        lambdaTupleEvaluator,
                        miniTupleEvaluator,
                        set.asIdentifiableSet(),
                        callback,
                        iTupleOrdinal,
                        iTuple);
                } else {
                    evalLambda(context,
                        lambdaTupleEvaluator,
                        miniTupleEvaluator,
                        null,
                        set.asIdentifiableSet(),
                        callback,
                        iTupleOrdinal,
                        iTuple);
                }
                // Incremented only after a tuple is evaluated, so stop checks and callbacks see
                // that tuple's own ordinal.
                ++iTupleOrdinal;
            }
        } finally {
            // Turns listening back on after the loop, because evalLambdaAndListen switches it off
            // once more than 25 tuples have been seen.
            if (listener != null) {
                context.setInstrExecListening(true);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private boolean canStopIteration(GFApplyLambdaCallback callback, int iTupleOrdinal) {
        int stopIterationOrdinal = callback.stopIterationOrdinal();
        return stopIterationOrdinal != -1 && iTupleOrdinal > stopIterationOrdinal;
    }

    @SuppressWarnings("rawtypes")
    private void evalLambdaAndListen(GFApplyLambdaListener listener,
                                     GFContext context,
                                     GFLambdaTupleEvaluator lambdaTupleEvaluator,
                                     GFMiniTupleEvaluator miniTupleEvaluator,
                                     @Nullable OlapTupleSet set,
                                     GFApplyLambdaCallback callback,
                                     int iTupleOrdinal, OlapTuple iTuple) {
        // The post-increment lets tuples 1 to 25 (counts 0 to 24) be listened in detail; at tuple
        // 26 the count reaches 25 and listening is stopped for the rest of the set.
        if (listener.countForInstrListening++ >= 25 && context.isInstrExecListening()) {
            context.stopInstrExecListening(null);
        }
        // The per-tuple iteration event fires for every tuple, whether or not detailed listening
        // is still on.
        listener.listener.onFactSetTupleIteration(null);
        if (context.isInstrExecListening()) {
            listener.listener.beginFactSetTupleIteration(null, iTuple);
        }
        // A one-slot holder lets the evaluator report the lambda result, so that the end event can
        // carry it.
        OlapEntity[] res = new OlapEntity[1];
        try {
            evalLambda(context,
                lambdaTupleEvaluator,
                miniTupleEvaluator,
                res,
                set,
                callback,
                iTupleOrdinal,
                iTuple);
        } finally {
            // The completion event fires even if evaluation throws, so it stays paired with
            // onFactSetTupleIteration.
            listener.listener.onFactSetTupleIterationCompleted(null);
            if (context.isInstrExecListening()) {
                listener.listener.endFactSetTupleIteration(null, iTuple, res[0]);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private void evalLambda(GFContext context,
                            GFLambdaTupleEvaluator lambdaTupleEvaluator,
                            GFMiniTupleEvaluator miniTupleEvaluator,
                            @Nullable OlapEntity[] res,
                            @Nullable OlapTupleSet set,
                            GFApplyLambdaCallback callback,
                            int iTupleOrdinal, OlapTuple iTuple) {
        // The evaluator receives the callback and the tuple ordinal, and from there the callback's
        // per-value hooks are reached; res is null outside listening.
        lambdaTupleEvaluator.evaluate(context, miniTupleEvaluator, res, set, iTuple, iTupleOrdinal, callback);
    }

}
