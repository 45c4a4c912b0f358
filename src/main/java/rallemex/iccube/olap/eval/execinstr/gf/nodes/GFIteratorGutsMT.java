/*
 * Multi-threaded form of the filtered iteration. Each round reads up to prefetchMaxCount tuples
 * from the set iterator, cuts them into batches of batchSize, and submits each batch to a fixed
 * thread pool whose workers keep only tuples whose lambda is true. A Prefetch holds one round's
 * futures in submission order and hands out accepted tuples in set order, blocking on each future
 * in turn; once a round is drained, the next is read. The pool is shut down when iteration ends or
 * hits the limit, or by the statement's housekeeper.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaListener;
import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaExecutionContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavadocBlankLines")
public class GFIteratorGutsMT extends GFIteratorGuts {

    /**
     * Tuples for one task plus tuplesOrdinal, the count of set tuples read before the first of
     * them; the tuple at index tt gets ordinal tuplesOrdinal + tt + 1.
     */
    static class GFBatch {
        final int tuplesOrdinal;
        final List<OlapTuple> tuples;

        GFBatch(final int tuplesOrdinal) {
            this.tuplesOrdinal = tuplesOrdinal;
            this.tuples = new ArrayList<>();
        }
    }

    /**
     * One round of submitted batches, used in two phases. Batches are added while they are
     * submitted, then addCompleted is called, after which only removeFirst is allowed. Using
     * either phase out of order throws an internal error.
     */
    static class Prefetch {
        private final GFParallelLambdaContext context;
        private final Deque<Future<Deque<OlapTuple>>> batches;
        private boolean addCompleted;
        @Nullable
        private Deque<OlapTuple> first;
        /**
         * Set when waiting on a future is interrupted, so that doSafeNext ends the whole iteration
         * instead of reading another round.
         */
        private boolean setIterationInterrupted;

        Prefetch(
            final GFParallelLambdaContext context,
            final Future<Deque<OlapTuple>> batch
        ) {
            this.context = context;
            this.batches = new ArrayDeque<>();
            this.batches.add(batch);
        }

        /**
         * Creates the holder on the first batch of a round and appends later batches, keeping
         * submission order.
         */
        static Prefetch add(
            @Nullable final Prefetch prefetch,
            final GFParallelLambdaContext context,
            final Future<Deque<OlapTuple>> batch
        ) {
            if (prefetch == null) {
                return new Prefetch(context, batch);
            }
            if (prefetch.addCompleted) {
                throw new RuntimeException("internal error : unexpected prefetch add");
            }
            prefetch.batches.add(batch);
            return prefetch;
        }

        void addCompleted() {
            this.addCompleted = true;
            this.first = null;
        }

        @Nullable
        OlapTuple removeFirst() {
            if (!this.addCompleted) {
                throw new RuntimeException("internal error : unexpected prefetch usage");
            }
            // When the current deque is empty, the head future is fetched again. Its get returns
            // the same deque, now empty, so only then is that future removed and the next one
            // awaited. Batches whose tuples were all rejected are skipped the same way.
            if (this.first != null && !this.first.isEmpty()) {
                final OlapTuple tuple = this.first.removeFirst();
                return tuple;
            }
            while (!this.batches.isEmpty()) {
                this.first = getFirstBatch();
                // Null here means the wait was interrupted.
                if (this.first == null) {
                    return null;
                }
                if (!this.first.isEmpty()) {
                    final OlapTuple tuple = this.first.removeFirst();
                    return tuple;
                }
                this.batches.removeFirst();
            }
            return null;
        }

        @Nullable
        Deque<OlapTuple> getFirstBatch() {
            try {
                return this.batches
                    .getFirst()
                    .get();
            } catch (final ExecutionException ex) {
                OlapLoggers.MDX_EVALUATION
                    .error("[mdx] %s parallel iteration error".formatted(this.context.getFunctionName()), ex);
                // Evaluation errors and stack overflows from a worker are rethrown unchanged; any
                // other cause is wrapped as an unexpected evaluation error carrying the context's
                // error context.
                final Throwable actual = ex.getCause();
                if (actual instanceof OlapEvaluationException) {
                    throw (OlapEvaluationException) actual;
                } else if (actual instanceof StackOverflowError) {
                    throw (StackOverflowError) actual;
                }
                throw new OlapEvaluationException(
                    ex,
                    this.context.getErrorContext(),
                    OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
                    ex.getMessage()
                );
            } catch (final InterruptedException ex) {
                // Interruption is not thrown: it is logged and recorded, and removeFirst then
                // returns null.
                OlapLoggers.MDX_EVALUATION
                    .error("[mdx] %s parallel iteration interrupted".formatted(this.context.getFunctionName()));
                this.setIterationInterrupted = true;
                return null;
            }
        }
    }

    /**
     * Callback handed to the parallel context: it reports PARALLEL mode and yields an empty set
     * when done. The accepted tuples are instead collected here from the batch futures.
     */
    private static final GFApplyLambdaCallback CALLBACK_NOP = new GFApplyLambdaCallback(null, null, null, null) {

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public OlapEntity onDone(final GFContext context) {
            return OlapSetFactory.empty();
        }
    };

    /**
     * Maximum number of set tuples read in one prefetch round.
     */
    private final int prefetchMaxCount;
    private final int threadCount;
    /**
     * Tuples per submitted task. A round of 250 tuples with batchSize 100 gives batches of 100,
     * 100 and 50, the last one submitted as a partial batch.
     */
    private final int batchSize;

    private final ExecutorService pool;
    private final GFParallelLambdaContext pContext;

    /**
     * Volatile because it is written by the iterating thread or the housekeeper and read by pool
     * workers between tuples.
     */
    private volatile boolean shutdown;
    /**
     * True once the set iterator returned null, or the iteration was cancelled or interrupted;
     * after that, prefetch reads nothing more.
     */
    private boolean setIterationDone;

    /**
     * Count of set tuples read so far across all rounds; each new batch starts from it.
     */
    private int iTupleOrdinal;
    @Nullable
    private Prefetch prefetch;

    public GFIteratorGutsMT(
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
        final int limit,
        final int prefetchMaxCount,
        final int threadCount,
        final int batchSize
    ) {
        super(
            contextForked,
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
            limit
        );
        this.prefetchMaxCount = prefetchMaxCount;
        this.threadCount = threadCount;
        this.batchSize = batchSize;
        // safety
        this.shutdown = false;
        this.setIterationDone = false;
        this.iTupleOrdinal = 0;
        this.prefetch = null;
        final OlapMdxStatementExecutionContext statementContext = contextForked.getStatementExecutionContext();
        // pool start
        final OlapSetEvaluationController controller = statementContext.getSetEvaluationController();
        // The set evaluation controller is forked once here, and each worker task later installs
        // pContext.fork() into its controller.
        final OlapStack<OlapSetDeclaration> fork = controller.forkForParallelLambdaProcessing();
        this.pContext = new GFParallelLambdaContext(
            fork,
            contextForked,
            evaluator,
            null,
            this.threadCount,
            this.applyLambdaNode,
            set,
            setFastEstimatedSize,
            CALLBACK_NOP
        );
        // Core threads start at once. The housekeeper is registered in a finally block, so the
        // pool is still tied to the statement if the prestart throws.
        this.pool = Executors.newFixedThreadPool(this.threadCount);
        try {
            //noinspection CastToConcreteClass
            ((ThreadPoolExecutor) this.pool).prestartAllCoreThreads();
        } finally {
            // registration
            statementContext.registerHousekeeper(this::shutdownNow);
        }
    }

    /**
     * Can be reached from the completion hook, from doSafeNext and from the housekeeper, but only
     * the first call shuts the pool down. The pool's shutdownNow interrupts running workers.
     */
    private void shutdownNow() {
        // check
        if (this.shutdown) {
            return;
        }
        this.shutdown = true;
        OlapLoggers.MDX_EVALUATION.debug("[mdx] %s parallel iterator housekeeping".formatted(this.pContext.getFunctionName()));
        this.pool.shutdownNow();
    }

    /**
     * Also runs when the limit is reached while submitted batches are still evaluating tuples that
     * will never be returned; shutting the pool down stops that work.
     */
    @Override
    protected void onSafeNextCompleted() {
        OlapLoggers.MDX_EVALUATION
            .debug("[mdx] %s parallel iterator on-safe-next completed".formatted(this.pContext.getFunctionName()));
        this.shutdownNow();
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    @Nullable
    protected OlapTuple doSafeNext() {

        while (true) {

            // 1. prefetch management
            if (this.prefetch == null) {
                // A null prefetch after reading means no tuple was read: the set is exhausted,
                // already marked done, or being cancelled.
                this.prefetch();
                if (this.prefetch == null) {
                    this.shutdownNow();
                    return null;
                }
            }

            // 2. batch management
            final OlapTuple tuple = this.prefetch
                .removeFirst();

            // 3. tuple return
            if (tuple != null) {
                return tuple;
            }

            // 4. prefetch exhausted or interrupted
            if (this.prefetch.setIterationInterrupted) {
                this.prefetch = null;
                this.setIterationDone = true;
            }
            this.prefetch = null;
            if (this.pContext.isCancelling()) {
                this.prefetch = null;
                this.setIterationDone = true;
            }
        }
    }

    private void prefetch() {

        // Cancellation ends the iteration before any more tuples are read.
        if (this.pContext.isCancelling()) {
            this.prefetch = null;
            this.setIterationDone = true;
            return;
        }

        // security check - unexpected prefetch
        if (this.prefetch != null) {
            throw new RuntimeException("internal error : unexpected prefetch");
        }

        // nothing left to iterate
        if (this.setIterationDone) {
            return;
        }

        // lambda: prefetch
        int prefetchedCount = 0;
        GFBatch batch = new GFBatch(this.iTupleOrdinal);
        final OlapIterator<OlapTuple> setIterator = this.setIterator;
        OlapTuple iTuple;
        // Each full batch is submitted as soon as it fills, so workers start while later tuples
        // are still being read; the round stops after prefetchMaxCount tuples.
        while ((iTuple = setIterator.next()) != null) {
            ++this.iTupleOrdinal;
            batch.tuples
                .add(iTuple);
            if (batch.tuples.size() >= this.batchSize) {
                this.prefetch = Prefetch.add(
                    this.prefetch,
                    this.pContext,
                    this.execute(
                        this.pContext,
                        batch
                    )
                );
                batch = new GFBatch(this.iTupleOrdinal);
            }
            ++prefetchedCount;
            if (prefetchedCount >= this.prefetchMaxCount) {
                break;
            }
        }

        // lambda: remaining partial batch
        if (!batch.tuples.isEmpty()) {
            this.prefetch = Prefetch.add(
                this.prefetch,
                this.pContext,
                this.execute(
                    this.pContext,
                    batch
                )
            );
        }

        // lambda: prefetch completed
        if (this.prefetch != null) {
            this.prefetch.addCompleted();
        }

        // lambda completion
        if (iTuple == null) {
            this.setIterationDone = true;
        }
    }

    /**
     * Each task installs a fork of the parallel context into the controller obtained from the
     * statement context. It clears the controller in finally, so this also happens when the batch
     * fails.
     */
    private Future<Deque<OlapTuple>> execute(
        final GFParallelLambdaContext pContext,
        final GFBatch batch
    ) {
        return this.pool.submit(
            () -> {
                final OlapMdxStatementExecutionContext statementContext = pContext.getStatementExecutionContext();
                final OlapSetEvaluationController controller = statementContext.getSetEvaluationController();
                try {
                    controller.initForParallelLambdaProcessing(pContext.fork());
                    return this.safeExecute(pContext, batch);
                } finally {
                    controller.clear();
                }
            }
        );
    }

    /**
     * Evaluates one batch with an execution context borrowed from pContext and returned in
     * finally, and returns the accepted tuples in batch order.
     */
    private Deque<OlapTuple> safeExecute(
        final GFParallelLambdaContext pContext,
        final GFBatch batch
    ) {
        final GFParallelLambdaExecutionContext eContext = pContext.borrowExecutionContext();
        try {
            final List<OlapTuple> tuples = batch.tuples;
            final int tuplesOrdinal = batch.tuplesOrdinal;
            final GFContext context = eContext.getContext();
            final GFLambdaTupleEvaluator lambdaTupleEvaluator = eContext.getLambdaTupleEvaluator();
            final GFMiniTupleEvaluator miniTupleEvaluator = eContext.getMiniTupleEvaluator();
            final Deque<OlapTuple> prefetch = new ArrayDeque<>();
            for (int tt = 0; tt < tuples.size(); tt++) {
                // Checked before every tuple so that a shutdown stops the batch early; the tuples
                // accepted up to that point are still returned.
                if (this.shutdown) {
                    OlapLoggers.MDX_EVALUATION
                        .error("[mdx] %s parallel iteration interrupted on shutdown".formatted(pContext.getFunctionName()));
                    return prefetch;
                }
                final OlapTuple tuple = tuples.get(tt);
                // Ordinals are 1-based over the whole set: with tuplesOrdinal 100, index 0 gets
                // 101, which equals iTupleOrdinal right after that tuple was read.
                final int tupleOrdinal = tuplesOrdinal + tt + 1;
                final boolean accepting = this.isAcceptingMT(
                    context,
                    miniTupleEvaluator,
                    lambdaTupleEvaluator,
                    tupleOrdinal, tuple
                );
                if (accepting) {
                    prefetch
                        .add(tuple);
                }
            }
            return prefetch;
        } finally {
            pContext.returnExecutionContext(eContext);
        }
    }

}
